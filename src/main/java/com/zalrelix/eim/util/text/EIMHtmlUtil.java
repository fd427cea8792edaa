package com.zalrelix.eim.util.text;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.commonutil.lang.string.ComparatorToString;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.ByteUtil;

import java.awt.Color;
import java.awt.Font;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;
import javax.swing.text.html.StyleSheet;

public final class EIMHtmlUtil
{
	private static final boolean DEBUG_ENABLED = false;
	
	/** Use namespace-prefix: &nbsp; = 160 */
	public static final String		HTML_SPACE_NBSP = "&nbsp;";

	/** Use namespace-prefix: &#160; = 160 */
	public static final int			HTML_SPACE_160_CODE = 160;
	public static final String		HTML_SPACE_160 = "&#160;";

	/**
	 * The whole input must be a single html element with only whitespace around it. Because both
	 * .* are greedy, group 1 runs from the last <body> tag to the last </body>.
	 */
	private static final String BODY_REGEX = "^\\s*<html[^>]*>.*<body[^>]*>(.*)</body\\s*>\\s*</html\\s*>\\s*$";
	/** Cached RegEx for body-extraction. */
	private static final Pattern BODY_PATTERN = Pattern.compile(BODY_REGEX, Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	private static final int		DEFAULT_LEVEL = 1;

	/**
	 * Shared fallback, used whenever a caller passes a null stylesheet.
	 */
	private static final StyleSheet	DEFAULT_STYLE_SHEET = new StyleSheet();

	/**
	 * Utility constructor.
	 */
	private EIMHtmlUtil()
	{
	}
	
	/**
	 * Writes a closing tag.
	 */
	public static void tagClose(StringBuilder result, String tagName)
	{
		result.append( '<' ).append( '/' ).append( tagName ).append( '>' );
	}

	/**
	 * Writes an opening tag.
	 */
	public static void tagOpen(StringBuilder result, String tagName, String attrList)
	{
		result.append( '<' ).append( tagName );
		if(null != attrList)
		{
			result.append( ' ' ).append( attrList );
		}
		result.append( '>' );
	}

	/**
	 * Writes an opening tag, iff the condition matches.
	 */
	private static void openTagIf(StringBuilder result, Boolean condition, String tagName, String attrList)
	{
		if (condition) tagOpen( result, tagName, attrList );
	}

	/**
	 * Writes an closing tag, iff the condition matches.
	 */
	private static void closeTagIf(StringBuilder result, boolean condition, String tagName)
	{
		if (condition) tagClose( result, tagName );
	}

	/**
	 * Formats the given text with the given attributes: if the attributes yield a CSS style,
	 * the text is wrapped in a span-tag carrying that style. <br>
	 * <br>
	 * Note: The text is entity-enquoted and line-breaks are replaced with &lt;br&gt;.
	 */
	public static String formatCSS(String strText, AttributeSet attrText)
	{
		if(null == strText) throw new NullPointerException( "text" );


		AttributeSet attr;
		StringBuilder result;
		Object attrStyle;


		// A null attrText throws NullPointerException here. Only the STYLE attribute of the
		// converted set is used; other HTML attributes are dropped.
		attr = convertToHtml4(attrText, null);
		attrStyle = attr.getAttribute(HTML.Attribute.STYLE);

		result = new StringBuilder( strText.length() + 100);


		// <span style="...">
		if (null != attrStyle)
		{
			// No span is written when every attribute was dropped or equal to its CSS default.
			openTagIf( result, Boolean.TRUE, HTML.Tag.SPAN.toString(), HTML.Attribute.STYLE + "=\"" + attrStyle.toString() + '"');
		}

		// write content
		result.append( escapeHtmlString( strText ) );

		// </span>
		if (null != attrStyle)
		{
			closeTagIf( result, true, HTML.Tag.SPAN.toString() );
		}

		return result.toString();
	}

	/**
	 * Converts CSS attributes to HTML.
	 * 
	 * Note: Content remains unmodified.
	 */
	public static AttributeSet convertCssToHtml4(AttributeSet attr)
	{
		Object nameAttr;
		Object value;
		String strValue;
		MutableAttributeSet result;
		StringBuilder style;
		String strStyle;
		List<Object> sortedNames;

		// An empty set is returned as the same instance, not as a copy.
		if (attr.getAttributeCount() <= 0) return attr;

		result = new SimpleAttributeSet(  );
		style = new StringBuilder( attr.getAttributeCount() * 20 );

		// copy attributes from local attr to mutable result (but not the styles)
		sortedNames = ByteUtil.sortedNames( attr.getAttributeNames(), new ComparatorToString<Object>( false, false, true ) );
		for (Object name : sortedNames)
		{
			nameAttr = name;
			value = attr.getAttribute( nameAttr );

			// Null values and names that are neither CSS nor HTML attributes, such as
			// StyleConstants keys, are skipped.
			if (null == value ||
				(false == (nameAttr instanceof CSS.Attribute) &&
					false == (nameAttr instanceof HTML.Attribute)))
			{
				EIMLogger.getLogger().traceWarn( EIMLogger.Loc.RTF, "Skip invalid attribute: " + name + '=' + value );
			}
			else
			{
				strValue = value.toString();
				if (strValue.length() <= 0)
				{
					EIMLogger.getLogger().traceWarn( EIMLogger.Loc.RTF, "Skip empty value: " + name + '=' + value );
				}
				else if (nameAttr instanceof CSS.Attribute)
				{
					String valueDef = ((CSS.Attribute) nameAttr).getDefaultValue();
					// CSS values equal to their default are omitted. The rest are joined without
					// separating spaces, e.g. "color: rgb(255,0,0);font-weight: bold;".
					if (null == valueDef || false == valueDef.equalsIgnoreCase( strValue ))
					{
						style.append( nameAttr ).append( ": " );
						style.append( strValue ).append( ";" );
					}
				}
				else
				{
					result.addAttribute( nameAttr, value );
				}
			}
		}

		// set style (once)
		strStyle = style.toString();
		if (strStyle.length() > 0)
		{
			// A single STYLE attribute carries all CSS values, set once after the loop.
			result.addAttribute( HTML.Attribute.STYLE, strStyle );
		}

		return result;
	}

	public static AttributeSet convertToCSS(AttributeSet attr, StyleSheet stylesheet)
	{
		if(null == attr)
		{
			throw new NullPointerException("attr");
		}
		
		if(stylesheet == null)
		{
			stylesheet = DEFAULT_STYLE_SHEET;
		}
		
		SimpleAttributeSet result = new SimpleAttributeSet();
		copyAttributesToCss(attr, stylesheet, result);
		return result;
	}
	
	/**
	 * Converts EditorKit att(ributes) to CSS atts. If neccessary, extracts the
	 * font and color from attr and assigns them to css fields.
	 */
	private static void copyAttributesToCss(AttributeSet attr, StyleSheet stylesheet, MutableAttributeSet css) throws NullPointerException
	{
		Enumeration<?> names;
		Object name;
		Object value;
		Object nameResult;
		String valueResult;

		names = attr.getAttributeNames();

		while (names.hasMoreElements())
		{
			name = names.nextElement();
			value = attr.getAttribute(name);
			if(value == null)
			{
				continue;
			}

			nameResult = name;
			valueResult = null;

			// Only font-size, color, font-family, font-weight, font-style and text-decoration are
			// carried over. Any other CSS attribute, background-color included, leaves valueResult
			// null and is dropped.
			if(name instanceof CSS.Attribute)
			{
				if(name == CSS.Attribute.FONT_SIZE)
				{
					if(value instanceof String)
					{
						// String sizes are kept only in points, e.g. "12pt". Other units are
						// dropped.
						if(((String)value).endsWith("pt") == true)
						{
							valueResult = (String)value;
						}
						else
						{
							EIMLogger.getLogger().traceWarn( EIMLogger.Loc.RTF, DbgEx.toString("Unexpected font size value: ",name,value) );
						}
					}
					else  // font resolved via the stylesheet:
					{
						try
						{
							Font font = stylesheet.getFont(attr);
							// Non-string sizes are resolved through the stylesheet to a point
							// size.
							valueResult = font.getSize() + "pt";
						}
						catch(ClassCastException e)
						{
							EIMLogger.getLogger().traceWarn( EIMLogger.Loc.RTF, e );
						}
					}
				}
				else if(name == CSS.Attribute.COLOR)
				{
					Color color = null;
					if(value instanceof String)
					{
						// String colors are kept only in the rgb(...) form that toStringRGB
						// writes.
						if(((String)value).startsWith("rgb(") == true)
						{
							valueResult = (String)value;
						}
						else
						{
							EIMLogger.getLogger().traceWarn( EIMLogger.Loc.RTF, DbgEx.toString("Unexpected color value: ",name,value) );
						}
					}
					else  // color resolved via the stylesheet:
					{
						try
						{
							color = stylesheet.getForeground(attr);
						}
						catch(ClassCastException e)
						{
							EIMLogger.getLogger().traceWarn( EIMLogger.Loc.RTF, e );
						}
					}

					// skip out default value:
					if(color != null && stylesheet.stringToColor(CSS.Attribute.COLOR.getDefaultValue()).equals(color) == false)
					{
						valueResult = toStringRGB(color);
					}
				}
				else if(CSS.Attribute.FONT_FAMILY == name)
				{
					String strFontFamily = String.valueOf(value);
					// String.valueOf turns a null-like value into literal text, so "null" and
					// "(null)" are filtered here.
					if(strFontFamily.equalsIgnoreCase("null") == false &&
							strFontFamily.equalsIgnoreCase("(null)") == false)
					{
						valueResult = String.valueOf(value);
					}
				}
				else if(CSS.Attribute.FONT_WEIGHT == name)
				{
					String strFontWeight = String.valueOf(value).toLowerCase();
					if("normal".equals(strFontWeight) == true ||
							"bold".equals(strFontWeight) == true)
					{
						valueResult = strFontWeight;
					}
				}
				else if(CSS.Attribute.FONT_STYLE == name)
				{
					String strFontWeight = String.valueOf(value).toLowerCase();
					if("normal".equals(strFontWeight) == true ||
							"italic".equals(strFontWeight) == true)
					{
						valueResult = strFontWeight;
					}
				}
				else if(CSS.Attribute.TEXT_DECORATION == name)
				{
					// convert text decoration
					String strTextDecoration = String.valueOf(value).toLowerCase();
					if("none".equals(strTextDecoration) == true ||
							"underline".equals(strTextDecoration) == true)
					{
						valueResult = strTextDecoration;
					}
				}

				// skip out default value:
				if(valueResult != null &&
						name != CSS.Attribute.FONT_SIZE &&
						name != CSS.Attribute.FONT_FAMILY)
				{
					String  valueDef;
					valueDef = ((CSS.Attribute)name).getDefaultValue();
					// The default is compared with the original value, not with valueResult.
					if (null != valueDef && true == valueDef.equalsIgnoreCase(value.toString()))
					{
						valueResult = null;
					}
				}
			}
			else
			{
				// HTML tag keys are mapped to the equivalent CSS attribute.
				if (HTML.Tag.EM.equals(name) || HTML.Tag.I.equals(name))
				{
					nameResult = CSS.Attribute.FONT_STYLE;
					valueResult = "italic";
				}
				else if (HTML.Tag.STRONG.equals(name) || HTML.Tag.B.equals(name))
				{
					nameResult = CSS.Attribute.FONT_WEIGHT;
					valueResult = "bold";
				}
				else if (HTML.Tag.U.equals(name))
				{
					nameResult = CSS.Attribute.TEXT_DECORATION;
					valueResult = "underline";
				}
				else if (HTML.Attribute.STYLE.equals(name))
				{
					// 2 STYLE-attribute:
					Object styleOld = css.getAttribute( HTML.Attribute.STYLE );
					if (null != styleOld)
					{
						EIMLogger.getLogger().traceWarn( EIMLogger.Loc.RTF, "2 STYLE attributes" + styleOld + '/' + value );
						// concatenate them:
						valueResult = styleOld + " " + value;
					}
					else
					{
						valueResult = value.toString();
					}
				}
				else if (value instanceof AttributeSet)
				{
					// traverse recursively
					copyAttributesToCss((AttributeSet) value, stylesheet, css);
					continue;
				}
				else if(name instanceof HTML.Attribute)
				{
					valueResult = value.toString();
				}
			}

			// Empty values are never added.
			if(valueResult != null && valueResult.length() > 0)
			{
				css.addAttribute(nameResult, valueResult);
			}
			else if(EIMLogger.getLogger().canLogInfo( EIMLogger.Loc.RTF ) && false == StyleConstants.NameAttribute.equals( name ))
			{
				EIMLogger.getLogger().traceInfo( EIMLogger.Loc.RTF, DbgEx.toString("Skip attribute: ",name,value) );
			}
		}
	}

	/**
	 * Converts the given attributes to CSS attributes and then to HTML 4 attributes,
	 * using the given stylesheet (or a default one).
	 */
	public static AttributeSet convertToHtml4(AttributeSet attr, StyleSheet stylesheet)
	{
		return convertCssToHtml4(convertToCSS(attr, stylesheet));
	}

	public static AttributeSet createAttributeCSS(Color foreground,Color background,String fontName,int fontSize,boolean bBold, boolean bItalic, boolean bUnderline)
	{
		return setAttributeCSS(new SimpleAttributeSet(),
				foreground,
				background,
				fontName,
				fontSize,
				bBold,
				bItalic,
				bUnderline);
	}

	public static AttributeSet setAttributeCSS(MutableAttributeSet attr,Color foreground,Color background,String fontName,int fontSize,boolean bBold, boolean bItalic, boolean bUnderline)
	{
		if(null != foreground)
		{
			attr.addAttribute( CSS.Attribute.COLOR, toStringRGB( foreground ) );
		}

		if(null != background)
		{
			attr.addAttribute( CSS.Attribute.BACKGROUND_COLOR, toStringRGB( background ) );
		}

		// Weight, style and decoration are always set, so false flags yield explicit "normal" or
		// "none" values.
		attr.addAttribute(CSS.Attribute.FONT_WEIGHT, bBold ? "bold" : "normal" );
		attr.addAttribute(CSS.Attribute.FONT_STYLE, bItalic ? "italic" : "normal" );
		attr.addAttribute(CSS.Attribute.TEXT_DECORATION, bUnderline ? "underline" : "none" );

		if(null != fontName)
		{
			attr.addAttribute( CSS.Attribute.FONT_FAMILY, fontName );
		}

		// A size of 0 or less leaves the font size unset. Sizes are in points.
		if(0 < fontSize)
		{
			attr.addAttribute( CSS.Attribute.FONT_SIZE, fontSize + "pt" );
		}

		return attr;
	}
	
	public static AttributeSet createAttributeStyled(Color foreground,Color background,String fontName,int fontSize,boolean bBold, boolean bItalic, boolean bUnderline)
	{
		return setAttributeStyled(new SimpleAttributeSet(),
				foreground,
				background,
				fontName,
				fontSize,
				bBold,
				bItalic,
				bUnderline);
	}

	public static AttributeSet setAttributeStyled(MutableAttributeSet attr,Color foreground,Color background,String fontName,int fontSize,boolean bBold, boolean bItalic, boolean bUnderline)
	{
		if(null != foreground)
		{
			StyleConstants.setForeground(attr, foreground);
		}

		if(null != background)
		{
			StyleConstants.setBackground(attr, background);
		}

		StyleConstants.setBold(attr,bBold);

		StyleConstants.setItalic(attr,bItalic);

		StyleConstants.setUnderline(attr,bUnderline);

		if(null != fontName)
		{
			StyleConstants.setFontFamily(attr, fontName);
		}

		if(0 < fontSize)
		{
			StyleConstants.setFontSize(attr, fontSize );
		}

		return attr;
	}

	public static String escapeHtmlString(String strText)
	{
		if (strText == null) return null;

		int i = 0;
		int iLastPos = 0;
		char ch;
		char chars[] = strText.toCharArray();
		int len = chars.length;
		// Reserves 30% extra capacity for entities.
		StringBuilder result = new StringBuilder( (int) ((double) len * 1.3) );

		for (; i < len; i++)
		{
			String strEscaped = null;

			ch = chars[i];

			switch (ch)
			{
				case '<':
					strEscaped = "&lt;";
					break;
				case '>':
					strEscaped = "&gt;";
					break;
				case '&':
					strEscaped = "&amp;";
					break;
				case '"':
					strEscaped = "&quot;";
					break;
				case '\r':
					strEscaped = "<br>";
					break;
				case '\n':
					// A \n right after \r adds nothing, so "\r\n" yields one <br>.
					strEscaped = i > 0 && chars[i - 1] == '\r' ? "" : "<br>";
					break;
			}
			if (null != strEscaped)
			{
				// append pending unescaped content
				if (i > iLastPos)
				{
					result.append( chars, iLastPos, i - iLastPos );
				}
				iLastPos = i + 1;
				// append current encoded character
				result.append( strEscaped );
			}
		}
		// iLastPos stays 0 only when no character was replaced, so the input instance is returned
		// as is.
		if(iLastPos == 0) return strText; // nothing was escaped
		// append pending unescaped content
		if (i > iLastPos)
		{
			result.append( chars, iLastPos, i - iLastPos );
		}

		return result.toString();
	}

	/**
	 * For example, "rgb(255,0,16)" gives "#ff0010". Input that does not start with "rgb(" or fails
	 * to parse is returned unchanged. A null strStyle throws NullPointerException.
	 */
	public static String convertColorRgb2Hex(String strStyle)
	{
		// Konvertieren von rgb(r,g,b) zu #rrggbb:
		if(true == strStyle.startsWith("rgb("))
		{
			try
			{
				Color modifiedColor = parseColor(strStyle);
				return toStringHex(modifiedColor);
			}
			catch(Exception e)
			{
				// keep the original style on parse errors
				EIMLogger.getLogger().traceWarn( EIMLogger.Loc.RTF, e );
			}
		}
		return strStyle;
	}

	public static Color parseColorHex(String strValue) throws Exception
	{
		//-- removes the leading '#' and keeps at most 6 hex digits:
		if (strValue.startsWith( "#" ))
		{
			// Drops the '#' and keeps at most six hex digits, e.g. "#ff00ff80" becomes "ff00ff".
			// Input without '#' is used whole.
			strValue = strValue.substring( 1, Math.min( strValue.length(), 7 ) );
		}

		//-- mark value as hex:
		strValue = "0x" + strValue;

		//-- parses the string value and casts it to a color:
		try
		{
			return Color.decode( strValue );
		}
		catch (NumberFormatException e)
		{
			throw new Exception( e );
		}
	}

	/**
	 * Parses a color from a string of "rgb(r,g,b)", where r is the red component,
	 * g is the green component, and b is the blue component, each of which may
	 * be a floating point percent value (= 50.90%, 99.0% or 10.1%) or a
	 * decimal value (= 255, 0 or 51).
	 */
	public static Color parseColor(String strValue) throws Exception
	{

		// A one-element array acts as a cursor shared by the three component parses below.
		int[] i = new int[1];

		if(false == strValue.startsWith("rgb("))
		{
			throw new Exception("color string should start with rgb(");
		}

		//-- ignores the beginning of the string:
		i[0] = "rgb(".length();

		//-- parses red colors:
		int r = parseColorComponent(strValue, i);

		//-- parses green colors:
		int g = parseColorComponent(strValue, i);

		//-- parses blue colors:
		int b = parseColorComponent(strValue, i);

		return new Color(r, g, b);
	}

	private static int parseColorComponent(String val, int[] i) throws Exception
	{

		char chars[] = val.toCharArray();
		int result;
		int len = chars.length;

		//-- ignores any leading non-numeric characters:
		while (i[0] < len)
		{
			char ch = chars[i[0]];
			// Any run of other characters, such as commas or spaces, separates components.
			if (ch == '-' || Character.isDigit( ch ) || ch == '.')
			{
				break;
			}
			i[0] = i[0] + 1;
		}

		//-- finds the floating point or integer value:
		int iStart = i[0];
		if (iStart < len && chars[i[0]] == '-')
		{
			i[0] = i[0] + 1;
		}
		// Accepts an optional '-', digits, an optional '.', then digits. A lone "-" or "." reaches
		// parseFloat and ends as an Exception.
		while (i[0] < len && Character.isDigit( chars[i[0]] ))
		{
			i[0] = i[0] + 1;
		}
		if (i[0] < len && chars[i[0]] == '.')
		{
			i[0] = i[0] + 1;
		}
		while (i[0] < len && Character.isDigit( chars[i[0]] ))
		{
			i[0] = i[0] + 1;
		}

		//-- parses the value:
		if (iStart != i[0])
		{
			try
			{
				float fValue = Float.parseFloat( val.substring( iStart, i[0] ) );

				//-- checks for percent sign:
				if (i[0] < len && chars[i[0]] == '%')
				{
					i[0] = i[0] + 1;
					// A percentage is scaled to 0..255: "50%" gives 127.5.
					fValue = fValue * 255.0f / 100.0f;
				}

				//-- sets result to value:
				result = Math.min( 255, Math.max( 0, (int) (fValue) ) );
			}
			catch (NumberFormatException e)
			{
				throw new Exception( "Cannot parse color value " + val + ": " + e.toString(), e );
			}
		}
		//-- need a value:
		else
		{
			throw new Exception( "Cannot parse find value " + val );
		}
		return result;
	}

	public static String toStringRGB(Color color)
	{
		if(null == color) throw new NullPointerException( "color" );

		// The output has no spaces, e.g. "rgb(255,0,16)", which matches the startsWith("rgb(")
		// checks in this class.
		StringBuilder colString = new StringBuilder( 4 * 4 );
		colString.append( "rgb(" );
		colString.append( color.getRed() & 0x000000ff ).append( ',' );
		colString.append( color.getGreen() & 0x000000ff ).append( ',' );
		colString.append( color.getBlue() & 0x000000ff ).append( ')' );
		return colString.toString();
	}

	public static String toStringHex(Color color)
	{
		if(null == color) throw new NullPointerException( "color" );

		StringBuilder colString = new StringBuilder( 7 );
		colString.append( '#' );
		appendHexPair( color.getRed(), colString );
		appendHexPair( color.getGreen(), colString );
		appendHexPair( color.getBlue(), colString );
		return colString.toString();
	}

	private static void appendHexPair(int value, StringBuilder sb)
	{
		// write high nibble as lower-case hex
		int iPart = (value >> 4) & 0x0f;
		// 'W' + 10 is 'a', so nibbles 10..15 print as a..f. For example, 171 gives "ab".
		char hi = (char) (iPart < 0x0a ? '0' + iPart : 'W' + iPart);
		sb.append( hi );
		// write low nibble as lower-case hex
		iPart = (value & 0x0f);
		hi = (char) (iPart < 0x0a ? '0' + iPart : 'W' + iPart);
		sb.append( hi );
	}

	/**
	 * Searches for the body-content within any given HTML. If no body can be found the complete input will be returned.
	 * However any head-content like links to stylesheets will be lost this way.
	 *
	 * @param strHtml the HTML-Code to be converted
	 * @return the Body or complete HTML that is been given
	 */
	public static String getBody(String strHtml)
	{
		if (null == strHtml)
		{
			throw new NullPointerException( "strHtml" );
		}
		Matcher bodyFinder;

		bodyFinder = BODY_PATTERN.matcher( strHtml );

		// When the input does not match as a whole, it is returned unchanged.
		if (bodyFinder.matches())
		{
			strHtml = bodyFinder.group( 1 );
		}
		return strHtml;
	}

}
