/*
 * Adapts a JAXP TransformerHandler to IXmlWriter so that SAX-style calls are written as XML text
 * to the given Writer. Output settings are read and written as output properties of the handler's
 * Transformer, partly through XmlSaxUtil. The shorter startElement, endElement, emptyElement and
 * textElement overloads fill in an empty namespace URI, use the qualified name as local name and
 * pass shared empty attributes, and all of them end in the four-argument startElement or
 * three-argument endElement. Calls must follow SAX order: startDocument, balanced start and end
 * elements, then endDocument.
 */
package com.zalrelix.commonutil.codec.xml;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * IXmlWriter on a TransformerHandler writing to a Writer. Defaults: UTF-8, with declaration,
 * no indent. The settings apply from the next startDocument().
 */
final class XmlWriter implements IXmlWriter {
   /**
    * Shared empty attribute list, used wherever the caller gives none or null, so the handler
    * never receives null attributes.
    */
   private static final Attributes NO_ATTRS = new AttributesImpl();

   private final TransformerHandler handler;
   private final Writer writer;

   XmlWriter( TransformerHandler handler, Writer writer ) throws NullPointerException {
      // Only the writer is checked here; a null handler fails on the getTransformer call below
      // with a plain NullPointerException.
      if( null == writer )
         throw new NullPointerException( "writer" );
      this.handler = handler;
      this.writer = writer;
      XmlSaxUtil.setPropertiesOut( handler.getTransformer(), false, -1 );
   }

   private Transformer transformer() {
      return handler.getTransformer();
   }

   public void setOmitDeclaration( boolean b ) {
      transformer().setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, ( b ) ? "yes" : "no" );
   }

   public boolean getOmitDeclaration() {
      return false == XmlSaxUtil.getPropertyOutBool( transformer(), OutputKeys.OMIT_XML_DECLARATION );
   }

   public void setCountIndent( int countSpace ) {
      XmlSaxUtil.setIndent( transformer(), countSpace );
   }

   public int getCountIndent() {
      return XmlSaxUtil.getIndent( transformer() );
   }

   public Writer getWriter() {
      return writer;
   }

   public void startDocument() throws SAXException {
      // the handler takes the output properties when it gets the result
      handler.setResult( new StreamResult( writer ) );
      handler.startDocument();
   }

   public void endDocument() throws SAXException {
      handler.endDocument();
   }

   public void startElement( String namespaceURI, String localName, String qName, Attributes atts )
   throws SAXException {
      // A null attribute argument is replaced by the empty list.
      handler.startElement( namespaceURI, localName, qName, ( null != atts ) ? atts : NO_ATTRS );
   }

   public void startElement( String namespaceURI, String localName, String qName ) throws SAXException {
      startElement( namespaceURI, localName, qName, NO_ATTRS );
   }

   public void startElement( String qName ) throws SAXException {
      // Without a namespace, the qualified name also serves as local name, with an empty namespace
      // URI.
      startElement( "", qName, qName, NO_ATTRS );
   }

   public void startElement( String qName, Attributes atts ) throws SAXException {
      startElement( "", qName, qName, atts );
   }

   public void endElement( String namespaceURI, String localName, String qName ) throws SAXException {
      handler.endElement( namespaceURI, localName, qName );
   }

   public void endElement( String qName ) throws SAXException {
      endElement( "", qName, qName );
   }

   public void emptyElement( String namespaceURI, String localName, String qName, Attributes atts )
   throws SAXException {
      startElement( namespaceURI, localName, qName, atts );
      endElement( namespaceURI, localName, qName );
   }

   public void emptyElement( String qName, Attributes atts ) throws SAXException {
      emptyElement( "", qName, qName, atts );
   }

   public void textElement( String namespaceURI, String localName, String qName, Attributes atts, String value )
   throws SAXException, NullPointerException {
      // Checked before startElement, so a null value writes nothing rather than leaving an element
      // open.
      if( null == value )
         throw new NullPointerException( "value" );
      startElement( namespaceURI, localName, qName, atts );
      characters( value );
      endElement( namespaceURI, localName, qName );
   }

   public void textElement( String qName, Attributes atts, String value )
   throws SAXException, NullPointerException {
      textElement( "", qName, qName, atts, value );
   }

   public void textElement( String qName, String value ) throws SAXException, NullPointerException {
      textElement( "", qName, qName, NO_ATTRS, value );
   }

   public void characters( char[] ch, int start, int length ) throws SAXException {
      handler.characters( ch, start, length );
   }

   public void characters( String value ) throws SAXException, NullPointerException {
      // A null value throws a NullPointerException from toCharArray.
      characters( value.toCharArray(), 0, value.length() );
   }
}
