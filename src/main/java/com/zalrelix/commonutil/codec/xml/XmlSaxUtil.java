/*
 * Runs SAX parses with a caller's handler, reads typed attribute values from SAX Attributes, and
 * configures XML output for transformers and IXmlWriter instances. Each parse builds a new
 * SAXParserFactory and parser with external entity resolution switched off where supported, so no
 * parser state is shared between calls. The attribute readers match those in XmlDomUtil: with a
 * default they return it when the attribute is missing, and without one they throw
 * XmlExceptionInterpret. For writing, one SAXTransformerFactory is created lazily under a lock,
 * each writer gets a new TransformerHandler from it, and setPropertiesOut, also used by
 * XmlDomUtil, sets a Transformer's encoding, indentation and declaration.
 */
package com.zalrelix.commonutil.codec.xml;

import com.zalrelix.commonutil.io.stream.StreamUtil;
import com.zalrelix.commonutil.lang.string.StringCodecUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class XmlSaxUtil {

   private XmlSaxUtil()
   {
   }

   
   private static final SAXParser newSaxParser() throws SAXException
   {
      // A new factory is built on every call; unlike the DOM side, nothing here is cached or
      // locked.
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      // no resolving of external entities
      try {
         parserFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
         parserFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
      } catch( ParserConfigurationException featureEx ) {
         // feature not supported by this parser: keep its defaults
      } catch( SAXException featureEx ) {
         // feature not supported by this parser: keep its defaults
      }
      try {
         SAXParser parser = parserFactory.newSAXParser();
         return parser;
      } catch( ParserConfigurationException ex ) {
         // Configuration failures surface as SAXException, the only checked parse error the public
         // methods add.
         throw new SAXException( ex );
      }
   }
   
   private static void parseReader( Reader reader, DefaultHandler handler )
   throws SAXException, IOException {
      SAXParser parser = newSaxParser();
      InputSource input = new InputSource( reader );
      // The parser drives the handler's callbacks, and any exception a callback throws propagates
      // out of parse.
      parser.parse( input, handler );
   }

   public static  void  parse(  String  strIn,  DefaultHandler  handler )
   throws SAXException
   {
      // A null string throws NullPointerException from StringReader, and an IOException is wrapped
      // so the method declares only SAXException.
      StringReader  reader = new StringReader( strIn );
      try {
         parseReader( reader, handler );
      } catch( IOException ex ) {
         throw new SAXException( ex );
      }
   }

   public static  void  parse(  File           fileIn,
                                String         encodingDefault,
                                DefaultHandler handler
   ) throws SAXException ,IOException
   {
      FileInputStream  streamIn = new FileInputStream( fileIn );
      try {
         InputStreamReader  reader;
         // With a null encodingDefault the platform default charset decodes the file. Either way
         // the parser gets characters, so the XML declaration's encoding is not used.
         if( encodingDefault != null )
            reader = new InputStreamReader( streamIn, encodingDefault );
         else
            reader = new InputStreamReader( streamIn );
         parseReader( reader, handler );
      } finally {
         // The file stream is closed in the finally block even when the parse or the handler
         // throws.
         StreamUtil.close( streamIn );
      }
   }

   //=========================
   // Interpret a node

   public static String getStr( Attributes attrsSet, String key, String valueDef )
   {
      if( null == key )
         throw new NullPointerException( "tag" );

      // Attributes.getValue(String) looks up by qualified name, so a prefixed attribute needs its
      // prefix, e.g. "x:id".
      String value = attrsSet.getValue( key );
      if( null == value )
         value = valueDef;
      return value;
   }

   public static int getInt( Attributes attrsSet, String tag, int valueDef )
   {
      int value;
      String valueStr = getStr( attrsSet, tag, null );
      // A missing attribute returns valueDef directly; a present one is parsed by StringCodecUtil
      // with valueDef as its fallback.
      if( null != valueStr )
         value = StringCodecUtil.parseInt( valueStr, valueDef );
      else
         value = valueDef;

      return value;
   }

   public static float getFloat( Attributes attrsSet, String tag, float valueDef )
   {
      float value;
      String valueStr = getStr( attrsSet, tag, null );
      if( null != valueStr )
         value = StringCodecUtil.parseFloat( valueStr, valueDef );
      else
         value = valueDef;

      return value;
   }

   public static double getDouble( Attributes attrsSet, String tag, double valueDef )
   {
      double value;
      String valueStr = getStr( attrsSet, tag, null );
      if( null != valueStr )
         value = StringCodecUtil.parseDouble( valueStr, valueDef );
      else
         value = valueDef;

      return value;
   }

   public static boolean getBool( Attributes attrsSet, String tag, boolean valueDef )
   {
      boolean  value;
      String valueStr = getStr( attrsSet, tag, null );
      if( null != valueStr  ) {
         // Case is ignored: "False" gives false, and any other string gives valueDef.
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

   public static String getStr( Attributes attrsSet, String tag )
   throws XmlExceptionInterpret
   {
      if( null == tag )
         throw new NullPointerException( "tag" );

      // Unlike the defaulting variant, a missing attribute throws XmlExceptionInterpret naming the
      // key.
      String value = attrsSet.getValue( tag );
      if( null == value )
         throw new XmlExceptionInterpret( "No attribute found '" + tag + '\'' );
      return value;
   }

   public static int getInt( Attributes attrsSet, String tag )
   throws XmlExceptionInterpret
   {
      final String valueStr = getStr( attrsSet, tag );
      final int value;
      try {
         // "12" gives 12, while "12.0" or " 12" throw XmlExceptionInterpret with the key and raw
         // value.
         value = Integer.parseInt( valueStr );
      } catch( NumberFormatException nfEx ) {
         throw new XmlExceptionInterpret( "Cannot parse int attribute '"
               + tag + "' from string '" + valueStr + '\'' );
      }

      return value;
   }

   public static float getFloat( Attributes attrsSet, String tag )
   throws XmlExceptionInterpret
   {
      final String valueStr = getStr( attrsSet, tag );
      final float value;
      try {
         value = Float.parseFloat( valueStr );
      } catch( NumberFormatException nfEx ) {
         throw new XmlExceptionInterpret( "Cannot parse float attribute '"
               + tag + "' from string '" + valueStr + '\'' );
      }

      return value;
   }

   public static double getDouble( Attributes attrsSet, String tag )
   throws XmlExceptionInterpret
   {
      final String valueStr = getStr( attrsSet, tag );
      final double value;
      try {
         value = Double.parseDouble( valueStr );
      } catch( NumberFormatException nfEx ) {
         throw new XmlExceptionInterpret( "Cannot parse double attribute '"
               + tag + "' from string '" + valueStr + '\'' );
      }

      return value;
   }

   public static boolean getBool( Attributes attrsSet, String tag )
   throws XmlExceptionInterpret
   {
      final String valueStr = getStr( attrsSet, tag );
      final boolean value;
      if( valueStr.equalsIgnoreCase( "true" ) )
         value = true;
      else if( valueStr.equalsIgnoreCase( "false" ) )
         value = false;
      else
         throw new XmlExceptionInterpret( "Cannot parse bool attribute '"
               + tag + "' from string '" + valueStr + '\'' );

      return value;
   }

   // ---------
   // Writer
   
   private static SAXTransformerFactory saxTransformerFactory = null;
   private static final Object factoryLock = new Object();
   
   private static final TransformerHandler newTransformerHandler() {
      synchronized( factoryLock ) {
         if( null == saxTransformerFactory ) {
            TransformerFactory factory = TransformerFactory.newInstance();
            // A factory that cannot create SAX handlers fails with IllegalStateException; the
            // field stays null, so each later call tries again.
            if( false == factory instanceof SAXTransformerFactory )
               throw new IllegalStateException( "Invalid TransformerFactory class: " + factory.getClass() );
            saxTransformerFactory = (SAXTransformerFactory) factory;
         }

         try {
            // The factory is created once and shared, so each call gets a new handler inside the lock.
            return saxTransformerFactory.newTransformerHandler();
         } catch( TransformerConfigurationException ex ) {
            // A configuration failure is made unchecked, so createWriter declares no checked
            // exception.
            throw new IllegalStateException( ex );
         }
      }
   }

   /**
    * The encoding is set first because the indentation keys are set afterwards. For example,
    * (true, 2) yields UTF-8, indent "yes", both indent-amount keys "2" and omit-xml-declaration
    * "yes".
    */
   static final void setPropertiesOut( Transformer transformer,
         boolean omitDeclaration, int countIndent )
   {
      // charset
      transformer.setOutputProperty( OutputKeys.ENCODING, "UTF-8"  );
      // next set: may depend on charset
      setIndent( transformer, countIndent );
      // omit-xml-declaration
      transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION,
            ( omitDeclaration )
            ? "yes"
            : "no" );
   }

   /**
    * Reads an inner property of 'Transformer'.
    *
    * @return true,  if the property is missing or not exactly 'yes';
    *         false, if the property is 'yes'.
    */
   static boolean getPropertyOutBool( Transformer transformer,
         String key )
   {
      String value = transformer.getOutputProperty( key );
      // Any case of "yes" counts as set, so "YES" returns false while "no" or a missing property
      // returns true.
      return( null == value   ||   false == value.equalsIgnoreCase( "yes" ) );
   }

   /**
    * Reads an inner property of 'Transformer'.
    *
    * @return Property as integer;
    *         defValue, if missing or no integer.
    */
   static int getPropertyOutInt( Transformer transformer,
         String key, final int defValue )
   {
      int value;
      // A missing property returns defValue without parsing.
      String valueStr = transformer.getOutputProperty( key );
      if( null != valueStr )
         value = StringCodecUtil.parseInt( valueStr, defValue );
      else
         value = defValue;
      return value;
   }

   static int getIndent( Transformer transformer  )
   {
      // If INDENT is "yes" and the xalan indent-amount is "4", the result is 4; if INDENT is "no",
      // or the amount is missing, the result is -1. Only the xalan key is read, although setIndent
      // writes two keys.
      int countIndent;
      // indent is on, if the property is 'yes'
      if( false == getPropertyOutBool( transformer,  OutputKeys.INDENT ) )
         countIndent =  getPropertyOutInt( transformer,  "{http://xml.apache.org/xalan}indent-amount", -1 );
      else
         countIndent = -1;
      return countIndent;
   }

   static void setIndent( Transformer transformer, int countIndent )
   {
      // A count of 0 turns indentation on but leaves the amount at the transformer's own default.
      if( countIndent >= 0 ) {
         transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
         if( countIndent > 0 ) {
            String      indentStr = String.valueOf( countIndent );
            // The amount is written under both namespaced keys, so it takes effect whichever of
            // the two property names the transformer recognises.
            transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", indentStr );
            transformer.setOutputProperty( "{http://xml.apache.org/xalan}indent-amount", indentStr );
         } // if indent > 0
      } else {
         // Any negative count turns indentation off.
         transformer.setOutputProperty( OutputKeys.INDENT, "no" );
      }
   }


   public static final IXmlWriter createWriter( Writer out, boolean omitDeclaration, int countIndent ) throws NullPointerException
   {
      // The declaration and indent switches are set on the new writer after it is built, before it
      // is returned.
      IXmlWriter xmlWriter = createWriter( out );
      xmlWriter.setOmitDeclaration( omitDeclaration );
      xmlWriter.setCountIndent( countIndent );
      return xmlWriter;
   }


   public static final IXmlWriter createWriter( Writer out ) throws NullPointerException
   {
      final TransformerHandler transformerHandler = newTransformerHandler();
      // Each writer owns its own TransformerHandler, so writers never share output state.
      return new XmlWriter( transformerHandler, out );
   }

   public static final IXmlWriter createWriterOpt( Writer out ) throws NullPointerException
   {
      // A writer that leaves out the XML declaration and does not indent.
      return createWriter( out, true, -1 );
   }
}
