package com.zalrelix.commonutil.codec.json;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.dev.ILogger;
import com.zalrelix.commonutil.dev.Logging;

/** Base class JSON parser-based interpreters implement, the default start/end JSON notifications do nothing.
 * Note the distinction between entries (key - value[type]) and items (values of arrays).
 */
public abstract class JsonHandlerBase 
{
	private static final ILogger	LOGGER = Logging.getLogger();
	/**
	 * Logger levels are read once at class load; a line is logged only when both these and the
	 * instance flags allow it.
	 */
	private static final boolean	INFO_ENABLED = LOGGER.canLogInfo( "Json" );
	private static final boolean	WARN_ENABLED = LOGGER.canLogWarn( "Json" );
    
    /**
     * These flags alone decide whether the trace text in the package methods is built, even when
     * the logger level would then drop it.
     */
    protected final boolean			toTraceInfo;
    protected final boolean			toTraceWarn;
    
    /**
     * One tracker per handler; the same object is passed to every callback and moved on after each
     * one, so copy what a callback needs rather than keeping the reference.
     */
    private final JsonPathTracker	pathTracker = new JsonPathTracker( );
    
    

    /** Constructor to specify trace class
     * @param atoTraceInfo the informational trace settting
     * @param atoTraceWarn the warning trace setting
     */
    public JsonHandlerBase( final boolean atoTraceInfo, final boolean atoTraceWarn )
    {
        toTraceInfo = atoTraceInfo;
        toTraceWarn = atoTraceWarn;
    }

    /** Constructor with informational and warning tracing disabled
     */
    public JsonHandlerBase( )
    {
        this( false, false);
    }

    /** Invoked prior to full JSON content being parsed.
     * @throws JsonExceptionInterpret
     */
    protected void startJson( ) throws JsonExceptionInterpret
    {
    }
    
    /** Invoked after full JSON content is parsed.
     * @throws JsonExceptionInterpret
     */
    protected void endJson( ) throws JsonExceptionInterpret
    {
    }
    
   /** Invoked at the start of a JSON object (map)
    * @param context information about where we are (for instance, treeJWalker UI element updates and error reporting)
     * @throws JsonExceptionInterpret
     */
    protected abstract void startObject( IJsonPath context )
    	throws JsonExceptionInterpret;
     
   /** Invoked at the end of a JSON object (map)
    * @param context information about where we are (for instance, treeJWalker UI element updates and error reporting)
     * @throws JsonExceptionInterpret
     */
    protected abstract void endObject( IJsonPath context ) 
    	throws JsonExceptionInterpret;
     
   /** Invoked at the start of a JSON array (list)
    * @param context information about where we are (for instance, treeJWalker UI element updates and error reporting)
     * @throws JsonExceptionInterpret
     */
    protected abstract void startArray( IJsonPath context ) 
    	throws JsonExceptionInterpret;
     
   /** Invoked at the end of a JSON array (list)
    * @param context information about where we are (for instance, treeJWalker UI element updates and error reporting)
     * @throws JsonExceptionInterpret
     */
    protected abstract void endArray( IJsonPath context )
    	throws JsonExceptionInterpret;
     
   /** Invoked at a JSON numeric primitive.
    * @param context information about where we are (for instance, treeJWalker UI element updates and error reporting)
   * @param value the value of primitive
     * @throws JsonExceptionInterpret
     */
    protected abstract void primitive( IJsonPath context, final Number value ) 
    throws JsonExceptionInterpret;
     
   /** Invoked at a JSON string primitive.
    * @param context information about where we are (for instance, treeJWalker UI element updates and error reporting)
   * @param value the value of primitive
     * @throws JsonExceptionInterpret
     */
    protected abstract void primitive( IJsonPath context, final String value ) 
    throws JsonExceptionInterpret;
     
   /** Invoked at a JSON boolean primitive.
    * @param context information about where we are (for instance, treeJWalker UI element updates and error reporting)
   * @param value the value of primitive
     * @throws JsonExceptionInterpret
     */
    protected abstract void primitive( IJsonPath context, final Boolean value ) 
    throws JsonExceptionInterpret;
     
   /** Invoked at a JSON null primitive.
    * @param path information about where we are (for instance, treeJWalker UI element updates and error reporting)
     * @throws JsonExceptionInterpret
     */
    protected abstract void primitive( IJsonPath path ) 
    throws JsonExceptionInterpret;
    
    /**
     * Indents the text by the current nesting depth of the tracker.
     */
    protected void traceInfo( String atext )
    {
    	traceInfo( atext, depth() );
    }
    
    protected void traceInfo( String atext, int depth )
    {
        if( INFO_ENABLED )
        	if( toTraceInfo )
        		LOGGER.traceInfo( "Json", DbgEx.toStringIndent( depth )+atext );
    }

    protected void traceWarn( Exception ae )
    {
        if( WARN_ENABLED )
            if( toTraceWarn )
                LOGGER.traceWarn( "Json", ae );
    }
    
    protected void traceWarn( String atext )
    {
        if( WARN_ENABLED )
            if( toTraceWarn )
                LOGGER.traceWarn( "Json", atext );
    }
    
    /**
     * Package-private and final, so subclasses override only the hooks and never the tracker
     * bookkeeping around them.
     */
    final void startJSONInt()
        throws JsonExceptionInterpret
    {
        if( toTraceInfo )
            traceInfo("startJSON=" + pathTracker );
        startJson( );
    }
    
    final void endJSONInt( )
        throws JsonExceptionInterpret
    {
        if( toTraceInfo )
            traceInfo("endJSON=" + pathTracker );
        endJson( );
    }
    
    /**
     * Records the key before its value is dispatched; entries produce no callback of their own.
     * Like the other package methods it always returns true.
     */
    final boolean startObjectEntry( String anentryname )
    throws JsonExceptionParse, JsonExceptionInterpret
    {
    	pathTracker.enterEntry( anentryname );
        if( toTraceInfo )
            traceInfo("startObjectEntry=" + pathTracker );
        return true;
    }
    
    final boolean endObjectEntry()
        throws JsonExceptionInterpret
    {
		pathTracker.exitEntry();
        if( toTraceInfo )
            traceInfo("endObjectEntry=" + pathTracker );
        return true;
    }
    
    /**
     * Enter and refresh come before the callback, so startObject already sees the new nesting
     * level.
     */
    final boolean startObjectInt()
        throws JsonExceptionInterpret
    {
		pathTracker.enterObject();
		pathTracker.refresh();
        if( toTraceInfo )
            traceInfo("startObject=" + pathTracker );
        startObject( pathTracker );
        return true;
    }

    /**
     * Refresh and callback come before exit, so endObject still sees the object's own path;
     * exiting first would report the parent's.
     */
    final boolean endObjectInt( )
        throws JsonExceptionInterpret
    {
        pathTracker.refresh();
        if( toTraceInfo )
            traceInfo("endObject=" + pathTracker );
        endObject( pathTracker );
		pathTracker.exitObject();
        return true;
    }

    /**
     * Same order as for objects: the tracker enters the array before startArray is called.
     */
    final boolean startArrayInt( )
        throws JsonExceptionInterpret
    {
		pathTracker.enterArray();
		pathTracker.refresh();
        if( toTraceInfo )
            traceInfo("startArray=" + pathTracker );
        startArray( pathTracker );
        return true;
    }

    /**
     * endArray runs while the array is still on the path; exitArray pops it afterwards.
     */
    final boolean endArrayInt( )
        throws JsonExceptionInterpret
    {
        pathTracker.refresh();
        if( toTraceInfo )
            traceInfo("endArrayInt=" + pathTracker );
        endArray( pathTracker );
		pathTracker.exitArray();
        return true;
    }

    /**
     * Leaves get the same enter, callback, exit bracket as containers, so the path names the
     * value's key or index during the callback.
     */
    final boolean primitiveInt( Object avalue )
    throws JsonExceptionInterpret
    {
		pathTracker.enterPrimitive();
		pathTracker.refresh();
        if( toTraceInfo )
            traceInfo("primitiveInt=" + pathTracker + " [ " + avalue + " ]" );
        // Dispatch is by runtime type, and null goes to primitive(path). A value of any other type
        // reaches no callback, but the tracker is still entered and exited.
        if( avalue instanceof Number )
            primitive( pathTracker, ( Number )avalue );
        else if( avalue instanceof String )
            primitive( pathTracker, ( String )avalue );
        else if( avalue instanceof Boolean )
            primitive( pathTracker, ( Boolean )avalue );
        else if( avalue == null )
            primitive( pathTracker );
		pathTracker.refresh();
		pathTracker.exitPrimitive();
        return true;
    }

    private final int depth( )
    {
        return ( null != pathTracker )? pathTracker.depth() : 0;
    }
}
