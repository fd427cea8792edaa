/*
 * Declares a streaming XML writer driven by SAX-style calls: start and end of the document, start
 * and end of elements in several overloads, empty and text elements, and character data. It also
 * has switches for the XML declaration and indentation, and gives access to the underlying Writer.
 * XmlSaxUtil.createWriter returns an implementation built on a TransformerHandler.
 */
package com.zalrelix.commonutil.codec.xml;

import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Alternative to "javax.xml.transform.TransformerHandler".
 */
public interface IXmlWriter {
   public void setOmitDeclaration( boolean b );

   public boolean getOmitDeclaration();

   /** Indent count of spaces (-1: no indent). */
   public void setCountIndent( int countSpace );

   /**
    * Counterpart of setCountIndent, where -1 stands for no indentation.
    */
   public int getCountIndent();

   //------------

   public Writer getWriter();

   public void startDocument() throws SAXException;

   public void endDocument() throws SAXException;


   //------------

   public void startElement( String namespaceURI, String localName , String qName, Attributes atts )
         throws SAXException;


   public void startElement( String namespaceURI, String localName , String qName )
         throws SAXException;

   public void startElement( String qName )
         throws SAXException;


   public void startElement( String qName, Attributes atts )
         throws SAXException;


   public void endElement( String namespaceURI, String localName , String qName )
         throws SAXException;

   public void endElement( String qName )
         throws SAXException;


   /**
    * Writes an element that has no content, in one call instead of a start and end pair.
    */
   public void emptyElement( String namespaceURI, String localName , String qName,
         Attributes atts )
   throws SAXException;

   public void emptyElement( String qName, Attributes atts )
   throws SAXException;


   /**
    * Writes an element whose only content is the given text; the declared NullPointerException
    * goes with a null value.
    */
   public void textElement( String namespaceURI, String localName , String qName,
         Attributes atts, String value )
   throws SAXException, NullPointerException;


   public void textElement( String qName,  Attributes atts, String value )
   throws SAXException, NullPointerException;


   public void textElement( String qName, String value )
   throws SAXException, NullPointerException;

   public void characters( char ch[], int start, int length ) throws SAXException;


   public void characters( String value )
   throws SAXException, NullPointerException;


}
