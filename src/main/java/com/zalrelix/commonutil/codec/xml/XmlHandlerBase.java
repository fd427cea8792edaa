/*
 * Base SAX handler that tracks the current element path and turns the parser's event stream into
 * three hooks: element start with its attributes, element end, and element end with its trimmed
 * text. startDocument creates the XmlPath, startElement enters a tag, endElement calls a hook and
 * then leaves the tag, and endDocument requires the path to be empty again. Character data is
 * buffered between events and delivered only for an element whose start was the latest element
 * event, that is, one in which no child has ended. Tracing needs both the shared logger's level
 * for "Xml" and the per-instance flag.
 */
package com.zalrelix.commonutil.codec.xml;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.dev.ILogger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class  XmlHandlerBase extends DefaultHandler {
  private static final ILogger logger = com.zalrelix.commonutil.dev.Logging.getLogger();
  private static final boolean traceDebug = false;
  /**
   * The logger levels are read once when the class loads, so later changes to the logger
   * configuration do not reach these flags.
   */
  private static final boolean logInfoEnabled = logger.canLogInfo( "Xml" );
  private static final boolean logWarnEnabled = logger.canLogWarn( "Xml" );

  /**
   * Null whenever no text has been collected since the last takeText.
   */
  private StringBuilder textBuffer = null;
  private XmlPath path = null;
  /**
   * True from a startElement until the next endElement, so after a child closes, its parent's end
   * no longer picks up text.
   */
  private boolean hasStartedElement = false;

  //--------------

  protected final boolean toTraceInfo;
  protected final boolean toTraceWarn;

  public XmlHandlerBase(boolean toTraceInfo, boolean toTraceWarn) {
    this.toTraceWarn = toTraceWarn;
    this.toTraceInfo = toTraceInfo;
  }

  public XmlHandlerBase() {
    this(false, false);
  }

  public XmlHandlerBase(boolean toTraceWarn) {
    this(false, toTraceWarn);
  }

  //--------------

  public final void startDocument() throws SAXException
  {
    // endDocument does not clear the path, so one instance handles a single document; a second
    // startDocument on it throws.
    if( null != path )
      throw new SAXException( "Invalid start path: " + path );
    path = new XmlPath();
    textBuffer = null;
    if( toTraceInfo )
      traceInfo( "-> Doc; path=" + path );
    handleStartDocument();
  }

  public final void endDocument() throws SAXException
  {
    // Needs a path created by startDocument whose size() returns 0 at this point.
    if( null  ==  path  ||  false == (path.size() == 0) )
      throw new SAXException( "Invalid end path: " + path );
    handleEndDocument();
    if( toTraceInfo )
      traceInfo( "<- Doc; path=" + path );
  }

  public final void startElement( String namespaceURI, String localName, String qName, Attributes atts )
  throws SAXException
  {
    final String tag = qName;

    // end on the previous message, to search for text childs only on leaf nodes
    if( this.textBuffer != null )
    {
      // Text collected before a child starts is mixed content and is discarded: in <a>hi<b/></a>
      // the "hi" never reaches a hook and is only reported as a warning.
      final String text = takeText();
      if( toTraceWarn  &&  null != text  &&  text.length() > 0 )
        traceWarn( "Skip data element '" + text + '\'' );
    }

    this.path.enter( tag );
    this.path.resetIterator();

    if( this.toTraceInfo ) {
      // trace start
      final int attrCount = atts.getLength();
      final StringBuilder sb = new StringBuilder( (attrCount+1) * 32 );
      sb.append( "-> Elem '" ).append( tag );
      sb.append( "'; path=" ).append( path );
      sb.append( "; attrs=" ).append( atts.getLength() );
      if( attrCount > 0 ) {
        sb.append( ": " );
        for( int i=0  ;  i<attrCount  ;  i++ ) {
          sb.append( atts.getQName( i ) );
          sb.append( "=\"" ).append( atts.getValue( i ) ).append( '\"' );
          if( i < attrCount-1 )
            sb.append( ',' );
        }
      }
      traceInfo( sb.toString() );
    }

    // The hook sees the path that already includes the new tag.
    handleStartElement( this.path, atts );
    this.hasStartedElement = true;
  }

  public final void characters( char[] ch, int start, int length ) throws SAXException
  {
    if( null == path )
      throw new SAXException( "Invalid state" );
    // Character data while path.size() is 1 or less is dropped rather than buffered.
    if( path.size() <= 1 ) {
      // ignore data elements outside of tree
      if( this.toTraceInfo ) {
        final String dataStr = new String( ch, start, length ).trim();
        if( dataStr.length() > 0 )
          traceWarn( "Unused data element: " + dataStr );
      }
    } else {
      // concat data elements
      if( null == this.textBuffer )
        this.textBuffer = new StringBuilder( 2*length );
      // SAX may split one run of text over several characters calls, so the pieces are appended
      // until the element ends or a child starts.
      this.textBuffer.append( ch, start, length );
    }
  }

  public final void endElement( String namespaceURI, String localName, String qName )
  throws SAXException
  {
    final String tag = qName;
    if( null == path
        ||  false == ( path.size() > 0 ) )
    {
      throw new SAXException( "Invalid state: " + path );
    }

    // elem received
    path.resetIterator();
    // For <a><b> x </b></a>, at </b> the flag is true and "x" goes to handleEndTextElement; at
    // </a> it is false, so handleEndElement is called.
    final String text = ( this.hasStartedElement )
        ? takeText()
        : null
    ;
    if( null != text  &&  text.length() > 0 ) {
      // element with text
      if( this.toTraceInfo )
        traceInfo( "<- Text Elem '" + tag + "' text='" + text + "'; path=" + path );
      // Whitespace-only text trims to empty and is treated as no text.
      handleEndTextElement( path, text );
    } else {
      // element without text
      if( this.toTraceInfo )
        traceInfo( "<- Elem '" + tag + "'; path=" + path );
      handleEndElement( path );
    }
    // The tag is left only after the hook, so hooks still see the closing element in the path.
    path.leave( tag );
    this.hasStartedElement = false;
  }

  public void warning( SAXParseException e ) throws SAXException {
    traceWarn( e );
  }

  public void error( SAXParseException e ) throws SAXException {
    // Recoverable parse errors are rethrown and end the parse, while warnings are only logged.
    throw e;
  }

 //------------

 // --- Help

  /** @return Trimmed text from textBuffer */
  private String takeText() {
    // The buffer is trimmed and dropped in one step, so each text is handed out at most once.
    if( null == this.textBuffer )
      return null;
    String text = textBuffer.toString().trim();
    this.textBuffer = null;
    return text;
  }

  private final int pathDepth() {
    return ( null != this.path )
        ? this.path.size()
        : 0;
  }

  //------------

  protected void handleStartDocument() throws XmlExceptionInterpret {
    // default implementation
  }

  protected void handleEndDocument() throws XmlExceptionInterpret {
    // default implementation
  }

  protected abstract void handleStartElement( IXmlPath path, Attributes attrs )
  throws XmlExceptionInterpret;

  protected abstract void handleEndElement( IXmlPath path )
  throws XmlExceptionInterpret;

  protected abstract void handleEndTextElement( IXmlPath path, String textElem )
  throws XmlExceptionInterpret;


  //------------

  protected void traceInfo( String message )
  {
    // The indent depth follows the current path and is 0 before startDocument.
    final int dep = pathDepth();
    traceInfo( message, dep );
  }

  protected void traceInfo( String message, int dep )
  {
    if( this.logInfoEnabled  &&  this.toTraceInfo )
      logger.traceInfo( "Xml", DbgEx.toStringIndent( dep ) + message );
  }

  protected void traceWarn( String message ) {
    if( this.logWarnEnabled  &&  this.toTraceWarn )
      logger.traceWarn( "Xml", message );
  }

  protected void traceWarn( Exception ex ) {
    if( this.logWarnEnabled  &&  this.toTraceWarn )
      logger.traceWarn( "Xml", ex );
  }
}
