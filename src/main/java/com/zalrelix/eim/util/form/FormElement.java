package com.zalrelix.eim.util.form;

import com.zalrelix.eim.dev.EIMLogger;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

/**
 * Base class for all forms-related elements.
 */
public abstract class FormElement {
  /** Logging location. */
  static final EIMLogger.Loc location = EIMLogger.Loc.GLOBAL;

  private final String name;
  private final String id;


  /**
   * Initialize base element.
   * @param  attrs Attributes.
   * @throws NullPointerException If any of argument is null.
   */
  FormElement(final AttributeSet attrs) {
    // Name and id are optional. Each is null when the attribute is absent or is not a String.
    name = getAttribute(attrs, HTML.Attribute.NAME);
    id   = getAttribute(attrs, HTML.Attribute.ID);
  } // FormElement(AttributeSet)


  /**
   * Getter.
   * @param  attrs Attributes.
   * @param  key Attribute key.
   * @throws NullPointerException     If any of argument is null.
   * @throws IllegalArgumentException If obligatory attribute is missed.
   */
  static final String getAttribute(final AttributeSet attrs, final HTML.Attribute key) {
    // Passing allowEmpty true means this overload never throws IllegalArgumentException. It
    // returns null for a missing or non-String attribute.
    return(getAttribute(attrs, key, true));
  } // getAttribute(AttributeSet, HTML.Attribute)


  /**
   * Getter.
   * @param  attrs      Attributes.
   * @param  key        Attribute key.
   * @param  allowEmpty Is attribute allowed to be missing.
   * @throws NullPointerException     If one of arguments is null.
   * @throws IllegalArgumentException If obligatory attribute is missed.
   */
  static final String getAttribute(final AttributeSet attrs, final HTML.Attribute key, final boolean allowEmpty) throws NullPointerException, IllegalArgumentException {
    if(null == key) throw new NullPointerException("key");
    // A null attrs fails here with NullPointerException.
    final Object value = attrs.getAttribute(key);
    // instanceof is false for null, so a missing attribute falls through to the allowEmpty check.
    if(true == (value instanceof String)) return((String)value);
    if(false == allowEmpty) {
      // Missing and wrong-class attributes are told apart only for the error message. Both throw
      // the same exception type.
      if(null == value) throw new IllegalArgumentException("Missing obligatory attribute " + key);
      throw new IllegalArgumentException("Invalid attribute class " + key + '/' + value.getClass());
    } // if
    return(null); // Not found but allowed.
  } // getAttribute(AttributeSet, HTML.Attribute, boolean)


  /**
   * Getter.
   * @param  attrs      Attributes.
   * @param  key        Attribute key.
   * @throws NullPointerException     If one of arguments is null.
   */
  static final String getAttribute(final AttributeSet attrs, final String key) {
    // The String-keyed overloads serve attributes looked up by plain name, such as "tabindex".
    // They follow the same null and allowEmpty rules as the HTML.Attribute ones.
    return(getAttribute(attrs, key, true));
  } // getAttribute(AttributeSet, String)


  /**
   * Getter.
   * @param  attrs      Attributes.
   * @param  key        Attribute key.
   * @param  allowEmpty Is attribute allowed to be missing.
   * @throws NullPointerException     If one of arguments is null.
   * @throws IllegalArgumentException If obligatory attribute is missed.
   */
  static final String getAttribute(final AttributeSet attrs, final String key, final boolean allowEmpty) throws NullPointerException, IllegalArgumentException {
    if(null == key) throw new NullPointerException("key");
    final Object value = attrs.getAttribute(key);
    if(true == (value instanceof String)) return((String)value);
    if(false == allowEmpty) {
      if(null == value) throw new IllegalArgumentException("Missing obligatory attribute " + key);
      throw new IllegalArgumentException("Invalid attribute class " + key + '/' + value.getClass());
    } // if
    return(null); // Not found but allowed.
  } // getAttribute(AttributeSet, String, boolean)


  /**
   * Getter.
   * @param  attrs      Attributes.
   * @param  key        Attribute key.
   * @param  allowEmpty Is attribute allowed to be missing or not numeric.
   * @throws NullPointerException     If any of argument is null.
   * @throws NumberFormatException    If obligatory value is not convertible.
   * @throws IllegalArgumentException If obligatory attribute is missed.
   */
  static final Integer getIntAttribute(final AttributeSet attrs, final String key, final boolean allowEmpty) {
    final String value = getAttribute(attrs, key, allowEmpty);
    Integer ret = null;
    // With allowEmpty true, a missing or unparsable value gives null. For example, "12" gives 12,
    // while "abc" or " 5" give null, or throw NumberFormatException when allowEmpty is false.
    if(null != value) try {
      ret = Integer.parseInt(String.valueOf(value));
    } catch(final NumberFormatException ex) {
      if(false == allowEmpty) throw ex;
    } // try/catch
    return(ret);
  } // getIntAttribute(AttributeSet, String, boolean)


  /**
   * Getter.
   */
  public final String getName() {
    return(name);
  } // getName()


  /**
   * Getter.
   */
  public final String getId() {
    return(id);
  } // getId()


  /**
   * Fancy text representation.
   */
  @Override
  public String toString() {
    return("name=" + name + ", id=" + id);
  } // toString()

} // public abstract class
