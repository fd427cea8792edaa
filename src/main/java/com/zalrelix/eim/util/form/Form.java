package com.zalrelix.eim.util.form;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

/**
 * Form container tag.
 */
public final class Form extends FormElement {
  /**
   * Holds FormInput and FormSelect objects in document order.
   */
  private final List         tags = new LinkedList();
  private final String       action;
  private final String       method;
  
  /**
   * Initialize form.
   * @param  attrs Form attributes.
   * @throws NullPointerException If any of argument is null.
   */
  Form(final AttributeSet attrs) {
    super(attrs);
    // Action is required. A form without a String action throws IllegalArgumentException, which
    // propagates out of the parser's start-tag handling.
    action = getAttribute(attrs, HTML.Attribute.ACTION, false);
    // Get the method
    String value = getAttribute(attrs, HTML.Attribute.METHOD);
    if(null != value) {
      // Known methods are normalized to upper case, so "post" becomes "POST". Unknown values are
      // kept as written.
      if(value.equalsIgnoreCase("GET")) {
        value = "GET";
      } else if(value.equalsIgnoreCase("POST")) {
        value = "POST";
      } else {
        // Non critical, diagnostic.
        EIMLogger.getLogger().traceWarn(location, "Unknown");
      } // if
    } // if
    // An absent method defaults to GET.
    if(null == value) value = "GET";  // Default method.
    method = value;
  } // Form(AttributeSet)


  /**
   * Add individual tag to the form.
   */
  void addTag(final FormInput object) {
    tags.add(object);
  } // addTag(FormInput)
  
  
  /**
   * Add individual tag to the form.
   */
  void addTag(final FormSelect object) {
    tags.add(object);
  } // addTag(FormSelect)


  /**
   * Getter.
   */
  public List getTags() {
    // A read-only view that still reflects tags added later.
    return(Collections.unmodifiableList(tags));
  } // getTags()


  /**
   * Get individual form tag by id, case insensitive.
   */
  public FormElement findElement(final String id) {
    for(final Iterator iter = tags.iterator(); iter.hasNext();) {
      final FormElement el = (FormElement)iter.next();
      final String elId = el.getId();
      // Matching ignores case, and the first match wins. Elements without an id never match, and a
      // null id argument throws NullPointerException.
      if(id.equalsIgnoreCase(elId)) return(el);
    } // for(i) all tags
    return(null);
  } // findElement(String)


  /**
   * Getter.
   */
  public final String getAction() {
    return(action);
  } // getAction()


  /**
   * Getter.
   */
  public final String getMethod() {
    return(method);
  } // getMethod()


  /**
   * Build fancy object representation.
   */
  @Override
  public String toString() {
    return("Form "  + super.toString()
        + ", action=" + action
        + ", method=" + method
        + DbgEx.toString(", tags:", tags, 0)
        );
  } // toString() 
  
} // public final class
