/*
 * Level-gated tracing keyed by a location string. The canLog methods ask whether a location is
 * enabled for a level. The trace methods emit info, warning or error records, optionally with a
 * captured stack or a throwable. In LoggerEx, the stack flag records the caller's frames without
 * any exception being thrown.
 */
package com.zalrelix.commonutil.dev;

public interface ILogTrace {
    
    public boolean canLog(String location);

    public boolean canLogInfo(String location);
    
    public boolean canLogWarn(String location);
    
    public boolean canLogErr(String location);
    
    public void traceInfo(String location, String message);
    
    public void traceWarn(String location, String message);

    public void traceWarnStack(String location, String message);

    public void traceWarn(String location, String message, boolean stack);
    
    public void traceWarn(String location, String message, Throwable th);
    
    public void traceWarn(String location, Throwable th);
    
    public void traceErr(String location, String message);

    public void traceErrNoStack(String location, String message);

    public void traceErr(String location, String message, boolean stack);
    
    public void traceErr(String location, String message, Throwable th);

    public void traceErr(String location, Throwable th);
}
