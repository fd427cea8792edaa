/*
 * Reads a named setting as a string, boolean, int, long or double, and falls back to the given
 * default.
 */
package com.zalrelix.commonutil.dev;

public interface ILogProp {

	public String getTag(String name, String defaultValue);
	public boolean getTag(String name, boolean defaultValue);
	public int getTag(String name, int defaultValue);
	public long getTag(String name, long defaultValue);
	public double getTag(String name, double defaultValue);
}
