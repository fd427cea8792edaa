package com.zalrelix.commonutil.codec.xml;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Error handler of XmlDomUtil: warnings are logged, errors abort the parse.
 */
final class XmlErrorHandler implements ErrorHandler {

   public void warning( SAXParseException ex ) {
      com.zalrelix.commonutil.dev.Logging.getLogger().traceWarn( "Xml", ex );
   }

   public void error( SAXParseException ex ) throws SAXException {
      throw ex;
   }

   public void fatalError( SAXParseException ex ) throws SAXException {
      throw ex;
   }
}
