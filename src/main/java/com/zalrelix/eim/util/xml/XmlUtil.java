package com.zalrelix.eim.util.xml;

import com.zalrelix.eim.dev.EIMLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Utility methods for working with the Document Object Model (DOM).
 *
 */
public final class XmlUtil {
  private static DocumentBuilderFactory documentBuilderFactory;
  private static final Object builderLock = new Object();
  private static TransformerFactory transformerFactory = null;
  private static final Object transformerLock = new Object();
  /**
   * Flag for indenting and pretty-printing xml.
   */
  public static final int INDENT = 1;
  public static final int XML_DECLARATION = 2;

  /**
   * @return a new configured builder.
   */
  private static DocumentBuilder getDocumentBuilder() throws SAXException {
    try {
      // Creating and configuring the factory under the lock means no builder is made from a
      // factory whose entity features are not yet set. Every caller still gets its own builder.
      synchronized (builderLock) {
        if (null == documentBuilderFactory) {
          documentBuilderFactory = DocumentBuilderFactory.newInstance();
          // These features must be set before the first newDocumentBuilder call so that every
          // later builder inherits them.
          disableExternalEntities(documentBuilderFactory);
        }
        return documentBuilderFactory.newDocumentBuilder();
      }
    } catch (final ParserConfigurationException e) {
      // A configuration failure is reported as SAXException, so callers handle one checked type
      // for all parse setup problems.
      throw new SAXException(e);
    }
  }

  /**
   * Prevents the parser from resolving external entities, where the parser supports it.
   */
  private static void disableExternalEntities(final DocumentBuilderFactory factory) {
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (final ParserConfigurationException e) {
      // the parser does not support these features
    }
  }

  /**
   * Returns null if the string is the empty string.
   */
  public static Document parseString(final String string) throws SAXException {
    // An empty string gives null instead of a parse error. A null string fails here with
    // NullPointerException.
    if (string.length() == 0) {
      return null;
    }
    final StringReader reader = new StringReader(string);
    try {
      return parseReader(reader);
    } catch (final IOException e) {
      // A StringReader has no real I/O to fail, so this is rethrown unchecked and parseString only
      // declares SAXException.
      throw new IllegalStateException(e);
    }
  }

  public static Document parseFile(final File file) throws IOException, SAXException {
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(file);
      // The parser receives characters already decoded as UTF-8, so an encoding named in the
      // file's XML declaration does not change how the bytes are decoded.
      return parseReader(new InputStreamReader(stream, "UTF-8"));
    } finally {
      if (null != stream) {
        try {
          stream.close();
        } catch (final IOException e) {
          EIMLogger.getLogger().traceErr(EIMLogger.Loc.GLOBAL, e);
        }
      }
    }
  }

  public static Document parseReader(final Reader reader) throws IOException, SAXException {
    final InputSource source = new InputSource(reader);
    return getDocumentBuilder().parse(source);
  }

  /**
   * Retrieves an attribute's value from an attribute map. 
   * 
   * @param attributes - the attribute map to search in
   * @param name - the name of the attribute to search for
   * @param defaultValue - returned if the specified attribute does not exist
   * @return Returns the <code>defaultValue</code> if the specified
     attribute does not exist
   */
  public static String getAttributeValue(final NamedNodeMap attributes, final String name,
      final String defaultValue) {
    final Node item = attributes.getNamedItem(name);

    if (null == item) {
      return defaultValue;
    }

    final String result = item.getNodeValue();

    // An attribute that is present but has a null value also falls back to the default.
    return (null == result) ? defaultValue : result;

  }

  public static Document newDocument() throws SAXException {
    return getDocumentBuilder().newDocument();
  }

  /**
   * Creates a new empty document with the given name for the root element.
   */
  public static Element createDocument(final String rootElementName) throws SAXException {
    final Document document = newDocument();
    final Element rootElement = document.createElement(rootElementName);
    document.appendChild(rootElement);
    return rootElement;
  }

  /**
   * Appends an element to the given parent with the given name.
   */
  public static Element appendElement(final Node parent, final String name) {
    // The parent must belong to a document. A Document node has no owner document, so passing the
    // document itself fails here; use its root element instead.
    final Element element = parent.getOwnerDocument().createElement(name);
    parent.appendChild(element);
    return element;
  }

  /**
   * Appends an element to the given parent with the given name containing a
   * single text node with the given value.
   */
  public static Text appendTextElement(final Node parent, final String name, final String value) {
    // Checking first means a null value leaves no empty element behind.
    if (null == value) {
      throw new NullPointerException("value");
    }
    final Element element = appendElement(parent, name);
    final Text textNode = parent.getOwnerDocument().createTextNode(value);
    element.appendChild(textNode);
    return textNode;
  }

  /**
   * Returns a serialized representation of this XML document.
   */
  public static String documentToString(final Document doc, final int options) throws TransformerException {
    final StringWriter writer = new StringWriter();
    transform(doc, new StreamResult(writer), options);
    return writer.getBuffer().toString();
  }

  /**
   * Serialize the XML document and write it to a file.
   */
  public static void writeDocument(final Document document, final int options, final File file)
      throws TransformerException, IOException {
    FileOutputStream outStream = null;
    try {
      outStream = new FileOutputStream(file);
      final OutputStreamWriter writer = new OutputStreamWriter(outStream, "UTF-8");
      transform(document, new StreamResult(writer), options);
      // The writer buffers its output, and only the raw stream is closed below. Without this
      // flush, the tail of the document could be lost.
      writer.flush();
    } finally {
      if (null != outStream) {
        try {
          outStream.close();
        } catch (final IOException e) {
          // ignore, nothing to do
        }
      }
    }
  }

  /**
   * Render a TRaX XML document to an result.
   * 
   * @param document
   *          the document
   * @param result
   *          the destination for the resulting document
   * @param options
   *          flags for controlling the formatting of the resulting xml.
   */
  private static void transform(final Document document, final StreamResult result, final int options)
      throws TransformerException {

    if (null == document) {
      throw new NullPointerException("doc");
    }
    // The factory is created once under the lock, but a new Transformer is made on every call, so
    // output properties set below never carry over from one call to the next.
    synchronized (transformerLock) {
      if (null == transformerFactory) {
        transformerFactory = TransformerFactory.newInstance();
      }
    }
    final Transformer transformer = transformerFactory.newTransformer();
    final DOMSource source = new DOMSource(document);

    // options is a bit set. INDENT | XML_DECLARATION (3) gives indented output with a declaration,
    // and 0 gives compact output without one.
    if (0 != (options & INDENT)) {
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // Four spaces per nesting level, through the output property in the xml.apache.org
      // namespace.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
    }

    // The declaration is left out unless the caller asks for it.
    if (0 == (options & XML_DECLARATION)) {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    }

    transformer.transform(source, result);
  }

  /**
   * Searches depth first in document order. A matching element is still searched for nested
   * matches, so both an element and its descendants can appear in the list.
   */
  public static List findAllElements(Element root, String elementType,
      String attributeName, String attributeValue) {
    List foundElements = new ArrayList();
    NodeList children = root.getChildNodes();
    final int numChildren = children.getLength();
    
    for (int idx=0; idx<numChildren; idx++) {
      Node child = children.item(idx);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (child.getNodeName().equals(elementType)) {
          String val = ((Element)child).getAttribute(attributeName);
          if ((val != null) && val.equals(attributeValue)) {
            foundElements.add(child);
          }
        }
        
        // recursive call
        List recursiveElements = findAllElements((Element)child, elementType, attributeName, attributeValue);
        if (recursiveElements != null) {
          foundElements.addAll(recursiveElements);
        }
      }
    }
    
    return foundElements;
  }
  
  /**
   * Returns the first match in pre-order: an element is tested before its own descendants, and
   * descendants before later siblings.
   */
  public static Element findElement(Element root, String elementType,
      String attributeName, String attributeValue) {
    NodeList children = root.getChildNodes();
    final int numChildren = children.getLength();
    
    for (int idx=0; idx<numChildren; idx++) {
      Node child = children.item(idx);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        if (child.getNodeName().equals(elementType)) {
          String val = ((Element)child).getAttribute(attributeName);
          if ((val != null) && val.equals(attributeValue)) {
            return (Element)child;
          }
        }
        
        // recursive call
        Element childElement = findElement((Element)child, elementType, attributeName, attributeValue);
        if (childElement != null) {
          return childElement;
        }
      }
    }
    
    return null;
  }
  
  /**
   * Helper function that returns the value of an element. The user
   * does not have to look for a text node within the element to get the value.
   * 
   * If there are no text elements in the passed in node, returns null.
   * 
   * @param parent the parent element whose value should be returned.
   * @return the value of the specified element
   */
  public static String getText(final Element parent){
    final Text textNode = getTextNode(parent);
    if(textNode == null){
      return null;
    }
    return textNode.getData();
  }
  
  /**
   * Helper function that returns the first non-blank text node of an element.
   * 
   * If there are no text elements in the passed in node, returns null.
   *  
   * @param parent the parent Element whose text node should be returned
   * if it exists.
   * @return the Text within the Element, null if this does not exist.
   */
  public static Text getTextNode(Element parent) { 
    // Only TEXT_NODE children match, so CDATA sections are not returned here. Whitespace-only text
    // is skipped.
    return (Text)getChildOfType(parent, Node.TEXT_NODE);
  }
  
  /**
   * Returns the first child node of an element with the given type.
   * Text and CDATA nodes whose data is empty or only whitespace are skipped.
   * 
   * @param parent the parent Element to be checked for children.
   * @param type the short constant representation for the type of node
   * to search for. Only constants from Node are supported.
   * @return the first node in the Node within the Element of the given type,
   * or null if this does not exist.
   */
  public static Node getChildOfType(Element parent, short type) {
    if(parent == null){
      return null;
    }
    NodeList nodeList = parent.getChildNodes();

    if(nodeList == null || nodeList.getLength() < 1){
      return null;
    }

    // Only direct children are examined, not deeper descendants.
    for(int i=0; i<nodeList.getLength(); i++){
      Node node = nodeList.item(i);

      short currentType = node.getNodeType();
      if(currentType == type){
        if (currentType == Node.CDATA_SECTION_NODE || currentType == Node.TEXT_NODE) {
          String value = ((Text)node).getData();
          // Whitespace-only text, such as the newline and indentation between elements, is passed
          // over. A child "\n    " is skipped and the search goes on to the next child.
          if(value == null || value.trim().length() < 1){
            continue;
          }
        }
        return node;
      }
    }

    return null;
  }


  /**
   * Gets the child element with specified tag name.
   * @param parent The parent of the child.
   * @param tagName The name of the tag.
   * @return the first child element with the specified tag name, or <code>null</code>
   * if no child has this tag name.
   * @exception NullPointerException if the parent or tagname are <code>null</code>
   */
  public static Element getChildElement(Element parent, String tagName) {
    if( parent == null || tagName == null ){
      throw new NullPointerException("Parent or tagname were null! parent = " + parent
                                     + "; tagName = " + tagName );
    }

    NodeList children = parent.getChildNodes();
    int length = children.getLength();
    // Loop through children of node
    for (int idx = 0; idx < length; idx++) {
      Node item = children.item(idx);
      // Only direct children are checked. The match is on the full node name, so a prefixed
      // element must be asked for with its prefix.
      if ((item.getNodeType() == Node.ELEMENT_NODE)
        && item.getNodeName().equals(tagName))
      {
        // We have found the tag
        return (Element)item;
      }
    }
    return null;
  }

  /**
   * tagNameList is a path of element names, one per level. Every child matching a step is
   * followed, so {"a", "b"} returns every b under every a child of elem. An empty path returns
   * elem itself.
   */
  public static List getDescendantElements(Element elem, String[] tagNameList) {
    if( elem == null || tagNameList == null ){
      throw new NullPointerException("Parent or tagname were null! parent = " + elem
                                     + "; tagName = " );
    }
    
    List retList = new ArrayList();
    
    if (tagNameList.length == 0) {
      retList.add(elem);
      return retList;
    }
    
    NodeList children = elem.getChildNodes();
    int length = children.getLength();
    // Loop through children of node
    for (int idx = 0; idx < length; idx++) {
      Node item = children.item(idx);
      if ((item.getNodeType() == Node.ELEMENT_NODE)
        && item.getNodeName().equals(tagNameList[0]))
      {
        // We have found the tag
        String[] newTagNameList = new String[tagNameList.length-1];
        // Drops the first step. For {"a", "b", "c"} the recursive call gets {"b", "c"}.
        System.arraycopy(tagNameList, 1, newTagNameList, 0, newTagNameList.length);
        List resultList = getDescendantElements((Element)item, newTagNameList);
        retList.addAll(resultList);
      }
    }
    return retList;
  }
  
  /**
   * Only the first child matching each step is followed. If that branch lacks the rest of the
   * path, null is returned, and later siblings with the same name are not tried.
   */
  public static Element getDescendantElement(Element elem, String[] tagNameList) {
    if( elem == null || tagNameList == null ){
      throw new NullPointerException("Parent or tagname were null! parent = " + elem
                                     + "; tagName = " );
    }
    
    if (tagNameList.length == 0) {
      return elem;
    }
    
    NodeList children = elem.getChildNodes();
    int length = children.getLength();
    // Loop through children of node
    for (int idx = 0; idx < length; idx++) {
      Node item = children.item(idx);
      if ((item.getNodeType() == Node.ELEMENT_NODE)
        && item.getNodeName().equals(tagNameList[0]))
      {
        // We have found the tag
        String[] newTagNameList = new String[tagNameList.length-1];
        System.arraycopy(tagNameList, 1, newTagNameList, 0, newTagNameList.length);
        return getDescendantElement((Element)item, newTagNameList);
      }
    }
    return null;
  }
  
  /**
   * gets all the child elements of a specified node with the specified type.
   * 
   * @param parent The parent of the children element being searched for.
   * @param tagName The <code>Element</code> name of the children.
   * @return A list of children matching the criteria, empty if no children meet these criteria.
   */
  public static List getChildElements(Element parent, String tagName){
    if (parent == null || tagName == null) {
      throw new NullPointerException("Parent or tagname were null! parent = " + parent
                                     + "; tagName = " + tagName);
    }
    List retList = new ArrayList();
    
    NodeList children = parent.getChildNodes();
    int length = children.getLength();
    // Loop through children of node
    for (int idx = 0; idx < length; idx++) {
      Node item = children.item(idx);
      // Only direct children are collected, in document order.
      if ((item.getNodeType() == Node.ELEMENT_NODE) && item.getNodeName().equals(tagName)) {
        retList.add(item);
      }
    }
    return retList;
  }
  
  private XmlUtil() {
    // utility class static access only, not supposed to be instantiated
  }
}
