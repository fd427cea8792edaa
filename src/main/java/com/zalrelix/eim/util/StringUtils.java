package com.zalrelix.eim.util;

import com.zalrelix.eim.dev.EIMLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * Utility class to work with Java core strings.
 * 
 */
public final class StringUtils {
	private static final Pattern EMAIL_PATTERN=Pattern.compile("\\S+@\\S+\\.\\S+");
	
	/**
	 * Check if the string is email by format xxx@xxx.xxx.
	 * <br>
	 * @param str input string
	 * @return true if the string is email
	 */
	public static boolean isEmail(String str) {
		if(str==null)
			throw new NullPointerException("str");
		return EMAIL_PATTERN.matcher(str).matches();
	}
	
	/**
	 * Replace chars in string.
	 * <br>
	 * @param str input string
	 * @param replaced replaced chars set
	 * @param replacer replacer char
	 * @return result string
	 */
	public static String replaceChars(String str,char[] replaced,char replacer) {
		// The builder is created on the first match only. Input without any replaced char is
		// returned as the same instance.
		StringBuilder bld=null;
		for(int i=0;i<str.length();i++)
			for(char c : replaced)
				if(str.charAt(i)==c) {
					if(null==bld)
						bld=new StringBuilder(str);
					bld.setCharAt(i,replacer);
				}
		if(null!=bld)
			return bld.toString();
		return str;
	}
	
	/**
	 * Add escaping char (by default "\") before escaped string chars.
	 * <br>
	 * @param string input string
	 * @param escapeChars set of escape chars
	 * @param escapeChar escaping char
	 * @return escaped string
	 */
	public final static String escapeChars(String string,String escapeChars,int escapeChar) {
		int len=string.length();
		// Empty input is returned unchanged.
		if(len<=0)
			return string;
		// codePoints first holds the count, used for a capacity 20% above it. In the loop it holds
		// the current code point. The increment steps by that point's char count, so a surrogate
		// pair is read as one.
		int codePoints=string.codePointCount(0,len);
		//dymanically count number of escaping chars
		StringBuilder builder=new StringBuilder((int)(codePoints*1.2));
		for(int i=0;i<len;i+=Character.charCount(codePoints)) {
			codePoints=string.codePointAt(i);
			if(escapeChars.indexOf(codePoints)>=0)
				builder.appendCodePoint(escapeChar);
			builder.appendCodePoint(codePoints);
		}
		return builder.toString();
	}
	
	/**
	 * Add escaping char (by default "\") before non alphanumeric chars
	 * @param string
	 * @return escaped string
	 */
	public final static String escapeRegex(String string) {
		// Only the listed characters get a backslash, so "a.b" becomes "a\.b".
		return escapeChars(string,"\\*+?|()^$.{}[]",'\\');
	}
	
	/**
	 * Check if the string ends with the suffix.
	 * <br>
	 * @param str input string
	 * @param suffix checked suffix
	 * @param ignoreCase equal case insensitive if true
	 * @return true if input string ends with the suffix
	 */
	public static boolean endsWith(String str,String suffix,boolean ignoreCase) {
		int trgLen=suffix.length();
		// A suffix longer than str gives a negative offset, which regionMatches reports as false.
		// An empty suffix always matches.
		return str.regionMatches(ignoreCase,str.length()-trgLen,suffix,0,trgLen);
	}
	
	/**
	 * URL encode string into UTF-8.
	 * <br>
	 * @param str string to encode
	 * @return encoded string
	 * @throws IllegalStateException if unsupported encoding
	 */
	public final static String urlEncode(String str) {
		try {
			// Every Java platform must support UTF-8, so the catch is not expected to run.
			return URLEncoder.encode(str,"UTF-8");
		}
		catch(UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * URL decode string.
	 * <br>
	 * @param str string to decode
	 * @return decoded string
	 * @throws IllegalStateException if unsupported encoding
	 */
	public final static String urlDecode(String str) {
		try {
			return URLDecoder.decode(str,"UTF-8");
		}
		catch(UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Parse int from string or default int if cant parse.
	 * <br>
	 * @param source
	 * @param defaultInt
	 * @return parsed or default int
	 */
	public final static int parseIntOr(String source,int defaultInt) {
		int i=defaultInt;
		// A null source returns the default without logging. Unparsable text logs a warning and
		// returns the default.
		if(null!=source)
			try {
				i=Integer.parseInt(source);
			}
			catch(NumberFormatException ex) {
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,ex);
			}
		return i;
	}
	
	/**
	 * Parse long from string or default long if cant parse.
	 * <br>
	 * @param source
	 * @param defaultInt
	 * @return parsed or default long
	 */
	public final static long parseLongOr(String source,long defaultInt) {
		// Same rules as parseIntOr, applied to long.
		long i=defaultInt;
		if(null!=source)
			try {
				i=Long.parseLong(source);
			}
			catch(NumberFormatException ex) {
				EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL,ex);
			}
		return i;
	}
	
	/**
	 * Parse boolean from string or default boolean if cant parse.
	 * <br>
	 * @param source
	 * @param defaultBool
	 * @return parsed or default boolean
	 */
	public final static boolean parseBooleanOr(String source,boolean defaultBool) {
		// Only "true" or "false", in any case, are recognized. Anything else, such as "yes", gives
		// the default.
		if(null!=source)
			if(source.equalsIgnoreCase("false"))
				return false;
			else if(source.equalsIgnoreCase("true"))
				return true;
		return defaultBool;
	}
	
	private final static byte[] toBytes(String string,String encoding) {
		if(null==string)
			throw new NullPointerException("string");
		// The names passed in are standard charsets that every Java platform supports.
		try {
			return string.getBytes(encoding);
		}
		catch(UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Convert string to UTF-8 encoded bytes.
	 * 
	 * @param string
	 * @return UTF-8 encoded bytes from string
	 * @throws NullPointerException if string not given
	 */
	public final static byte[] toUtf8Bytes(String string) throws NullPointerException {
		return toBytes(string,"UTF-8");
	}
	
	/**
	 * Convert string to ISO-8859-1 encoded bytes.
	 * 
	 * @param string
	 * @return ISO-8859-1 encoded bytes from string
	 * @throws NullPointerException if string not given
	 */
	public final static byte[] toLatin1Bytes(String string) throws NullPointerException {
		return toBytes(string,"ISO-8859-1");
	}
	
	/**
	 * Convert string to US-ASCII encoded bytes.
	 * 
	 * @param string
	 * @return US-ASCII encoded bytes from string
	 * @throws NullPointerException if string not given
	 */
	public final static byte[] toAsciiBytes(String string) throws NullPointerException {
		return toBytes(string,"US-ASCII");
	}
	
	/*
	 * creates string from named charset bytes
	 */
	private final static String newString(byte[] strdata,String charsetName) throws IllegalStateException {
		if(null==strdata)
			throw new NullPointerException("string data");
		try {
			return new String(strdata,charsetName);
		}
		catch(UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * Creates new string from US-ASCII encoded bytes.
	 * @param stringWithUtfEncoding
	 * @return string from US-ASCII encoded bytes
	 */
	public final static String asciiString(byte[] stringWithUtfEncoding) throws NullPointerException{
		return newString(stringWithUtfEncoding,"US-ASCII");
	}
	
	/**
	 * Creates new string from UTF-8 encoded bytes.
	 * @param stringWithUtfEncoding
	 * @return string from UTF-8 encoded bytes
	 */
	public final static String utf8String(byte[] stringWithUtfEncoding) throws NullPointerException{
		return newString(stringWithUtfEncoding,"UTF-8");
	}
	
	/**
	 * Convert byte array to upper case hex representation.
	 * @param bytes bytes to convert
	 * @return hexadeciaml string representation of bytes
	 * @throws NullPointerException if bytes array is null
	 */
	public static String toHexUpper(byte[] bytes) throws NullPointerException {
		return toHex(bytes,true);
	}
	
	/**
	 * Convert byte array to hex representation.
	 * @param bytes bytes to convert
	 * @param uppercase if true, result will be in upper case
	 * @return hexadecimal string representation of bytes
	 * @throws NullPointerException if bytes array is null
	 */
	public static String toHex(byte[] bytes,boolean uppercase) throws NullPointerException {
		StringBuilder bld=new StringBuilder(bytes.length*2);
		// Formatter prints a negative byte as its unsigned value, so (byte)0xAB gives "ab". Each
		// byte always takes two digits.
		String format=uppercase?"%1$02X":"%1$02x";
		for(byte b : bytes)
			bld.append(String.format(format,b));
		return bld.toString();
	}
	
	/**
	 * Percent encodes string
	 * @param input string
	 * @return URLEncoded string
	 */
	public static String percentEncode(String input) {
		char[] chars=input.toCharArray();
		StringBuilder builder=new StringBuilder(chars.length);
		// Digits, ASCII letters and * @ - _ + . / pass through. Every other char becomes its UTF-8
		// bytes, each as % plus two uppercase hex digits, so '$' gives %24 and a space gives %20.
		for(byte b : toUtf8Bytes(input)) {
			char c=(char)(b&0xFF);
			if(c>='0'&&c<='9')
				builder.append(c);
			else if(c>='a'&&c<='z')
				builder.append(c);
			else if(c>='A'&&c<='Z')
				builder.append(c);
			else if(c=='*'||c=='@'||c=='-'||c=='_'||c=='+'||c=='.'||c=='/')
				builder.append(c);
			else
				builder.append('%').append(String.format("%02X",(int)c));
		}
		return builder.toString();
	}
	
	/**
	 * Reverses percentEncode, which leaves '+' as it is (so '+' is no space here).
	 */
	public static String urlDecodeAscii(String input) {
		try {
			return URLDecoder.decode(input.replace("+","%2B"),"ASCII");
		}
		catch(UnsupportedEncodingException e) {
			throw new IllegalStateException();
		}
	}
	
	/**
	 * Prints the input, its percent-encoded form and the decoded result for comparison.
	 */
	public static void main(String[] args) {
		String input="jdoe@mail.example$Mother's birthplace?",
			encoded=percentEncode(input),
			decoded=urlDecodeAscii(encoded);
		System.out.println(input);
		System.out.println(encoded);
		System.out.println(decoded);
	}
}
