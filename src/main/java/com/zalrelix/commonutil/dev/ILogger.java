/*
 * Joins location-based tracing and typed setting lookup in one type, implemented by LoggerEx.
 */
package com.zalrelix.commonutil.dev;

public interface ILogger extends ILogTrace, ILogProp {

}
