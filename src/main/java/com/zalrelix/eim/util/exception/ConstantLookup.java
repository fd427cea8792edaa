package com.zalrelix.eim.util.exception;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Finds the name of an int constant by its value, e.g. for printing error codes.
 */
public final class ConstantLookup
{
	private ConstantLookup()
	{
	}

	/**
	 * @param owner class holding the constants (public static int fields, inherited ones included)
	 * @param value value of the constant
	 * @param nameRegex regular expression the constant name must match, e.g. "CODE_.*"
	 * @return name of the first matching constant or <code>null</code>
	 */
	public static String findConstantName(Class owner, int value, String nameRegex)
	{
		Field[] fields = owner.getFields();
		for (int i = 0; i < fields.length; i++)
		{
			Field field = fields[i];
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class && field.getName().matches(nameRegex))
			{
				try
				{
					if (field.getInt(null) == value)
					{
						return field.getName();
					}
				}
				catch (IllegalAccessException e)
				{
					// public fields are always readable
				}
			}
		}
		return null;
	}
}
