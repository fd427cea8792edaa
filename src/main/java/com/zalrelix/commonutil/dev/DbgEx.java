package com.zalrelix.commonutil.dev;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;

/**
 * Static builders of debug strings: object identities, collections, maps, arrays, hex dumps and
 * Swing text element trees. A depth above 0 also lists the items of nested maps, collections and
 * arrays.
 */
public final class DbgEx {
    private static final String INDENT = "  ";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** Final class for instance avoidance */
    private DbgEx() { }

    /** "ShortClassName@hash" for the object, "null" for null. */
    public static String toString(Object o) {
        if (null == o) {
            return "null";
        }
        return toStringShortest(o.getClass()) + '@' + Integer.toHexString(System.identityHashCode(o));
    }

    /**
     * The identity, as toString(Object): the object's own text is left out at any depth, since
     * a toString() may start with this call.
     */
    public static String toString(Object o, int depth) {
        return toString(o);
    }

    /** The title alone (no value follows). */
    public static String toString(String title) {
        return (null == title) ? "" : title;
    }

    /** Title, then a map, collection, array, enumeration or object listed with its size. */
    public static String toString(String title, Object value, int depth) {
        final StringBuilder sb = new StringBuilder();
        if (null != title) {
            sb.append(title);
        }
        if (null == value) {
            return sb.append("null").toString();
        }
        if (value instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) value;
            sb.append('[').append(map.size()).append(']');
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append('\n').append(toStringIndent(depth + 1)).append(e.getKey()).append('=')
                  .append(itemToString(e.getValue(), depth));
            }
        } else if (value instanceof Collection) {
            final Collection<?> c = (Collection<?>) value;
            sb.append('[').append(c.size()).append(']');
            for (Object item : c) {
                sb.append('\n').append(toStringIndent(depth + 1)).append(itemToString(item, depth));
            }
        } else if (value.getClass().isArray()) {
            final int n = Array.getLength(value);
            sb.append('[').append(n).append(']');
            for (int i = 0; i < n; i++) {
                sb.append('\n').append(toStringIndent(depth + 1)).append(itemToString(Array.get(value, i), depth));
            }
        } else if (value instanceof AttributeSet) {
            final AttributeSet set = (AttributeSet) value;
            sb.append('[').append(set.getAttributeCount()).append(']');
            for (Enumeration<?> en = set.getAttributeNames(); en.hasMoreElements();) {
                final Object key = en.nextElement();
                sb.append(' ').append(key).append('=').append(set.getAttribute(key));
            }
        } else {
            sb.append(value);
        }
        return sb.toString();
    }

    /** "title key=value". */
    public static String toString(String title, Object key, Object value) {
        return toString(title) + key + '=' + value;
    }

    /** Hex dump of the whole array, with the printable characters when ascii is set. */
    public static String toString(byte[] data, boolean ascii) {
        return toString(null, data, ascii);
    }

    public static String toString(String title, byte[] data, boolean ascii) {
        return toString(title, data, 0, (null == data) ? 0 : data.length, 0, ascii);
    }

    /** Hex dump of length bytes from offset (clipped to the array), 16 a line, indented. */
    public static String toString(String title, byte[] data, int offset, int length, int indent, boolean ascii) {
        final StringBuilder sb = new StringBuilder(toString(title));
        if (null == data) {
            return sb.append("null").toString();
        }
        final int start = Math.max(0, Math.min(offset, data.length));
        final int end = Math.max(start, Math.min(data.length, start + Math.max(0, length)));
        sb.append('[').append(data.length).append(']');
        for (int line = start; line < end; line += 16) {
            sb.append('\n').append(toStringIndent(indent)).append(toStringHex(line - start, 4)).append(": ");
            final int lineEnd = Math.min(end, line + 16);
            for (int i = line; i < line + 16; i++) {
                if (i < lineEnd) {
                    sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]).append(' ');
                } else {
                    sb.append("   ");
                }
            }
            if (ascii) {
                sb.append(' ');
                for (int i = line; i < lineEnd; i++) {
                    final char c = (char) (data[i] & 0xFF);
                    sb.append((c >= 0x20 && c < 0x7F) ? c : '.');
                }
            }
        }
        return sb.toString();
    }

    /** The element tree of a Swing text document, with attributes when asked. */
    public static String toString(String title, Document doc, boolean attributes, int depth) {
        final StringBuilder sb = new StringBuilder(toString(title));
        if (null == doc) {
            return sb.append("null").toString();
        }
        for (Element root : doc.getRootElements()) {
            appendElement(sb, root, attributes, depth);
        }
        return sb.toString();
    }

    private static void appendElement(StringBuilder sb, Element e, boolean attributes, int depth) {
        sb.append('\n').append(toStringIndent(depth)).append('<').append(e.getName()).append(' ')
          .append(e.getStartOffset()).append('-').append(e.getEndOffset()).append('>');
        if (attributes) {
            sb.append(toString(" ", e.getAttributes(), 0));
        }
        if (e.isLeaf()) {
            try {
                sb.append(" \"").append(e.getDocument().getText(e.getStartOffset(),
                        e.getEndOffset() - e.getStartOffset())).append('"');
            } catch (Exception ex) {
                sb.append(" ?");
            }
        }
        for (int i = 0; i < e.getElementCount(); i++) {
            appendElement(sb, e.getElement(i), attributes, depth + 1);
        }
    }

    /** The value in hex, zero-padded to at least the given digits: toStringHex(10, 4) = "0x000A". */
    public static String toStringHex(int value, int digits) {
        final String hex = Integer.toHexString(value).toUpperCase();
        final StringBuilder sb = new StringBuilder("0x");
        for (int i = hex.length(); i < digits; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }

    /** Two spaces for each level of depth. */
    public static String toStringIndent(int depth) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < depth; i++) {
            sb.append(INDENT);
        }
        return sb.toString();
    }

    /** The class name without package and outer classes. */
    public static String toStringShortest(Class<?> clazz) {
        if (null == clazz) {
            return "null";
        }
        final String name = clazz.getName();
        return name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1);
    }

    private static String itemToString(Object item, int depth) {
        if (depth > 0 && null != item && (item instanceof Map || item instanceof Collection || item.getClass().isArray())) {
            return toString(null, item, depth);
        }
        return String.valueOf(item);
    }
}
