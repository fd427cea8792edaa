/*
 * Integer error codes matching the native libraries. Each constant is chained to the one before
 * it, counting up from SUCCESS = 0.
 */
package com.zalrelix.media.codec.utils;

/**
 * Enumeration corresponds to the errors from the native libraries (Lib_enum)
 */
public interface NativeEnumError
{
	public static final int					SUCCESS = 0;
	public static final int					UNKNOWN = SUCCESS + 1;

	/**
	 * Each value is derived from the previous one, so inserting or removing a constant here
	 * renumbers every later code.
	 */
	public static final int					OUT_OF_MEMORY = UNKNOWN + 1;
	public static final int					NOT_IMPLEMENT = OUT_OF_MEMORY + 1;
	public static final int					INCORRECT_PARAM = NOT_IMPLEMENT + 1;
	public static final int					UNSUPPORT_COLOR = INCORRECT_PARAM + 1;
	public static final int					CANNOT_OPEN = UNSUPPORT_COLOR + 1;
	public static final int					IO = CANNOT_OPEN + 1;
	public static final int					BAD_CAST = IO + 1;
	public static final int					UNSUPPORT = BAD_CAST + 1;
	public static final int					NOT_FOUND = UNSUPPORT + 1;
	public static final int					ACCESS_DENIED = NOT_FOUND + 1;
	public static final int					INCORRECT_STATE = ACCESS_DENIED + 1;
	public static final int					LIB_INTERNAL = INCORRECT_STATE + 1;
	public static final int					INCORRECT_FILE_TYPE = LIB_INTERNAL + 1;
	// value 15 is not used
	public static final int					INCORRECT_INIT = INCORRECT_FILE_TYPE + 2;
	public static final int					INCORRECT_DELETE = INCORRECT_INIT + 1;
	public static final int					INCORRECT_CALC = INCORRECT_DELETE + 1;
	public static final int					ACCESS_UNSYNCHRONIZE = INCORRECT_CALC + 1;
	public static final int					INEFFECTIVE = ACCESS_UNSYNCHRONIZE + 1;
	public static final int					OUTSIDE_ROI = INEFFECTIVE + 1;
	public static final int					PROFILE = OUTSIDE_ROI + 1;
	public static final int					SYSTEM = PROFILE + 1;
	public static final int					OUT_OF_DISK_SPACE = SYSTEM + 1;
	public static final int					EOF = OUT_OF_DISK_SPACE + 1;

	/***
	 *	Not Valid elements of this enumeration
	 */
	public static final int					END = EOF + 1;
	/**
	 * COUNT equals END, which is 26, an exclusive upper bound on every code. Because 15 is
	 * skipped, only 25 codes are defined below it.
	 */
	public static final int					COUNT = END;
}
