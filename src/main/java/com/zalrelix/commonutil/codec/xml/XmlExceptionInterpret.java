/*
 * SAXException subtype thrown by the attribute readers and the handler hooks when a required value
 * is missing or cannot be interpreted.
 */
package com.zalrelix.commonutil.codec.xml;

import org.xml.sax.SAXException;

public class XmlExceptionInterpret extends SAXException {
   public XmlExceptionInterpret( String message ) {
      super( message );
   }
   
   public XmlExceptionInterpret( Exception ex) {
      super( ex );
   }

   public XmlExceptionInterpret( String message, Exception ex ) {
      super( message, ex );
   }

}
