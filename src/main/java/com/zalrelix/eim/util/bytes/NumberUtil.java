/*
 * Converts between strings and numbers. It offers digit-only and single-dot checks, parse helpers
 * that return a default instead of throwing NumberFormatException, and lowercase hex output. Every
 * primitive toHex overload fills a ByteBuffer and passes it to the ByteBuffer overload. Random
 * values come from one Random that randomInt creates lazily and later calls share.
 */
package com.zalrelix.eim.util.bytes;

import java.nio.ByteBuffer;
import java.util.Random;

public class NumberUtil 
{
	private static Random random = null;
	
	public static boolean isInteger(String input)
	{  
		if(input == null || input.length() == 0)
		{
			return false;
		}
	   
	   // No sign or dot is accepted, so "-1" and "1.5" give false.
	   for(int i = 0; i < input.length(); i++)
	   {
		   if(!Character.isDigit(input.charAt(i)))
		   {
			   return false;
		   }
	   }
	   
	   return true;
	}
	
	public static boolean isDecimal(String input)
	{
		if(input == null || input.length() == 0)
		{
			return false;
		}
		   
		boolean bFoundDot = false;
		for(int i = 0; i < input.length(); i++)
		{
			char ch = input.charAt(i);
		   
			if(!Character.isDigit(ch))
			{
				// A second dot or any other non-digit fails. A lone "." or "5." passes, since no
				// digits are required on either side of the dot.
				if (bFoundDot || ch != '.')
				{
					return false;
				}
				
				bFoundDot = true;
			}
		}
		   
		return true;
	}
	
	public static byte parseByteOrDefault(String str, byte defaultValue)
	{
		try
		{
			return Byte.parseByte(str);
		}
		catch( NumberFormatException e) 
		{
			return defaultValue;
		}
	}
	
	/**
	 * A zero result can't be told apart from unparsable or out-of-range input such as "200".
	 */
	public static byte parseByte(String str)
	{
		return parseByteOrDefault(str, (byte)0);
	}
	
	public static short parseShortOrDefault(String str, short defaultValue)
	{
		try
		{
			return Short.parseShort(str);
		}
		catch(NumberFormatException e) 
		{
			return defaultValue;
		}
	}
	
	public static short parseShort(String str)
	{
		return parseShortOrDefault(str, (short) 0);
	}
	
	public static int parseIntOrDefault(String str, int defaultValue) 
	{
		try
		{
			return Integer.parseInt(str);
		}
		catch(NumberFormatException e)
		{
			return defaultValue;
		}
	}
	
	public static int parseInt(String str)
	{	
		return parseIntOrDefault(str, 0);
	}
	
	public static long parseLongOrDefault(String str, long defaultValue)
	{
		try 
		{		
			return Long.parseLong(str);
		}
		catch(NumberFormatException e) 
		{
			return defaultValue;
		}
	}

	public static long parseLong(String str)
	{	
		return parseLongOrDefault(str, 0);
	}
	
	public static float parseFloatOrDefault(String str, float defaultValue)
	{
		try 
		{		
			return Float.parseFloat(str);
		}
		catch(NumberFormatException e) 
		{
			return defaultValue;
		}
	}

	public static float parseFloat(String str)
	{	
		return parseFloatOrDefault(str, 0.0f);
	}
		
	public static String toHex(ByteBuffer buf)
	{
		StringBuffer	sb;
		String			s;

		sb = new StringBuffer(buf.remaining()*2);

		while (buf.hasRemaining()) 
		{
			// Masking with 0xff turns negative bytes positive, and the zero pad keeps two digits
			// per byte: -1 gives "ff" and 10 gives "0a". Reading advances the buffer to its limit.
			s = Integer.toHexString(buf.get() & 0xff);
			if(s.length() == 1)
			{
				sb.append("0");
			}
			sb.append(s);
		}

		return sb.toString();
	}

	/**
	 * Converts the long value to a 16-character hexadecimal number.
	 */
	public static String toHex(long value)
	{
		ByteBuffer buf;

		buf = ByteBuffer.allocate(Long.SIZE/8);
		// The absolute put leaves position 0, so all 8 bytes are read, most significant first in
		// the default big-endian order.
		buf.putLong(0, value);

		return toHex(buf);
	}

	/**
	 * Converts the int value to an 8-character hexadecimal number.
	 */
	public static String toHex(int value)
	{
		ByteBuffer buf;

		buf = ByteBuffer.allocate(Integer.SIZE/8);
		buf.putInt(0, value);

		return toHex(buf);
	}

	/**
	 * Converts the short value to a 4-character hexadecimal number.
	 */
	public static String toHex(short value)
	{
		ByteBuffer buf;

		buf = ByteBuffer.allocate(Short.SIZE/8);
		buf.putShort(0, value);

		return toHex(buf);
	}

	/**
	 * Converts the byte value to a 2-character hexadecimal number.
	 */
	public static String toHex(byte value)
	{
		ByteBuffer buf;

		buf = ByteBuffer.allocate(1);
		buf.put(0, value);

		return toHex(buf);
	}
	
	public static int randomInt(int range)
	{
		if(random == null)
		{
			random = new Random(System.currentTimeMillis());
		}
		
		// nextInt throws IllegalArgumentException unless range is positive.
		return random.nextInt(range);
	}
	
	public static int randomPositiveInt()
	{
		// nextInt yields 0 to 1073741817, so results run from 5 to 1073741822.
		return randomInt(1073741818) + 5;
	}
}
