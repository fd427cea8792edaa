package com.zalrelix.util;

import com.zalrelix.dev.JMFLogger;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * This class provides static methods to build XML from data using the W3C DOM
 * model.
 * 
 * For data to build its own XML it must implement the
 * {@link com.zalrelix.util.IXmlBuild} interface.
 */
public final class KXmlBuilder {

    private static DocumentBuilder cachedDocBuilder;

    /**
     * This function writes the entries of a Map into XML. <br>
     * Every key in the map is added as an entry in the XML.
     * 
     * <pre>
     * &lt;tagMap&gt;
     *  &lt;tagEntry tagKey=&quot;key&quot; tagValue=&quot;value&quot;/&gt;
     *  &lt;tagEntry tagKey=&quot;key&quot; tagValue=&quot;value&quot;/&gt;
     * &lt;/tagMap&gt;
     * </pre>
     * 
     * @param root
     *            Node where the entries are added
     * @param map
     *            elements to save
     * @param tagMap
     *            Name of the node created under {@code root} node. Null value
     *            to disable additional node.
     * @param tagEntry
     *            Name of the node used to save the key-value. eg "tagEntry" in
     *            the above example
     * @param tagKey
     *            Name of the xml node used as key
     * @param tagValue
     *            Name of the xml node used as value
     * @param asAttributes
     *            use XML attributes to specify the key-values.
     */
    public static final void buildXml(Element root, Map map, String tagMap,
            String tagEntry, String tagKey, String tagValue,
            boolean asAttributes) {
        try {
            Document doc = root.getOwnerDocument();
            Element elemNew = root;

            if (null != tagMap) {
                elemNew = doc.createElement(tagMap);
                root.appendChild(elemNew);
            }

            Set set = map.entrySet();
            for (Iterator it = set.iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();

                Object value = entry.getValue();
                Element elemChild = doc.createElement(tagEntry);
                if (null != tagKey) {
                    if (asAttributes) {
                        elemChild.setAttribute(tagKey, "" + entry.getKey());
                    } else {
                        KXmlBuilder.insertNode(doc, elemChild, tagKey, entry
                                .getKey());
                    }

                }
                if (null != tagValue) {
                    if (asAttributes == true) {
                        elemChild.setAttribute(tagValue, "" + value);
                    } else {
                        KXmlBuilder
                                .insertNode(doc, elemChild, tagValue, value);
                    }

                }
                elemNew.appendChild(elemChild);
            }

        } catch (Throwable exp) {
            JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, exp);
        }
    }

    /**
     * This method build a specific node. If the artefact to put in is an
     * IXmlBuild interface then this behavior is used to create a sub tree of
     * elements.
     * 
     * @param doc
     *            if this value is null, it is fetchec from
     *            {@code nodeParent.getOwnerDocument()} method
     * @param nodeParent
     *            the parent node
     * @param tag
     *            name of the tag used
     * @param value
     *            the value to insert (if null then no value is added)
     * @return new node
     */
    public static Element insertNode(Document doc, Node nodeParent, String tag,
            Object value) {
        if (null == doc) {
            doc = nodeParent.getOwnerDocument();
        }

        Element nodeNew = doc.createElement(tag);
        nodeParent.appendChild(nodeNew);

        if (value instanceof IXmlBuild) {
            ((IXmlBuild) value).buildXml(nodeNew);
        } else if (null != value) {
            Text nodeValue = doc.createTextNode(value.toString());
            nodeNew.appendChild(nodeValue);
        }

        return nodeNew;
    }

    /**
     * This method will add the desired tag but none of it`s data.
     * 
     * @param root
     *            father node where the new node is added
     * @param tag
     *            name of the new node
     * @return new node
     */
    public final static Element buildXml(Element root, String tag) {
        Document doc = root.getOwnerDocument();
        Element elemNew = doc.createElement(tag);
        root.appendChild(elemNew);
        return elemNew;
    }

    /**
     * Add a node with a name {@code tag} and an inner text with value
     * {@code value}.
     * 
     * @param root
     *            father node where the new node is added
     * @param tag
     *            name of the new node
     * @param value
     *            value put in the new node using the inner string method.
     * @return new node
     */
    public final static Element buildXml(Element root, String tag, String value) {
        return KXmlBuilder.insertNode(null, root, tag, value);
    }

    /**
     * This method converts the object into XML representation.
     * 
     * @param elem
     *            where to build.
     * @param object
     *            object to represent.
     */
    public final static void addXmlElement(Element elem, Object object) {
        // if it is a serializable implementator then serialize it
        if (object instanceof IXmlBuild) {
            IXmlBuild xis = (IXmlBuild) object;
            xis.buildXml(elem);
        } else if (null != object) {
            elem.setAttribute("value", object.toString());
        } else {
            elem.setAttribute("value", "!null!");
        }
    }

    /**
     * This method add the Object into XML DOM representation.
     * 
     * @param root
     *            Node where the object representation tree is added
     * @param tag
     *            used in the XML representation
     * @param value
     *            value passed as a an inner string, value can be IXMLBuild
     *            implemented object
     * @return new node (instance of the value tree representation)
     */
    public final static Element buildXml(Element root, String tag, Object value) {
        return KXmlBuilder.insertNode(null, root, tag, value);
    }

    /**
     * This method inserts all the elements of the {@code list} using the
     * {@code tagElement} as tag representation.
     * 
     * @param root
     *            Node where the list resides
     * @param list
     *            source
     * @param tagMain
     *            Name of list holder tag. If you have a tag named "myList" then
     *            this field has to be a "myList" String, use null value if you
     *            have no list holder.
     * @param tagElement
     *            name of the tag written for each element of the list.
     */
    public final static void buildXml(Element root, List list, String tagMain,
            String tagElement) {
        buildXml(root, list.iterator(), tagMain, tagElement);
    }

    /**
     * This method inserts all the elements of the {@code iterator} as into XML
     * using the {@code tagElement} as tag representation.
     * 
     * @param root
     *            Node where the list resides
     * @param it
     *            iterator iterator
     * @param tagMain
     *            Name of list holder tag. If you have a tag named "myList" then
     *            this field has to be a "myList" String, put null value if you
     *            have no list holder.
     * @param tagElement
     *            name to write
     * 
     * @see #buildXml(Element, java.util.List, String, String)
     */
    public final static void buildXml(Element root, Iterator it,
            String tagMain, String tagElement) {

        Document doc = root.getOwnerDocument();
        Element elemNew = root;
        if (null != tagMain) {
            elemNew = doc.createElement(tagMain);
            root.appendChild(elemNew);
            root = elemNew;
        }

        while (it.hasNext()) {
            Object obj = it.next();
            KXmlBuilder.insertNode(doc, root, tagElement, obj);
        }
    }

    /**
     * 
     * This method inserts all the elements of the {@code Enumeration} into XML
     * using the {@code tagElement} as tag representation.
     * 
     * @param root
     *            Node where the enumeration resides
     * @param enumList
     *            enum iterator
     * @param tagMain
     *            Name of enum holder tag. If you have a tag named "myList" then
     *            this field has to be a "myList" String, put null value if you
     *            have no list holder.
     * @param tagElement
     *            name of tag where enum entries will be inserted
     * @see #buildXml(Element, java.util.List, String, String)
     */
    public final static void buildXml(Element root, Enumeration enumList,
            String tagMain, String tagElement) {
        Document doc = root.getOwnerDocument();
        Element elemNew = root;
        if (null != tagMain) {
            elemNew = doc.createElement(tagMain);
            root.appendChild(elemNew);
        }
        while (enumList.hasMoreElements()) {
            Object obj = enumList.nextElement();
            KXmlBuilder.insertNode(doc, elemNew, tagElement, obj);
        }
    }

    /**
     * This method creates the Document that will be the base for adding all
     * other elements. This method returns the root Element of the document,
     * this root Element is passed as an argument to the insertNode functions
     * 
     * @param elementMain
     *            the name of the root tag
     * @return root element
     */
    public static final Element createDoc(String elementMain) {
        try {
            if (cachedDocBuilder == null) {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                        .newInstance();
                cachedDocBuilder = docBuilderFactory.newDocumentBuilder();
            }
            Document doc = cachedDocBuilder.newDocument();
            // create main element
            Element root = doc.createElement(elementMain);
            doc.appendChild(root);
            // return main elemnet
            return root;
        } catch (ParserConfigurationException e) {
            JMFLogger.getLogger().traceErr(JMFLogger.Loc.GLOBAL, e);
            return null;
        }
    }

    /**
     * Generate a XML representation in form of a String from a DOM Document
     * 
     * @param doc
     *            the DOM document
     * 
     * @return string representation
     */
    public static final String saveXML(Document doc) {
        StringWriter buffer = new StringWriter();
        StreamResult streamResult = new StreamResult(buffer);
        KXmlBuilder.saveXML(doc, streamResult);

        return buffer.getBuffer().toString();
    }

    /**
     * This function creates a XML file with the doc data
     * 
     * @param doc
     *            the DOM document
     * @param fileOut
     *            file to be written, if it exists it is overwritten
     */
    public static final void saveXML(Document doc, File fileOut) {
        StreamResult streamResult = new StreamResult(fileOut);
        KXmlBuilder.saveXML(doc, streamResult);
    }

    /**
     * @param doc
     *            the DOM document
     * @param streamResult
     *            the output where to write the document
     */
    public static final void saveXML(Document doc, StreamResult streamResult) {
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();

            DOMSource source = new DOMSource(doc);

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty(
                    "{http://xml.apache.org/xslt}indent-amount", "4");

            transformer.transform(source, streamResult);

        } catch (Throwable exp) {
            JMFLogger.getLogger().traceErr(JMFLogger.Loc.GLOBAL, exp);
            throw new RuntimeException(exp);
        }
    }

    /**
     * This function serializes the <code>IXmlBuild</code> implementator into
     * a new document and writes it to a file.
     * 
     * @param tagMain
     *            the base tag name
     * @param fileOut
     *            the file to write into
     * @param build
     *            The source of XML
     */
    public static final void saveXML(String tagMain, File fileOut,
            IXmlBuild build) {
        // get empty DOM document
        Element root = KXmlBuilder.createDoc(tagMain);
        // serialize data into XML
        build.buildXml(root);

        // process document with a transform to be saved.
        Document doc = root.getOwnerDocument();
        KXmlBuilder.saveXML(doc, fileOut);
    }

    /**
     * Turns off loading of external entities and DTDs where the parser
     * supports it.
     */
    private static void disableExternalEntities(
            DocumentBuilderFactory docBuilderFactory) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
        for (int i = 0; i < features.length; i++) {
            try {
                docBuilderFactory.setFeature(features[i], false);
            } catch (ParserConfigurationException e) {
                // feature not supported by this parser
            }
        }
    }

    /**
     * @param file
     *            the XML file
     * @return DOM model representation of the XML document
     */
    public static Document readXML(File file) {
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        disableExternalEntities(docBuilderFactory);
        DocumentBuilder docBuilder = null;
        Document doc;
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(file);
            return doc;
        } catch (Throwable exp) {
            JMFLogger.getLogger().traceErr(JMFLogger.Loc.GLOBAL, exp);
        }

        return null;
    }

    /**
     * @param string
     *            String representation of the XML document
     * @return DOM model representation of the XML document
     */
    public static Document readXML(String string) {

        InputSource source = new InputSource(new StringReader(string));
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                .newInstance();
        disableExternalEntities(docBuilderFactory);
        DocumentBuilder docBuilder = null;
        Document doc;
        try {
            docBuilder = docBuilderFactory.newDocumentBuilder();
            doc = docBuilder.parse(source);
            return doc;
        } catch (Throwable exp) {
            JMFLogger.getLogger().traceErr(JMFLogger.Loc.GLOBAL, exp);
            JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, string, false);
        }

        return null;
    }

    /**
     * Return a Boolean parameter from node map. Valid values are "true" and
     * "false" case ignored.
     * 
     * @param namedNodeMap
     *            data source
     * @param tag
     *            name of Boolean tag
     * @param valueDef
     *            default value returned if the value is missing or invalid.
     * @return boolean type
     */
    public final static boolean getBoolean(NamedNodeMap namedNodeMap,
            String tag, boolean valueDef) {
        String strValue = KXmlBuilder.getString(namedNodeMap, tag, null);
        return KXmlBuilder.getBoolean(strValue, valueDef);
    }

    /**
     * Return a boolean parameter. Valid values are "true" and "false" case
     * ignored.
     * 
     * @param strValue
     *            string representation
     * @param valueDef
     *            default value returned if the value is missing or invalid.
     * @return boolean type
     */
    public final static boolean getBoolean(String strValue, boolean valueDef) {
        if (null == strValue) {
            return valueDef;
        }
        if (0 == strValue.compareToIgnoreCase("true")) {
            return true;
        }
        if (0 == strValue.compareToIgnoreCase("false")) {
            return false;
        }
        return valueDef;
    }

    /**
     * Return an int parameter
     * 
     * @param strValue
     *            string representation
     * @param valueDef
     *            returned if the value is missing or cannot be parsed
     * @return int type
     */
    public final static int getInt(String strValue, int valueDef) {
        if (null != strValue) {
            try {
                int value = Integer.parseInt(strValue);
                return value;
            } catch (NumberFormatException e) {
                JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, e);
                return valueDef;
            }
        }
        return valueDef;
    }

    /**
     * Return a String parameter
     * 
     * @param namedNodeMap
     *            data source
     * @param tag
     *            name of String tag
     * @param valueDef
     *            returned if the attribute or its value is missing
     * @return the retrieved parameter
     */
    public final static String getString(NamedNodeMap namedNodeMap,
            String tag, String valueDef) {
        Node node = namedNodeMap.getNamedItem(tag);
        if (null == node) {
            return valueDef;
        }
        String strValue = node.getNodeValue();
        if (null == strValue) {
            return valueDef;
        }
        return strValue;

    }

    ///
    /// XML TREE RELATED FUNCTIONS
    ///

    /**
     * Creates a new mutable default tree from the given {@code rootXml} Node.
     * <br>
     * All the object added are String representations of the XML tree nodes.
     * 
     * @see #xmlTreeToMutableTree(org.w3c.dom.Node, boolean)
     * @param rootXml
     *            the XML source node
     * @return the newly created tree.
     */
    public static DefaultMutableTreeNode xmlTreeToMutableTree(Node rootXml) {
        return KXmlBuilder.xmlTreeToMutableTree(rootXml, false);
    }

    /**
     * Will create a new {@link javax.swing.tree.DefaultMutableTreeNode} using
     * given parameter as the root node. This tree will have nodes if the given
     * <code>root</code> node has children. If child node direct contains a
     * text value then this is will be the inner String of the MutableTree. but
     * if the child is d elemnet type then it will be passed recursive to this
     * method as the new root.
     * 
     * 
     * <b>Note:</b> tag values are used by default for toString values of the
     * mutable tree. if <code>xmlUserObject</code> is checked, each tree node
     * will be a {@code KXmlTreeNode} instance and its {@code toString()} will
     * be changed accordingly.
     * 
     * @param rootXml
     *            the XML source node
     * @param xmlUserObject
     *            true to add {@code KXmlTreeNode} elements as UserObjects.
     * @return the newly created tree.
     */
    public static DefaultMutableTreeNode xmlTreeToMutableTree(Node rootXml,
            boolean xmlUserObject) {
        DefaultMutableTreeNode rootMutable = null;
        rootMutable = KXmlBuilder.xmlTreeToMutableTreeRecursive(null, rootXml,
                xmlUserObject);

        return rootMutable;
    }

    /**
     * Mutable tree node whose user object is the XML Node. Its toString()
     * returns the node value for text nodes and the node name otherwise.
     */
    public static class KXmlTreeNode extends DefaultMutableTreeNode {

        /**
         * create tree node.
         * 
         * @param xmlNode
         *            a Node implementation
         */
        public KXmlTreeNode(Node xmlNode) {
            super(xmlNode);
        }

        @Override
        public void setUserObject(Object userObject) {
            if (userObject instanceof Node) {
                super.setUserObject(userObject);
            } else {
                Node node = (Node) this.getUserObject();
                if (node.getNodeType() != Node.TEXT_NODE) {
                    throw new IllegalArgumentException(
                            "Cannot change node with type: "
                                    + node.getNodeType());
                }

                node.setNodeValue((String) userObject);
            }
        }

        /**
         * @return String repr. of this object
         */
        @Override
        public String toString() {
            Node node = (Node) this.userObject;
            if (node.getNodeType() == Node.TEXT_NODE) {
                return node.getNodeValue();
            } else {
                return node.getNodeName();
            }
        }

    }

    /**
     * This recursive method adds to the <code>rootMutable</code> its new node
     * as a child. after these the children of the new reated node is enumerated
     * and for each of this children recursive call is done the the parent set
     * as the newly created node.
     * 
     * 
     * @param rootMutable
     *            the tree root parent
     * @param rootXml
     *            the new node parent
     * @param xmlUserObject
     *            true to add {@code KXmlTreeNode} elements as UserObjects.
     * @return the newly created node.
     */
    private static DefaultMutableTreeNode xmlTreeToMutableTreeRecursive(
            DefaultMutableTreeNode rootMutable, Node rootXml,
            boolean xmlUserObject) {
        // get the root /child tag & add it to the parent
        if (rootXml == null) {
            JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL,
                    "Invalid parameter(s)", true);
            return null;
        }

        // create element
        DefaultMutableTreeNode thisNode = null;

        if (xmlUserObject) {
            thisNode = new KXmlTreeNode(rootXml);
        } else {
            thisNode = new DefaultMutableTreeNode(rootXml.getNodeName());
        }

        if (null != rootMutable) {
            rootMutable.add(thisNode);
        }

        DefaultMutableTreeNode node;
        // check if has attributes. if yes, then first add them as strings
        // under current node
        NamedNodeMap att = rootXml.getAttributes();
        if (att != null) {
            for (int i = 0; i < att.getLength(); i++) {
                try {
                    Node value = att.item(i);
                    String nameAttr = value.getNodeName();
                    String valueAttr = value.getNodeValue();
                    // if tag or name => set as label value insteand of child
                    if (!xmlUserObject && (nameAttr.equalsIgnoreCase("tag")
                            || nameAttr.equalsIgnoreCase("name"))) {
                        thisNode.setUserObject(valueAttr);
                    } else {
                        node = new DefaultMutableTreeNode(nameAttr + " = "
                                + valueAttr);
                        thisNode.add(node);
                    }
                } catch (DOMException ex) {
                    JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, ex);
                }
            }
        }
        // now for each children
        // if node is not an element then add it to target as string
        // if it is an element then do recursive call for it
        // assigning as root curren created node.
        NodeList child = rootXml.getChildNodes();
        if (child != null) {
            for (int i = 0; i < child.getLength(); i++) {
                Node kid = child.item(i);

                try {
                    if (kid.getNodeType() != Node.ELEMENT_NODE) {
                        node = null;
                        if (false == xmlUserObject) {
                            String v = kid.getNodeValue();
                            if (v != null && v.trim().length() > 0) {
                                v = v.trim();
                                node = new DefaultMutableTreeNode(v);
                            }
                        } else {
                            node = new KXmlTreeNode(kid);
                        }

                        if (null != node) {
                            thisNode.add(node);
                        }
                    } else {
                        KXmlBuilder.xmlTreeToMutableTreeRecursive(thisNode,
                                kid, xmlUserObject);
                    }
                } catch (DOMException ex) {
                    JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, ex);
                }
            }
        }

        return thisNode;
    }

    /**
     * Return the first child with the tag {@code tagSearch} that is found in
     * the {@code root} node. if not found returns null
     * 
     * @param root
     *            XML source
     * @param tagSearch
     *            tag to be searched in one of the child nodes.
     * @return the found node or null
     */
    public final static Node getFirstChild(Node root, String tagSearch) {
        // get list of children
        NodeList listChildren = root.getChildNodes();

        // iterate
        for (int i = 0; i < listChildren.getLength(); i++) {
            // get
            Node nodeCur = listChildren.item(i);
            if (nodeCur.getNodeType() == Node.ELEMENT_NODE
                    && nodeCur.getNodeName().equalsIgnoreCase(tagSearch)) {
                return nodeCur;
            }
        }

        return null;
    }

    /**
     * Passes every child element of {@code root} named {@code tagEntry} to
     * {@code objectInit}.
     * 
     * @param root
     *            source xml holder
     * @param tagMap
     *            not used
     * @param tagEntry
     *            name of the child elements to process
     * @param objectInit
     *            the object to initialize
     */
    public final static void initFromXml(Element root, String tagMap,
            String tagEntry, IXmlInit objectInit) {
        try {
            // get the list of elements
            NodeList list = root.getChildNodes();
            // properties for each element
            for (int i = 0; i < list.getLength(); i++) {
                try {
                    Node child = list.item(i);
                    if (child.getNodeType() == Node.ELEMENT_NODE
                            && tagEntry.equalsIgnoreCase(child.getNodeName())) {
                        objectInit.initFromXml((Element) child);
                    }
                } catch (Throwable exp) {
                    JMFLogger.getLogger().traceErr(JMFLogger.Loc.GLOBAL, exp);
                }
            }
        } catch (Throwable exp) {
            JMFLogger.getLogger().traceWarn(JMFLogger.Loc.GLOBAL, exp);
        }
    }

    /**
     * @param node
     *            a tag node
     * @param valueDef
     *            default String value in case node does not contain a valid
     *            String
     * @return String which is the inner string of param node.
     */
    public static String getString(Node node, String valueDef) {
        if (node != null) {
            Node nodeChild = node.getFirstChild();
            if (null != nodeChild && nodeChild.getNodeType() == Node.TEXT_NODE) {
                return nodeChild.getNodeValue();
            }
        }

        return valueDef;
    }

    /**
     * @param node
     *            a tag node
     * @param valueDef
     *            default value in case node does not contain a valid value
     * @return boolean value which is the inner string of param node otherwise
     *         {@code valueDef}.
     */
    public static boolean getBoolean(Node node, boolean valueDef) {
        String str = KXmlBuilder.getString(node, null);
        return KXmlBuilder.getBoolean(str, valueDef);
    }

    /**
     * @param node
     *            a tag node
     * @param valueDef
     *            default value in case node does not contain a valid value
     * @return int value which is the inner string of param node otherwise
     *         {@code valueDef}.
     */
    public static int getInt(Node node, int valueDef) {
        String str = KXmlBuilder.getString(node, null);
        return KXmlBuilder.getInt(str, valueDef);
    }

}
