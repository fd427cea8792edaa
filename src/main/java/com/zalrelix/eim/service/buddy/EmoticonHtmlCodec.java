/*
 * Converts chat messages between HTML and a compact tag markup whose f, c, b, a and i elements
 * carry font, color, background, link and named emoticon around plain text. Decoding parses the
 * markup as XML, and HtmlFragmentParser walks the tree. It extends a CSS attribute set for each
 * element's subtree, restores the set afterwards, and emits span, a and escaped text. Encoding
 * loads the HTML into an HtmlDocument that HtmlDocumentWriter walks, comparing each element's
 * attributes with the StyleState on top of a stack so only changed styles are tagged, while a
 * parallel stack holds the closing tags. Two static maps translate between emoticon names and
 * texts.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.Message;
import com.zalrelix.eim.model.TextMessageConverter;
import com.zalrelix.eim.model.exception.EIMExceptionGeneric;
import com.zalrelix.eim.util.text.EIMHtmlUtil;
import com.zalrelix.eim.util.text.HtmlDocument;
import com.zalrelix.eim.util.text.RtfWriter;
import com.zalrelix.eim.util.xml.XmlUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTML;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements HTML encoding and decoding of rich messages which contain
 * multiple font styles and emoticons.
 *
 */
final class EmoticonHtmlCodec extends TextMessageConverter {
    /**
     * Both trace flags are static final and read once when the class loads, defaulting to off, so
     * changing the logger tags later does not affect this class.
     */
    private static final boolean traceEncode = EIMLogger.getLogger().getTag("MsLogTextEnc", false);
    private static final boolean traceDecode = EIMLogger.getLogger().getTag("MsLogTextDec", false);

    /**
     * Emoticons mapped by name.
     */
    private static final Map emoticonByName = new HashMap(36);

    /**
     * Names mapped by emoticon.
     */
    private static final Map nameByEmoticon = new HashMap(36);


    static {
        // Decoding looks names up here, so each name yields one fixed text. For example the name
        // happy always decodes to ":-)" even when the sender typed ":)". Keys are the values found
        // in the n attribute of an i element.
        emoticonByName.put("bigsmile", ":D");
        emoticonByName.put("devil", "}:)");
        emoticonByName.put("frazzled", ":Z");
        emoticonByName.put("geek", "B)");
        emoticonByName.put("googles", "%)");
        emoticonByName.put("growl", ":E");
        emoticonByName.put("happy", ":-)");
        emoticonByName.put("heart", ":X");
        emoticonByName.put("laugh", ":))");
        emoticonByName.put("mohawk", "-:");
        emoticonByName.put("mad", "X(");
        emoticonByName.put("messed", "X)");
        emoticonByName.put("nerd", "Q)");
        emoticonByName.put("oops", ":G");
        emoticonByName.put("pirate", "P)");
        emoticonByName.put("scared", ":O");
        emoticonByName.put("sidefrown", ":{");
        emoticonByName.put("sinister", ":B");
        emoticonByName.put("smirk", ":,");
        emoticonByName.put("straight", ":|");
        emoticonByName.put("tongue", ":p");
        emoticonByName.put("tongy", ":P");
        emoticonByName.put("upset", "B|");
        emoticonByName.put("wink", ";-)");
        emoticonByName.put("worried", ":[");
        emoticonByName.put("kiss", ":x");
        emoticonByName.put("angel", "O:)");
        emoticonByName.put("blush", ":\">");
        emoticonByName.put("crying", ":((");
        emoticonByName.put("doh", "#-O");
        emoticonByName.put("princess", "3:)");
        emoticonByName.put("rolleyes", "8-|");
        emoticonByName.put("shh", ":#");
        emoticonByName.put("sick", "+O(");
        emoticonByName.put("unsure", ":-/");
        emoticonByName.put("whistle", ":=\"");
        emoticonByName.put("yawn", "(:|");

        // Encoding looks up whole words here with exact, case-sensitive matching. Several
        // spellings may therefore share a name (":)" and ":-)" both give happy), while ":p" and
        // ":P", or ":x" and ":X", are different entries. A word that is not a key is written as
        // ordinary text.
        nameByEmoticon.put(":D", "bigsmile");
        nameByEmoticon.put(":-D", "bigsmile");
        nameByEmoticon.put("}:)", "devil");
        nameByEmoticon.put(":Z", "frazzled");
        nameByEmoticon.put("B)", "geek");
        nameByEmoticon.put("%)", "googles");
        nameByEmoticon.put(":E", "growl");
        nameByEmoticon.put(":-)", "happy");
        nameByEmoticon.put(":)", "happy");
        nameByEmoticon.put(":X", "heart");
        nameByEmoticon.put(":-))", "laugh");
        nameByEmoticon.put(":))", "laugh");
        nameByEmoticon.put("-:", "mohawk");
        nameByEmoticon.put("X(", "mad");
        nameByEmoticon.put("X)", "messed");
        nameByEmoticon.put("Q)", "nerd");
        nameByEmoticon.put(":G", "oops");
        nameByEmoticon.put("P)", "pirate");
        nameByEmoticon.put(":O", "scared");
        nameByEmoticon.put(":{", "sidefrown");
        nameByEmoticon.put(":B", "sinister");
        nameByEmoticon.put(":,", "smirk");
        nameByEmoticon.put(":|", "straight");
        nameByEmoticon.put(":p", "tongue");
        nameByEmoticon.put(":P", "tongy");
        nameByEmoticon.put("B|", "upset");
        nameByEmoticon.put(";-)", "wink");
        nameByEmoticon.put(";)", "wink");
        nameByEmoticon.put(":x", "kiss");
        nameByEmoticon.put("O:)", "angel");
        nameByEmoticon.put(":\">", "blush");
        nameByEmoticon.put(":((", "crying");
        nameByEmoticon.put("#-O", "doh");
        nameByEmoticon.put("3:)", "princess");
        nameByEmoticon.put("8-|", "rolleyes");
        nameByEmoticon.put(":#", "shh");
        nameByEmoticon.put("+O(", "sick");
        nameByEmoticon.put(":-/", "unsure");
        nameByEmoticon.put(":=\"", "whistle");
        nameByEmoticon.put("(:|", "yawn");
    }

    /**
     * User settings.
     */
    private final ProtocolProperties settings;

    /**
     * Constructs new codec.
     *
     * @param caps     selected capabilities
     * @param settings user settings
     */
    EmoticonHtmlCodec(final IEIMCaps caps, final ProtocolProperties settings) {
        // The settings are kept for encoding, where they supply the default colors, font family
        // and size that StyleState falls back to.
        super(caps);
        this.settings = settings;
    }

    /**
     * HTML decoder.
     */
    private static final class HtmlFragmentParser {
        /**
         * Accumulated HTML output.
         */
        private StringBuffer output;

        /**
         * HREF to be output with next string of text.
         */
        private String pendingHref = null;

        /**
         * Emoticon to be output with next string of text.
         */
        private String pendingEmoticon = null;

        /**
         * Current style attributes.
         */
        private SimpleAttributeSet currentAttributes;

        /**
         * Adds specified style to current attributes.
         *
         * @param key  style key
         * @param value style value
         */
        private void addStyle(final CSS.Attribute key, final Object value) {
            // A null value is refused with a NullPointerException before anything is stored in the
            // current attributes.
            if (null == value) throw new NullPointerException("att value");
            currentAttributes.addAttribute(key, value);
        }

        /**
         * Removes specified style from current attributes.
         *
         * @param key style key
         */
        private void removeStyle(final CSS.Attribute key) {
            currentAttributes.removeAttribute(key);
        }

        /**
         * Changes specified style on or off in current attributes.
         *
         * @param key     attribute key
         * @param enabled true to enable attribute, false to disable
         * @param value   style value if enabled
         */
        private void toggleStyle(final CSS.Attribute key, final boolean enabled, final Object value) {
            // The values reaching here are the constant CSS words from setBold, setItalic and
            // setUnderline. Disabling removes the key entirely, so no normal or none value ever
            // reaches the style text.
            if (enabled) {
                currentAttributes.addAttribute(key, value);
            } else {
                currentAttributes.removeAttribute(key);
            }
        }

        /**
         * Enables or disables bold style attribute.
         *
         * @param enabled true to enable, false to disable
         */
        private void setBold(final boolean enabled) {
            toggleStyle(CSS.Attribute.FONT_WEIGHT, enabled, "bold");
        }

        /**
         * Enables or disables italic style attribute.
         *
         * @param enabled true to enable, false to disable
         */
        private void setItalic(final boolean enabled) {
            toggleStyle(CSS.Attribute.FONT_STYLE, enabled, "italic");
        }

        /**
         * Enables or disables underline style attribute.
         *
         * @param enabled true to enable, false to disable
         */
        private void setUnderline(final boolean enabled) {
            toggleStyle(CSS.Attribute.TEXT_DECORATION, enabled, "underline");
        }

        /**
         * Changes foreground color in attribute set.
         *
         * @param color new color or null to remove property
         */
        private void setForeground(final Color color) {
            // The color is stored as the text from EIMHtmlUtil.toStringRGB, which appendText
            // copies into the style attribute; null removes the property instead.
            if (null != color) {
                addStyle(CSS.Attribute.COLOR, EIMHtmlUtil.toStringRGB(color));
            } else {
                removeStyle(CSS.Attribute.COLOR);
            }
        }


        /**
         * Changes background color in attribute set.
         *
         * @param color new color or null to remove property
         */
        private void setBackground(final Color color) {
            // Same contract as setForeground, applied to the background-color property.
            if (null != color) {
                addStyle(CSS.Attribute.BACKGROUND_COLOR, EIMHtmlUtil.toStringRGB(color));
            } else {
                removeStyle(CSS.Attribute.BACKGROUND_COLOR);
            }
        }

        /**
         * Appends output text using current attributes.
         *
         * @param text text to output
         */
        private void appendText(final String text) {
            // Builds one CSS declaration per current attribute as name, colon, value and
            // semicolon, e.g. font-weight: bold;font-style: italic; in whatever order the
            // attribute set enumerates them. Twenty characters per attribute is only an initial
            // capacity guess.
            StringBuilder styleBuffer;
            if (currentAttributes.getAttributeCount() > 0) {
                styleBuffer = new StringBuilder(currentAttributes.getAttributeCount() * 20);
                for (Enumeration names = currentAttributes.getAttributeNames(); names.hasMoreElements();) {
                    final Object name = names.nextElement();
                    styleBuffer.append(name).append(": ");
                    styleBuffer.append(currentAttributes.getAttribute(name)).append(";");
                }
            } else {
                // With no attributes no span is written at all, and the trace shows the style as
                // null.
                styleBuffer = null;
            }
            if (traceDecode) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS,
                        "Input text '" + text + "' style '" + styleBuffer +
                                DbgEx.toString("'\nFrom attributes:", currentAttributes, 0));
            }

            // Ampersands are replaced first so the entities produced by the later replacements are
            // not escaped a second time; the link below uses the same order.
            if (null != styleBuffer) {
                output.append("<span ");
                output.append(HTML.Attribute.STYLE);
                output.append("=\"");
                // font face and size come from the remote side, keep them inside the attribute value
                output.append(styleBuffer.toString().replace("&", "&amp;").replace("\"", "&quot;")
                        .replace("<", "&lt;").replace(">", "&gt;"));
                output.append("\">");
            }

            // A pending link wraps only this one run of text and is cleared afterwards, so later
            // text is not linked. visitElement passes the link itself as the text, which gives <a
            // href="x">x</a>.
            if (pendingHref != null) {
                output.append("<a href=\"");
                // the link comes from the remote side, keep it inside the attribute value
                output.append(pendingHref.replace("&", "&amp;").replace("\"", "&quot;")
                        .replace("<", "&lt;").replace(">", "&gt;"));
                output.append("\">");
            }

            final String escapedText = EIMHtmlUtil.escapeHtmlString(text);
            output.append(escapedText);

            if (pendingHref != null) {
                output.append("</a>");
                pendingHref = null;
            }

            // The span is closed after the link so the two tags nest properly.
            if (null != styleBuffer) {
                output.append("</span>");
            }
        }

        /**
         * Applies specified XML tag and its attributes to the current output
         * parser state.
         *
         * @param tagName XML tag name
         * @param atts    XML tag attributes
         */
        private void applyTag(final String tagName, final NamedNodeMap atts) {
            // Tag names match without regard to case. An f element takes the font family from
            // attribute f and the size from h with pt appended, so h='10' gives font-size 10pt;
            // both stay in effect for the element's subtree.
            if (tagName.equalsIgnoreCase("f")) {
                final String face = XmlUtil.getAttributeValue(atts, "f", null);
                if (face != null) {
                    addStyle(CSS.Attribute.FONT_FAMILY, face);
                }

                final String size = XmlUtil.getAttributeValue(atts, "h", null);
                if (size != null) {
                    addStyle(CSS.Attribute.FONT_SIZE, size + "pt");
                }

                // The s attribute is a bit mask using the StyleState flags: 1 bold, 2 italic, 4
                // underline. Every bit is applied whether set or clear, so s='5' turns bold and
                // underline on and italic off even inside an italic f element. A non-numeric value
                // is logged and leaves the styles as they were.
                final String text = XmlUtil.getAttributeValue(atts, "s", null);
                if (text != null) {
                    try {
                        final int style = Integer.parseInt(text);
                        setBold((style & 0x1) == StyleState.FLAG_BOLD);
                        setItalic((style & 0x2) == StyleState.FLAG_ITALIC);
                        setUnderline((style & 0x4) == StyleState.FLAG_UNDERLINE);
                    } catch (NumberFormatException e) {
                        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MS, e);
                    }
                }
            } else if (tagName.equalsIgnoreCase("c")) {
                final String color = XmlUtil.getAttributeValue(atts, "v", null);
                if (color != null) {
                    setForeground(parseColorOrDefault(color, Color.BLACK));
                }
            } else if (tagName.equalsIgnoreCase("b")) {
                final String color = XmlUtil.getAttributeValue(atts, "v", null);
                if (color != null) {
                    setBackground(parseColorOrDefault(color, Color.BLACK));
                }
            } else if (tagName.equalsIgnoreCase("a")) {
                final String h = XmlUtil.getAttributeValue(atts, "h", null);
                if (h != null) {
                    pendingHref = h;
                }
            } else if (tagName.equalsIgnoreCase("i")) {
                final String n = XmlUtil.getAttributeValue(atts, "n", null);
                if (n != null) {
                    pendingEmoticon = (String)emoticonByName.get(n);
                }
            } else if (!tagName.equalsIgnoreCase("p") && traceDecode) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS,
                        "Skip tag: " + tagName + " with attributes: " + atts);
            }
        }

        /**
         * Parses a color string or returns default color afterwards.
         *
         * @param colorValue color value
         * @param defValue   default value
         * @return parsed color if successful, default one after an error
         */
        private Color parseColorOrDefault(final String colorValue, final Color defValue) {
            // Three attempts are made in order: EIMHtmlUtil.parseColor, then the literal names
            // white and black, then a hex parse. The literal names are checked only after
            // parseColor throws, and the default is returned only when all attempts fail.
            Color color;
            try {
                color = EIMHtmlUtil.parseColor(colorValue);
            } catch (Exception e1) {
                if ("white".equals(colorValue)) {
                    color = Color.WHITE;
                } else if ("black".equals(colorValue)) {
                    color = Color.BLACK;
                } else {
                    try {
                        color = EIMHtmlUtil.parseColorHex(colorValue);
                    } catch (Exception e2) {
                        color = defValue;
                    }
                }
            }
            return color;
        }

        /**
         * Parses a tag markup fragment and returns it as HTML.
         *
         * @param fragment markup fragment
         * @return HTML fragment, or the input escaped as HTML if it holds no markup
         * @throws EIMExceptionGeneric on parse error
         */
        final String parse(final String fragment) throws EIMExceptionGeneric {
            // Only input whose very first character is < is treated as markup. Anything else,
            // including markup after leading spaces, is returned escaped and the parser state is
            // left untouched.
            if (!fragment.startsWith("<")) return EIMHtmlUtil.escapeHtmlString(fragment);

            // Output and attributes are reset on each call, although decodeMessage creates a new
            // parser per message. The buffer starts at one and a half times the input length as a
            // capacity guess.
            output = new StringBuffer((int)(fragment.length() * 1.5));
            currentAttributes = new SimpleAttributeSet();
            try {
                // The fragment is parsed as XML and walked from its document element. A
                // SAXException from parsing is wrapped in EIMExceptionGeneric, which decodeMessage
                // logs.
                visitElement(XmlUtil.parseString(fragment).getDocumentElement());
            } catch (SAXException e) {
                throw new EIMExceptionGeneric(e);
            }
            return output.toString();
        }

        /**
         * Processes tag tree.
         *
         * @param e element to process
         */
        private void visitElement(final org.w3c.dom.Element e) {
            // The attributes in effect before this element are copied here and restored at the
            // end, so styles set by an element reach only its own subtree. For example, in <p><f
            // s='1'>a</f>b</p>, a is bold and b is not.
            final SimpleAttributeSet atts = (SimpleAttributeSet)currentAttributes.copyAttributes();
            applyTag(e.getTagName(), e.getAttributes());

            // A link or emoticon set by this element is written before its children, using the
            // element's own styles. appendText clears the link and the emoticon is cleared here,
            // so neither carries over into the next text.
            if (pendingHref != null) {
                appendText(pendingHref);
            }

            if (pendingEmoticon != null) {
                appendText(pendingEmoticon);
                pendingEmoticon = null;
            }

            // Element children recurse and text nodes are appended. Other node types, such as
            // comments and processing instructions, produce no output.
            final NodeList childNodes = e.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                final Node n = childNodes.item(i);
                if (n.getNodeType() == Node.ELEMENT_NODE) {
                    visitElement((org.w3c.dom.Element)n);
                } else if (n.getNodeType() == Node.TEXT_NODE) {
                    appendText(((org.w3c.dom.Text)n).getData());
                }
            }
            currentAttributes = atts;
        }
    }

    /**
     * Decodes a message in the protocol's tag markup into an HTML message.
     *
     * @param msg message to decode
     * @return decoded message in html format, or the message unchanged on a parse error
     */
    @Override
    protected Message decodeMessage(final Message msg) {
        // Only plain-format input is accepted; any other format throws instead of being passed
        // through.
        if (!msg.getFormat().equals("plain")) {
            throw new IllegalArgumentException("Unexpected message format: " + msg.getFormat());
        }

        // decoded starts as the input, so after a parse failure is logged the original plain
        // message reaches the superclass unchanged.
        Message decoded = msg;
        try {
            final String html = new HtmlFragmentParser().parse(msg.getText());
            // Language and timestamp are carried over; only the text and the format change.
            decoded = new Message(html, msg.getLanguage(), msg.getTimestamp(), "html");
            if (traceDecode) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS,
                        "Decode\n\t" + msg + "\n->\n\t" + decoded);
            }
        } catch (EIMExceptionGeneric e) {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MS, e);
        }
        return super.decodeMessage(decoded);
    }

    /**
     * Does nothing.
     *
     * @param msg message in html
     * @return message unchanged
     * @throws EIMExceptionGeneric on error
     */
    @Override
    protected Message convertHtmlToHtml40(final Message msg) throws EIMExceptionGeneric {
        return msg;
    }

    /**
     * Provides HTML output.
     */
    private static final class HtmlDocumentWriter extends RtfWriter {
        /**
         * Word separators are runs of whitespace or periods. \z adds a final empty match at the
         * end of input so that writeText also sees the last word.
         */
        private static final Pattern WORD_BREAK = Pattern.compile("[\\s\\.]+|\\z");

        private final ProtocolProperties settings;
        /**
         * elementStack holds, for each open element, the StyleState already written to the output.
         * closingTags holds that element's closing tags and is pushed and popped together with it.
         */
        private final Stack elementStack;
        private final Stack closingTags = new Stack();

        public HtmlDocumentWriter(final Writer out, final StyledDocument snapshot,
                final ProtocolProperties settings) {
            super(out, snapshot);
            this.settings = settings;
            elementStack = new Stack();
        }

        /**
         * Both stacks are cleared and elementStack is seeded with a StyleState whose values are
         * all unset. The first element is therefore compared against nothing, and every style it
         * carries is written. The whole output is wrapped in one p element.
         */
        @Override
        public void write() throws IOException, BadLocationException {
            elementStack.clear();
            elementStack.push(new StyleState(settings));
            closingTags.clear();
            write("<p>");
            super.write();
            write("</p>");
        }

        @Override
        protected boolean shouldWriteElement(final Element e) {
            // Returns true only for elements that have a name and are neither html nor body.
            final Object elementName = e.getAttributes().getAttribute(StyleConstants.NameAttribute);
            return null != elementName
                    && !elementName.equals(HTML.Tag.HTML)
                    && !elementName.equals(HTML.Tag.BODY);
        }

        /**
         * Folds every attribute into inputState and returns that same object. The font is resolved
         * from the style sheet at most once per call and shared by the family, size, weight and
         * style branches. Null values are skipped with a warning.
         */
        private StyleState applyAttributes(final AttributeSet attributeSet,
                final StyleState inputState) {
            final Enumeration names = attributeSet.getAttributeNames();
            Font font = null;
            StyleState newState = inputState;
            while (names.hasMoreElements()) {
                final Object key = names.nextElement();
                final Object value = attributeSet.getAttribute(key);
                if (null == value) {
                    EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MS, "Skip null value of " + key);
                    continue;
                }
                if (key == CSS.Attribute.FONT_FAMILY) {
                    if (null == font) {
                        font = styleSheet.getFont(attributeSet);
                    }
                    newState.setFontFamily(font.getFamily());
                } else if (key == CSS.Attribute.FONT_SIZE) {
                    if (null == font) {
                        font = styleSheet.getFont(attributeSet);
                    }
                    newState.setFontSize(font.getSize());
                } else if (key == CSS.Attribute.COLOR) {
                    newState.setForeground(styleSheet.getForeground(attributeSet));
                } else if (key == CSS.Attribute.BACKGROUND_COLOR) {
                    newState.setBackground(styleSheet.getBackground(attributeSet));
                } else if (key == CSS.Attribute.FONT_WEIGHT) {
                    if (null == font) {
                        font = styleSheet.getFont(attributeSet);
                    }
                    newState.setBold(font.isBold());
                } else if (key == CSS.Attribute.FONT_STYLE) {
                    if (null == font) {
                        font = styleSheet.getFont(attributeSet);
                    }
                    newState.setItalic(font.isItalic());
                } else if (key == CSS.Attribute.TEXT_DECORATION) {
                    // Only underline and none change the flag; other decorations such as
                    // line-through are ignored.
                    final String decoration = value.toString();
                    if (decoration.equalsIgnoreCase("underline")) {
                        newState.setUnderline(Boolean.TRUE);
                    } else if (decoration.equalsIgnoreCase("none")) {
                        newState.setUnderline(Boolean.FALSE);
                    }
                } else if (key == HTML.Tag.FONT && value instanceof AttributeSet) {
                    final AttributeSet a = (AttributeSet)value;
                    final Object face = a.getAttribute(HTML.Attribute.FACE);
                    if (face instanceof String && null == newState.getFontFamily()) {
                        newState.setFontFamily(face.toString());
                    }
                    final Object size = a.getAttribute(HTML.Attribute.SIZE);
                    if (size instanceof String && null == newState.getFontSizeText()) {
                        final int indexOfPt = ((String)size).indexOf("pt");
                        if (indexOfPt > 0) {
                            newState.setFontSizeText(((String)size).substring(0,
                                            indexOfPt));
                        } else {
                            newState.setFontSizeText((String)size);
                        }
                    }
                    final Object fontColor = a.getAttribute(HTML.Attribute.COLOR);
                    if (fontColor instanceof String) {
                        final String colorText = (String)fontColor;
                        if (colorText.startsWith("rgb(")) {
                            try {
                                newState.setForeground(EIMHtmlUtil.parseColor(colorText));
                            } catch (Exception e) {
                                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MS, e);
                            }
                        }
                    }
                } else if (key == HTML.Attribute.SIZE) {
                    // A separate size attribute is stripped of pt the same way, but it overwrites
                    // any size already set.
                    final String sizeText = value.toString();
                    final int indexOfPt = sizeText.indexOf("pt");
                    if (indexOfPt > 0) {
                        newState.setFontSizeText(sizeText.substring(0, indexOfPt));
                    } else {
                        newState.setFontSizeText(sizeText);
                    }
                } else if (HTML.Tag.EM == key || HTML.Tag.I == key) {
                    newState.setItalic(true);
                } else if (HTML.Tag.STRONG == key || HTML.Tag.B == key) {
                    newState.setBold(true);
                } else if (HTML.Tag.U == key) {
                    newState.setUnderline(true);
                } else if (HTML.Attribute.BGCOLOR == key && value instanceof String) {
                    final String colorText = (String)value;
                    try {
                        newState.setBackground(EIMHtmlUtil.parseColor(colorText));
                    } catch (Exception e) {
                        try {
                            newState.setBackground(EIMHtmlUtil.parseColorHex(colorText));
                        } catch (Exception e2) {
                            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MS, e2);
                        }
                    }
                } else if (HTML.Tag.A == key && value instanceof AttributeSet) {
                    // The href is taken from the attribute set of the a element; pushAttributes
                    // then emits it.
                    final AttributeSet a = (AttributeSet)value;
                    final Object href = a.getAttribute(HTML.Attribute.HREF);
                    if (href instanceof String) {
                        newState.setHref((String)href);
                    }
                } else if (EmoticonHtmlCodec.traceEncode) {
                    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS,
                            DbgEx.toString("Skip attribute: ", key, value));
                }
            }
            return newState;
        }

        /**
         * Write the attributes of the given element if they have changed from
         * the last time this method was called.  It does not close the
         * tag associated with the element as there may be other elements
         * that are nested.
         *
         * @param elem element to push
         * @throws IOException on I/O error
         */
        @Override
        protected void pushAttributes(final Element elem) throws IOException {
            // The base class runs first. Then a fresh StyleState is filled from
            // getAccumulatedAttributes(), and newState is compared with what is already written
            // rather than with the parent's raw attributes.
            super.pushAttributes(elem);
            final StyleState newState = new StyleState(settings);
            applyAttributes(getAccumulatedAttributes(), newState);
            if (EmoticonHtmlCodec.traceEncode) {
                EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS,
                        "Attributes:\n" +
                                "\tOld: " + elementStack + "\n" +
                                "\tNew: " + newState);
            }
            final StringBuilder b = new StringBuilder();
            final StringBuilder tail = new StringBuilder();
            boolean tagOpened = false;
            // oldState is a copy of the style already written, and each update call both compares
            // and moves it to the new value, so afterwards it describes the nested output. Family,
            // size and style share one f element: going from an unset state to Arial bold writes
            // <f f='Arial' s='1'> and puts </f> in tail.
            final StyleState oldState = new StyleState((StyleState)elementStack.peek());
            if (oldState.updateFontFamily(newState.getFontFamily())) {
                b.append("<f");
                tail.insert(0, "</f>");
                tagOpened = true;
                // The family written is the one oldState holds after the update. That is the new
                // family, or the default family when the new one is unset but an outer level had
                // set one.
                b.append(" f='").append(oldState.getFontFamily()).append('\'');
            }
            if (oldState.updateFontSize(newState.getFontSizeText())) {
                if (!tagOpened) {
                    b.append("<f");
                    tail.insert(0, "</f>");
                    tagOpened = true;
                }
                b.append(" h='").append(oldState.getFontSizeText()).append('\'');
            }

            if (oldState.updateStyle(newState.getStyle())) {
                if (!tagOpened) {
                    b.append("<f");
                    tail.insert(0, "</f>");
                    tagOpened = true;
                }
                // The whole mask is written, not just the changed bits, because the decoder
                // applies all three bits of s at once.
                b.append(" s='").append(newState.getStyle()).append('\'');
            }

            if (tagOpened) {
                b.append(">");
            }

            // Color and background each get their own element. Closing tags are inserted at the
            // front of tail, so they close in reverse order of opening: f, c, b opened gives
            // </b></c></f>.
            if (oldState.updateForeground(newState.getForeground())) {
                final Color c = oldState.getForeground();
                b.append("<c v='").append(EIMHtmlUtil.toStringRGB(c)).append(
                        "'>");
                tail.insert(0, "</c>");
            }

            if (oldState.updateBackground(newState.getBackground())) {
                final Color c = oldState.getBackground();
                b.append("<b v='").append(EIMHtmlUtil.toStringRGB(c)).append(
                        "'>");
                tail.insert(0, "</b>");
            }

            // A link becomes a self-closing a element, escaped for a single-quoted attribute with
            // & replaced first. The decoder shows the href itself as the link text, and
            // writeContent skips the anchor's own text to match.
            if (null != newState.getHref()) {
                b.append("<a h='").append(newState.getHref().replace("&", "&amp;").replace("'", "&apos;")
                        .replace("<", "&lt;").replace(">", "&gt;")).append("'/>");
            }

            // State and closing tags are pushed even when nothing was written, so each
            // pushAttributes leaves exactly one entry on each stack for popAttributes to remove.
            write(b.toString());
            elementStack.push(oldState);
            closingTags.push(tail.toString());
        }

        @Override
        protected void writeContent(final Element el)
                throws IOException, BadLocationException {
            // The visible text of a link is not written here; only the href in the a element
            // written by pushAttributes is sent, and the decoder uses it as the text.
            if (el.getAttributes().getAttribute(HTML.Tag.A) != null) {
                return;// skip if have <a></a> tags because they are already handled
            }
            super.writeContent(el);
        }

        @Override
        protected void writeText(final char[] seq, final int offset, final int length, final boolean replaceTabsWithSpaces) throws IOException {
            // Each separator match ends a word running from lastEnd to the match start. A word
            // found in nameByEmoticon is replaced by an i element followed by the separator; any
            // other word is written together with its separator. For example, "hi :) there" writes
            // "hi ", then <i n='happy'/> and " ", then "there" at the \z match. An emoticon
            // attached to other characters, as in hi:), stays plain text.
            final String word = new String(seq, offset, length);
            final Matcher matcher = WORD_BREAK.matcher(word);
            int lastEnd = 0;
            while (matcher.find()) {
                final int matchStart = matcher.start();
                final int matchEnd = matcher.end();
                // Empty matches that add nothing, such as \z right after a trailing separator or
                // on empty text, are skipped.
                if (matchEnd > lastEnd) {
                    final String emoticon = word.substring(lastEnd, matchStart);
                    final String emoticonName = (String)nameByEmoticon.get(emoticon);
                    if (emoticonName != null) {
                        final String emoticonTag = "<i n='" + emoticonName + "'/>";
                        super.writeText(emoticonTag.toCharArray(), 0, emoticonTag.length(),
                                replaceTabsWithSpaces);
                        super.writeText(seq, offset + matchStart, matchEnd - matchStart, replaceTabsWithSpaces);
                    } else {
                        super.writeText(seq, offset + lastEnd, matchEnd - lastEnd, replaceTabsWithSpaces);
                    }
                    lastEnd = matchEnd;
                }
            }
        }

        @Override
        protected void onLineBreak() throws IOException {
            // Line breaks become bare newlines inside the single p element.
            write("\n");
        }

        @Override
        protected void popAttributes(final Element elem) throws IOException {
            // Closes whatever pushAttributes opened for this element and drops its state. The
            // emptiness checks keep a pop without a matching push from throwing
            // EmptyStackException.
            super.popAttributes(elem);
            if (!closingTags.empty()) {
                write((String)closingTags.pop());
            }
            if (!elementStack.empty()) {
                elementStack.pop();
            }
        }

        /**
         * The base line-break test counts only when the element ends within the range being
         * written, while a br element counts wherever it is, because && binds tighter than ||.
         */
        @Override
        protected boolean isLineBreak(final Element elem) {
            // BR elements count as line breaks too
            return super.isLineBreak(elem)
                    && elem.getEndOffset() <= getEndOffset()
                    ||
                    elem.getAttributes().getAttribute(StyleConstants.NameAttribute)
                            == HTML.Tag.BR;
        }
    }

    /**
     * Holds the style of the encoded output. Null colors, family or size and a zero mask mean not
     * set. The defaults from the settings are what a value returns to when an outer level set it
     * and an inner one leaves it unset. The update methods both compare and assign, returning
     * whether a tag must be written.
     */
    private static final class StyleState {
        /**
         * These are the bits of the s attribute in f elements, used by both the encoder and the
         * decoder.
         */
        private static final int FLAG_BOLD = 0x1;
        private static final int FLAG_ITALIC = 0x2;
        private static final int FLAG_UNDERLINE = 0x4;

        private Color foreground;
        private Color background;
        private String fontFamily;
        private String fontSize;
        private int style;
        private String href;
        private final Color defaultForeground;
        private final Color defaultBackground;
        private final String defaultFontFamily;
        private final String defaultFontSize;

        /**
         * Current values start unset. The defaults are read once from the settings, and the
         * default size is turned into text so it compares with sizes such as 12.
         */
        StyleState(final ProtocolProperties settings) {
            reset();
            defaultForeground = settings.getColor("EIMMsTextColorForeDef");
            defaultBackground = settings.getColor("EIMMsTextColorBackDef");
            defaultFontFamily = settings.getString("EIMMsTextFontFamilyDef");
            defaultFontSize = String.valueOf(settings.getInt("EIMMsTextFontSizeDef"));
        }

        public void reset() {
            foreground = null;
            background = null;
            fontFamily = null;
            fontSize = null;
            style = 0;
            href = null;
        }

        /**
         * Copies every field, so pushAttributes can advance the copy without changing the state
         * held on the stack.
         */
        private StyleState(final StyleState style) {
            foreground = style.foreground;
            background = style.background;
            fontFamily = style.fontFamily;
            fontSize = style.fontSize;
            this.style = style.style;
            href = style.href;
            defaultForeground = style.defaultForeground;
            defaultBackground = style.defaultBackground;
            defaultFontFamily = style.defaultFontFamily;
            defaultFontSize = style.defaultFontSize;
        }

        public void setStyle(final int style) {
            this.style = style;
        }

        /**
         * Only the bold bit changes; the italic and underline setters below work the same way on
         * their own bits.
         */
        public void setBold(final boolean value) {
            if (value) {
                style = style | FLAG_BOLD;
            } else {
                style = style & ~FLAG_BOLD;
            }
        }

        public void setItalic(final boolean value) {
            if (value) {
                style = style | FLAG_ITALIC;
            } else {
                style = style & ~FLAG_ITALIC;
            }
        }

        public void setUnderline(final boolean value) {
            if (value) {
                style = style | FLAG_UNDERLINE;
            } else {
                style = style & ~FLAG_UNDERLINE;
            }
        }

        public void setForeground(final Color foreground) {
            this.foreground = foreground;
        }

        public void setBackground(final Color background) {
            this.background = background;
        }

        public void setFontFamily(final String family) {
            this.fontFamily = family;
        }

        /**
         * Sizes are held as text, so an int size from the style sheet and a size string from HTML
         * attributes compare the same way: 12 and "12" match.
         */
        public void setFontSize(final int size) {
            setFontSizeText(String.valueOf(size));
        }

        public void setFontSizeText(final String size) {
            this.fontSize = size;
        }

        public void setHref(final String href) {
            this.href = href;
        }

        public Color getForeground() {
            return foreground;
        }

        public Color getBackground() {
            return background;
        }

        public String getFontFamily() {
            return fontFamily;
        }

        public String getFontSizeText() {
            return fontSize;
        }

        public int getStyle() {
            return style;
        }

        public String getHref() {
            return href;
        }

        @Override
        public String toString() {
            return "colorFore=" + ((null != foreground) ? EIMHtmlUtil.toStringHex(foreground) : "null")
                    + "colorBack=" + ((null != background) ? EIMHtmlUtil.toStringHex(background) : "null")
                    + ", family='" + fontFamily + '\''
                    + ", size=" + fontSize
                    + ", style=" + style
                    + ", href='" + href + '\'';
        }

        /**
         * Returns whether a tag is needed. Unset to unset, or equal names ignoring case, need
         * none, and a new name needs one. A set name followed by an unset one reverts to the
         * default family and also reports a change, so the inner text is switched back explicitly.
         */
        public boolean updateFontFamily(String newFamily) {
            boolean modified;
            if (null == fontFamily) {
                modified = (null != newFamily);
            } else {
                if (null != newFamily) {
                    modified = !fontFamily.equalsIgnoreCase(newFamily);
                } else {
                    newFamily = defaultFontFamily;
                    modified = true;
                }
            }
            if (modified) {
                fontFamily = newFamily;
            }
            return modified;
        }

        /**
         * Follows the same rules as updateFontFamily, with the default size text as the fallback;
         * comparison is textual, so "12" and "12.0" count as different.
         */
        public boolean updateFontSize(String newSize) {
            boolean modified;
            if (null == fontSize) {
                modified = null != newSize;
            } else {
                if (null != newSize) {
                    modified = !fontSize.equalsIgnoreCase(newSize);
                } else {
                    newSize = defaultFontSize;
                    modified = true;
                }
            }
            if (modified) {
                fontSize = newSize;
            }
            return modified;
        }

        /**
         * Follows the same rules for the text color, compared with Color.equals. An unset color
         * after a set one falls back to the default foreground from the settings.
         */
        public boolean updateForeground(Color newForeground) {
            boolean modified;
            if (null == foreground) {
                modified = (null != newForeground);
            } else {
                if (null != newForeground) {
                    modified = !foreground.equals(newForeground);
                } else {
                    newForeground = defaultForeground;
                    modified = true;
                }
            }
            if (modified) {
                foreground = newForeground;
            }
            return modified;
        }

        /**
         * Background counterpart of updateForeground, falling back to the default background.
         */
        public boolean updateBackground(Color newBackground) {
            boolean modified;
            if (null == background) {
                modified = (null != newBackground);
            } else {
                if (null != newBackground) {
                    modified = !background.equals(newBackground);
                } else {
                    newBackground = defaultBackground;
                    modified = true;
                }
            }
            if (modified) {
                background = newBackground;
            }
            return modified;
        }

        /**
         * The mask is compared as a whole, so any changed bit causes all bits to be rewritten.
         */
        public boolean updateStyle(final int newStyle) {
            if (newStyle != style) {
                style = newStyle;
                return true;
            }
            return false;
        }
    }

    /**
     * Encodes an HTML message into the protocol's tag markup.
     *
     * @param msg message to encode
     * @return encoded message in html format, or the converted message unchanged if it is plain
     */
    @Override
    protected Message encodeMessage(final Message msg) {
        // The superclass conversion runs first and decides the format. Only html output is
        // re-encoded, plain passes through unchanged, and any other format throws.
        final Message converted = super.encodeMessage(msg);
        Message encoded = converted;
        if (converted.getFormat().equals("html")) {
            try {
                if (traceEncode) {
                    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS, "Input text: " + converted.getText());
                }
                // The HTML is loaded into a styled document so the writer can walk its elements
                // and attributes; the resulting markup is labeled html again.
                final HtmlDocument doc = new HtmlDocument();
                doc.loadHtml(converted.getText());
                if (traceEncode) {
                    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS,
                            DbgEx.toString("Input document: ", doc, true, 0));
                }
                final StringWriter sw = new StringWriter();
                final HtmlDocumentWriter writer = new HtmlDocumentWriter(sw, doc, settings);
                writer.write();
                final String s = sw.getBuffer().toString();
                encoded = new Message(s, converted.getLanguage(), converted.getTimestamp(),
                        "html");
                if (traceEncode) {
                    EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MS,
                            "Encode\n\t" + converted + "\n->\n\t" + encoded);
                }
            } catch (Exception e) {
                // Any failure while loading or writing is logged, and the converted message is
                // returned as it was rather than as a partial encoding.
                EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MS, e);
            }
        } else if (!converted.getFormat().equals("plain")) {
            throw new IllegalArgumentException("Unexpected format: " + converted.getFormat());
        }
        return encoded;
    }
}
