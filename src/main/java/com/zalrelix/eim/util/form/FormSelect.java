package com.zalrelix.eim.util.form;

import com.zalrelix.eim.dev.EIMLogger;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

/**
 * Form select element holding its options.
 */
public final class FormSelect extends FormElement {
  /**
   * Insertion order matters because getOption counts indexes along it. FormOption does not
   * override equals, so duplicates are filtered by findOption, not by the set.
   */
  private final Set          options;
  private final Integer      tabIndex;
  
  
  /**
   * Initialize select.
   * @throws NullPointerException If any of argument is null.
   */
  FormSelect(final AttributeSet attrs) {
    super(attrs);
    tabIndex = getIntAttribute(attrs, "tabindex", true);
    options = new LinkedHashSet();
  } // FormSelect(AttributeSet)


  /**
   * Find option already stored in this list.
   * @param  value Value to search for, null means - skip.
   * @param  text  Text  to search for, null means - skip.
   * @return Found option or null if none.
   * @throws IllegalArgumentException If both argument are null,
   */
  private FormOption findOption(final String value, final String text) {
    // Each null argument means its field is not compared. At least one field must be given.
    if(null == value && null == text) throw new IllegalArgumentException("Both value/text are null");
    for(final Iterator iter = options.iterator(); iter.hasNext();) {
      final FormOption cur = (FormOption)iter.next();
      // Now check out the variations
      if(null == value) {
        if(text.equals(cur.getText())) return(cur);
      } else if(null == text) {
        if(value.equals(cur.getValue())) return(cur);
      } else {
        // Options whose text is null never match a non-null text.
        if(text.equals(cur.getText()) && value.equals(cur.getValue())) return(cur);
      } // if/else
    } // for(i) all options
    return(null);
  } // findOption(String, String)
  
  
  /**
   * Add individual option to option list, options with an existing value and text are skipped.
   */
  void addOption(final FormOption object) {
    // An option counts as a duplicate only when both its value and text match an existing one.
    // With null text, only the value is compared, so two text-less options with value "1" collapse
    // into one.
    if(null != findOption(object.getValue(), object.getText())) {
      EIMLogger.getLogger().traceWarn(location, "Option already exists: " + object);
    } else {
      options.add(object);
    } // if/else
  } // addOption(FormOption)


  /**
   * Getter.
   */
  public Integer getTabIndex() {
    return(tabIndex);
  } // getTabIndex()


  /**
   * Get options number.
   */
  public int getOptionCount() {
    return(options.size());
  } // getOptionCount()


  /**
   * Getter. To be used for passing object to run time for rendering or other 
   * low level stuff.
   */
  public Set getOptionSet() {
    // A read-only view that still reflects options added later.
    return(Collections.unmodifiableSet(options));
  } // getOptionSet()


  /**
   * Get option object by its text.
   * @param  text Text to use for search.
   * @return Option or null if not found.
   * @throws NullPointerException If argument is null.
   */
  public FormOption getOptionByText(final String text) throws NullPointerException {
    if(null == text) throw new NullPointerException("text");
    // Returns the first option in insertion order whose text matches.
    return(findOption(null, text));
  } // getOptionByText(String)


  /**
   * Get option object by its <code>value</code> attribute.
   * @param  value Value to use for search.
   * @return Option or null if not found.
   * @throws NullPointerException If argument is null.
   */
  public FormOption getOptionByValue(final String value) throws NullPointerException {
    if(null == value) throw new NullPointerException("value");
    return(findOption(value, null));
  } // getOptionByValue(String)


  /**
   * Get options labels.
   */
  public Set getOptionLabels(boolean text) {
    final Set ret = new LinkedHashSet();
    for(final Iterator iter = options.iterator(); iter.hasNext();) {
      final FormOption cur = (FormOption)iter.next();
      // Equal labels collapse into one entry. For example, two options with text "A" and values
      // "1" and "2" give {"A"} for text but {"1","2"} for values. Missing texts appear once as
      // null.
      ret.add(text ? cur.getText() : cur.getValue());
    } // for(i) all options
    return(ret);
  } // getOptionLabels(boolean)


  /**
   * Lookup option by index. A selected option takes precedence.
   * @param  index Index to be looked for.
   * @return Option or null if not found.
   */
  public FormOption getOption(final int index) {
    FormOption ret = null;
    int i = 0;
    for(final Iterator iter = options.iterator(); iter.hasNext();) {
      final FormOption cur = (FormOption)iter.next();
      // The first selected option is returned whatever the index, even if it lies past the index.
      // For options A, B, C with B selected, getOption(2) gives B; with none selected it gives C.
      // An index that is out of range or negative gives null.
      if(cur.isSelected()) return(cur);
      else if(i == index)
        ret = cur;
      i++;
    } // for(i) all options
    return(ret);
  } // getOption(int)


  /**
   * Build fancy object representation.
   */
  @Override
  public String toString() {
    return("Select "  + super.toString() 
        + (null != tabIndex ? ", tabindex=" + tabIndex : "")
        + ", optionsCount=" + options.size()
        );
  } // toString() 

} // public final class
