/*
 * Reads XML into DOM trees, pulls typed attribute values and child nodes out of them, builds new
 * trees and serialises them back to text. Parsing and document creation share one lazily built
 * DocumentBuilderFactory with external entity resolution turned off where the parser supports it,
 * and every call gets its own DocumentBuilder from it. The string, byte and file parse methods all
 * feed into parse(Reader). Attribute readers come in pairs: the one with a default returns it when
 * the attribute is absent, and the one without throws XmlExceptionInterpret. Writing goes through
 * one shared TransformerFactory, with output settings from XmlSaxUtil.setPropertiesOut.
 */
package com.zalrelix.commonutil.codec.xml;

import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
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
 * Util class to handle XML with DOM parser.
 *
 */
public final class XmlDomUtil
{


   /**
    * Created on the first newBuilder call and reused afterwards; reads and writes happen only
    * while docBuilderLock is held.
    */
   private static DocumentBuilderFactory docBuilderFactory;
   private static final Object docBuilderLock = new Object();

   private XmlDomUtil()
   {
   }

   /**
    * Builders are created inside the lock because the factory is shared, and each caller gets a
    * new builder, so builder state such as the error handler is never shared between calls.
    * ParserConfigurationException is wrapped in SAXException so callers handle only SAX errors.
    */
   private static final DocumentBuilder newBuilder() throws SAXException
   {
      try {
         synchronized( docBuilderLock ) {
            // slow operation -> locked
            if( null == docBuilderFactory ) {
               docBuilderFactory = DocumentBuilderFactory.newInstance();
               // no resolving of external entities
               try {
                  // The features are set once, when the factory is created, so every builder made
                  // from it inherits them.
                  docBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                  docBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
               } catch( ParserConfigurationException featureEx ) {
                  // feature not supported by this parser: keep its defaults
               }
            }

            return docBuilderFactory.newDocumentBuilder();
         }
      } catch( ParserConfigurationException pcex ) {
         throw new SAXException( pcex );
      }
   }

   //------------

   /**
    * Parser to analyse a XML tree.
    *
    * @return Document tree reader
    * @throws SAXException
    */
   public static final Document parse( String strIn ) throws NullPointerException, SAXException
   {
      // A null string throws NullPointerException and an empty one throws SAXException before any
      // parser is built. An IOException is rethrown unchecked as IllegalStateException, so the
      // method only declares SAXException.
      if( null == strIn )
         throw new NullPointerException( "strIn" );
      if( strIn.length() == 0 )
         throw new SAXException( "Empty string" );

      StringReader reader = new StringReader( strIn );
      try {
         return parse( reader );
      } catch( IOException ioex ) {
         throw new IllegalStateException( ioex );
      }
   }

   public static final Document parse( byte[] dataIn ) throws NullPointerException, SAXException
   {
      if( null == dataIn )
         throw new NullPointerException( "dataIn" );
      if( dataIn.length == 0 )
         throw new SAXException( "No data" );

      ByteArrayInputStream streamIn = new ByteArrayInputStream( dataIn );
      try {
         // The bytes are always decoded as UTF-8: the parser receives characters through a Reader,
         // so an encoding named in the XML declaration does not change the decoding.
         InputStreamReader reader = new InputStreamReader( streamIn, "UTF-8" );
         return parse( reader );
      } catch( IOException ioex ) {
         throw new IllegalStateException( ioex );
      }
   }

   public static final Document parse( final File  file ) throws IOException, SAXException
   {
      if( null == file )
         throw new NullPointerException( "file" );

      FileInputStream fis = null;
      try {
         fis = new FileInputStream( file );
         // The file is also read as UTF-8. Closing fis in the finally block releases the file
         // whether parsing succeeds or throws, and it also ends the reader wrapped around it.
         final InputStreamReader reader = new InputStreamReader( fis, "UTF-8" );
         return parse( reader );
      } finally {
         StreamUtil.close( fis );
      }
   }

   public static final Document parse( Reader reader ) throws IOException, SAXException
   {
      final InputSource input = new InputSource( reader );
      
      final DocumentBuilder builder = newBuilder();
      // Setting the error handler is possible without affecting other calls because newBuilder
      // returns a fresh builder each time.
      builder.setErrorHandler( new XmlErrorHandler() );
      
      return builder.parse( input );
   }

   //=========================
   // Interpret a node

   public static final String getStr( NamedNodeMap attrsSet, String key, String valueDef )
         throws NullPointerException
   {
      if( null == attrsSet )
         throw new NullPointerException( "attributes" );
      if( null == key )
         throw new NullPointerException( "key" );

      String value;
      // Both a missing attribute and one whose node value is null yield valueDef.
      Node attrKey = attrsSet.getNamedItem( key );
      if( null != attrKey ) {
         value = attrKey.getNodeValue();
         if( null == value )
            value = valueDef;
      } else
         value = valueDef;

      return value;
   }

   public static int getInt( NamedNodeMap attrsSet, String key, int valueDef )
   {
      int value;
      // A missing attribute returns valueDef without parsing. A present one is handed to
      // StringCodecUtil.parseInt with the same default.
      String valueStr = getStr( attrsSet, key, null );
      if( null != valueStr )
         value = StringCodecUtil.parseInt( valueStr, valueDef );
      else
         value = valueDef;

      return value;
   }

   public static float getFloat( NamedNodeMap attrsSet, String key, float valueDef )
   {
      float value;
      String valueStr = getStr( attrsSet, key, null );
      if( null != valueStr )
         value = StringCodecUtil.parseFloat( valueStr, valueDef );
      else
         value = valueDef;

      return value;
   }

   public static double getDouble( NamedNodeMap attrsSet, String key, double valueDef )
   {
      double value;
      String valueStr = getStr( attrsSet, key, null );
      if( null != valueStr )
         value = StringCodecUtil.parseDouble( valueStr, valueDef );
      else
         value = valueDef;

      return value;
   }

   public static boolean getBool( NamedNodeMap attrsSet, String key, boolean valueDef )
   {
      boolean value;
      String valueStr = getStr( attrsSet, key, null );
      if( null != valueStr  ) {
         // The comparison ignores case, so "TRUE" gives true, while "yes" or "1" give valueDef.
         if( valueStr.equalsIgnoreCase( "true" ) )
            value = true;
         else if( valueStr.equalsIgnoreCase( "false" ) )
            value = false;
         else
            value = valueDef;
      } else
         value = valueDef;

      return value;
   }

   public static String getStr( NamedNodeMap attrsSet, String key )
   throws XmlExceptionInterpret
   {
      // The strict readers below build on this method: a missing attribute throws
      // XmlExceptionInterpret naming the key before any parsing is tried.
      String value = getStr( attrsSet, key, null );
      if( null == value )
         throw new XmlExceptionInterpret( "No attribute found '" + key + '\'' );

      return value;
   }

   public static int getInt( NamedNodeMap attrsSet, String key ) throws XmlExceptionInterpret
   {
      String valueStr = getStr( attrsSet, key );
      final int value;
      try {
         // Integer.parseInt is strict, so "12" gives 12 but " 12" or "12.0" throw, and the message
         // names both the key and the raw string.
         value = Integer.parseInt( valueStr );
      } catch( NumberFormatException nfEx ) {
         throw new XmlExceptionInterpret( "Cannot parse int attribute '"
               + key + "' from string '" + valueStr + '\'' );
      }

      return value;
   }

   public static float getFloat( NamedNodeMap attrsSet, String key )
   throws XmlExceptionInterpret
   {
      String valueStr = getStr( attrsSet, key );
      final float value;
      try {
         value = Float.parseFloat( valueStr );
      } catch( NumberFormatException nfEx ) {
         throw new XmlExceptionInterpret( "Cannot parse float attribute '"
               + key + "' from string '" + valueStr + '\'' );
      }

      return value;
   }

   public static double getDouble( NamedNodeMap attrsSet, String key )
   throws XmlExceptionInterpret
   {
      String valueStr = getStr( attrsSet, key );
      final double value;
      try {
         value = Double.parseDouble( valueStr );
      } catch( NumberFormatException nfEx ) {
         throw new XmlExceptionInterpret( "Cannot parse double attribute '"
               + key + "' from string '" + valueStr + '\'' );
      }

      return value;
   }

   public static boolean getBool( NamedNodeMap attrsSet, String key )
   throws XmlExceptionInterpret
   {
      String valueStr = getStr( attrsSet, key );
      final boolean value;
      // Only "true" or "false", in any case, are accepted; anything else throws instead of falling
      // back.
      if( valueStr.equalsIgnoreCase( "true" ) )
         value = true;
      else if( valueStr.equalsIgnoreCase( "false" ) )
         value = false;
      else
         throw new XmlExceptionInterpret( "Cannot parse bool attribute '"
               + key + "' from string '" + valueStr + '\'' );

      return value;
   }

   /**
    * Search in child nodes.
    *
    * @param parent
    * @param nodeType DOM node type
    * @return Maybe null.
    */
   private static final Node getChildNode( Element parent, short nodeType )
   {
      if( null == parent )
         throw new NullPointerException( "parent" );

      Node node;
      final NodeList nodes = parent.getChildNodes();
      final int count = nodes.getLength();
      // Only direct children are scanned, in document order, and the first one of the requested
      // node type wins; descendants are never searched.
      for( int i=0; i < count ; i++ ) {
         node = nodes.item( i );
         if( node.getNodeType() == nodeType )
            return node;
      }
      // not found
      return null;
   }

   /**
    * @param nodeType DOM node type.
    */
   private static final Node getChildNode( Element parent, String tagChild, short nodeType ) throws NullPointerException
   {
      if( null == parent )
         throw new NullPointerException( "parent" );
      if( tagChild == null )
         throw new NullPointerException( "tagName" );

      Node node;
      final NodeList nodes = parent.getChildNodes();
      final int count = nodes.getLength();
      // For elements getNodeName is the qualified tag name, so a prefixed tag such as "ns:item"
      // must be passed with its prefix.
      for( int i=0; i < count ; i++ ) {
         node = nodes.item( i );
         if( node.getNodeType() == nodeType  &&  node.getNodeName().equals( tagChild ) )
            return node;
      }

      // not found
      return null;
   }

   /**
    * @param tagChild Tag name.
    * @return null, if tag not found.
    * @throws NullPointerException
    */
   public static final Element getElemByTag( Element parent, String tagChild ) throws NullPointerException
   {
      // Returns only the first direct child with that tag; further siblings with the same tag need
      // a walk over getChildNodes.
      final Node element = getChildNode( parent, tagChild, Node.ELEMENT_NODE );
      return (Element) element;
   }

   /**
    * @return null, if not found.
    */
   public static final Text getNodeText( final Element parent ) throws NullPointerException
   {
      // Takes the first Text child only. For <a> <b/>x</a> that is the whitespace " " and not "x";
      // CDATA sections have their own node type and are not matched.
      final Node elemNode = getChildNode( parent, Node.TEXT_NODE );
      return (Text) elemNode;
   }

   public static final String getText( Element parent )
   throws NullPointerException
   {
      Text textNode = getNodeText( parent );
      // Null when there is no text child; the data is returned as stored, untrimmed.
      return (null != textNode) ? textNode.getData() : null;
   }

   /** Create an empty document */
   public static Document createDoc() throws SAXException
   {
      // Each empty document comes from its own builder.
      final DocumentBuilder builder = newBuilder();
      return builder.newDocument();
   }

   /** Start a tree with a root tag */
   public static Element createDoc( String tagRoot ) throws SAXException, NullPointerException
   {
      if( null == tagRoot )
         throw new NullPointerException( "tagRoot" );

      // The root element is returned, not the document; callers reach the document through
      // getOwnerDocument().
      final Document doc = createDoc();
      final Element  elemRoot = doc.createElement( tagRoot );
      doc.appendChild( elemRoot );
      return elemRoot;
   }

   public static Element addElem( Node parent, String tag ) throws NullPointerException
   {
      if( null == tag )
         throw new NullPointerException( "tag" );

      // parent must sit inside a document: a Document node's own getOwnerDocument() is null, so
      // pass its root element instead.
      final Document  doc      = parent.getOwnerDocument();
      final Element   elem = doc.createElement( tag );
      parent.appendChild( elem );
      return elem;
   }


   public static Text addNodeText( final Node parent, final String tag, final String value  )
   {
      if( null == value )
         throw new NullPointerException( "value" );

      // Builds <tag>value</tag> under parent and returns the text node, not the new element; a
      // null tag throws from addElem.
      final Element   elem = addElem( parent, tag );
      final Document  doc = parent.getOwnerDocument();
      final Text node = doc.createTextNode( value );
      elem.appendChild( node );
      return node;
   }
   
   /**
    * Created on first use inside transform and shared by all later writes under transformerLock.
    */
   private static TransformerFactory transformerFactory = null;
   private static final Object transformerLock = new Object();

   private static final void transform( Document tree, StreamResult streamOut, boolean omitDeclaration, int countIndent )
   throws TransformerException
   {
      // Creating the factory and the Transformer is locked, as the factory is shared. Each call
      // gets its own Transformer, so output properties never carry over between calls.
      Transformer transformer;
      synchronized( transformerLock ) {
         if( null == transformerFactory )
            transformerFactory = TransformerFactory.newInstance();
         transformer = transformerFactory.newTransformer();
      }
      // The Transformer is local to this call, so applying encoding, indent and declaration
      // settings needs no lock.
      XmlSaxUtil.setPropertiesOut( transformer, omitDeclaration, countIndent );
      
      Source streamIn = new DOMSource( tree );
      transformer.transform( streamIn, streamOut );
   }

   /**
    * Writes a tree from memory to a stream.
    *
    * @param tree
    * @param w
    * @throws TransformerException
    */
   public static final void write(Document tree, Writer w, boolean omitDeclaration, int countIndent )
   throws TransformerException
   {
      // The caller keeps ownership of w; it is neither flushed nor closed here.
      StreamResult streamOut = new StreamResult( w );
      transform( tree, streamOut , omitDeclaration, countIndent );
   }

   public static final String writeToStr(Document tree, boolean omitDeclaration, int countIndent )
   throws TransformerException
   {
      StringWriter sw = new StringWriter();
      write( tree, sw, omitDeclaration, countIndent );
      // The StringWriter's buffer holds the whole serialised tree, for example "<root/>" with the
      // declaration omitted and countIndent -1.
      StringBuffer sb = sw.getBuffer();
      String str = sb.toString();
      return str;
   }

   public static final void writeToFile(Document tree, File f, boolean omitDeclaration, int countIndent )
   throws TransformerException
   {
      // Given a File, the StreamResult leaves opening and writing the file to the transformer.
      StreamResult streamOut = new StreamResult( f );
      transform( tree, streamOut , omitDeclaration, countIndent );
   }

}
