package com.zalrelix.eim.util.form;

import com.zalrelix.eim.dev.EIMLogger;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

/**
 * Individual option 'select' has.
 */
public final class FormOption extends FormElement {
  private final String  value;
  private final boolean selected;
  private String        text;
  
  /**
   * Initialize option.
   * @param  attrs Option attributes.
   * @throws NullPointerException If any of argument is null.
   */
  FormOption(final AttributeSet attrs) {
    super(attrs);
    // The value attribute is required here and a missing one throws IllegalArgumentException.
    // FormParser checks for a value before it builds an option, so parsed options always have a
    // non-null value.
    value = getAttribute(attrs, HTML.Attribute.VALUE, false);
    // Only a String-valued selected attribute counts. If the attribute is absent or holds another
    // class, the lenient getter returns null and the option is not selected.
    selected = (null != getAttribute(attrs, HTML.Attribute.SELECTED, true));
  } // FormOption(AttributeSet)
  
  
  /**
   * Set option text.
   * @param  value Option text.
   * @throws NullPointerException If argument is null.
   */
  void setText(final String value) {
    if(null == value) throw new NullPointerException("text");
    // A repeated call keeps the latest text and only logs the text it replaces.
    if(null != this.text) EIMLogger.getLogger().traceWarn(location, "Override text '" + this.text + "' with: '" + value);
    this.text = value;
  } // setText(String)
  
  
  /**
   * Getter.
   */
  public String getValue() {
    return(value);
  } // getValue()
  
  
  /**
   * Getter.
   */
  public boolean isSelected() {
    return(selected);
  } // isSelected()
  
  
  /**
   * Getter.
   */
  public String getText() {
    return(text);
  } // getText()
  
  
  /**
   * Fancy text representation.
   */
  @Override
  public String toString() {
    return("Option " + super.toString()
        + ", value='" + value + '\'' 
        + ", text='" + text + '\'' 
        );
  } // toString()
  
} // public final class
