package com.zalrelix.eim.util.form;

import com.zalrelix.eim.dev.EIMLogger;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

/**
 * General purpose form input elements holder.
 */
public final class FormInput extends FormElement {
  private final InputType  type;
  private final String     value;
  private final Integer    tabIndex;
  
  
  /**
   * Initialize input.
   * @param  attrs Input attributes.
   * @throws NullPointerException If any of argument is null.
   */
  FormInput(final AttributeSet attrs) {
    super(attrs);
    // Matching ignores case, so "Checkbox" gives CHECKBOX. A missing or unrecognized type gives
    // UNKNOWN rather than failing.
    type = InputType.lookupType(getAttribute(attrs, HTML.Attribute.TYPE));
    // Value is optional and is null when absent.
    value = getAttribute(attrs, HTML.Attribute.VALUE);
    // A missing or non-numeric tabindex gives null and never throws.
    tabIndex = getIntAttribute(attrs, "tabindex", true);
  } // FormInput(AttributeSet)


  /**
   * Getter.
   */
  public InputType getType() {
    return(type);
  } // getType()


  /**
   * Getter.
   */
  public String getValue() {
    return(value);
  } // getValue()


  /**
   * Getter.
   */
  public Integer getTabIndex() {
    return(tabIndex);
  } // getTabIndex()


  /**
   * Build fancy object representation.
   */
  @Override
  public String toString() {
    return("Input " + super.toString()
        + ", type=" + type
        + ", value=" + value
        + (null != tabIndex ? ", tabindex=" + tabIndex : "")
        );
  } // toString() 


  // === Types enumeration =========================================================

  /**
   * Known input types, usable for filtering purposes.
   */
  public static enum InputType {
      /**
       * Labels are matched against the HTML type attribute. UNKNOWN is skipped during lookup and
       * serves only as the fallback.
       */
      TEXT("text")
    , PASSWORD("password")
    , CHECKBOX("checkbox")
    , RADIO("radio") 
    , SUBMIT("submit") 
    , RESET("reset") 
    , FILE("file") 
    , HIDDEN("hidden") 
    , IMAGE("image")
    , BUTTON("button")
    , UNKNOWN("")
    ;

    /**
     * Make defensive copy.
     */
    public static final InputType [] getAll() {
      // Returns a fresh array, so callers cannot change the order lookupType walks.
      return(values().clone());
    } // getAll() 


    /**
     * Case sensitive text to enum.
     * @param  name One of enumeration values.
     * @throws IllegalArgumentException If value cannot be converted.
     */
    public static InputType fromName(final String name) {
      // Takes constant names such as "TEXT", not labels such as "text". toString output therefore
      // cannot be passed back here, and null throws NullPointerException.
      return(Enum.valueOf(InputType.class, name));
    } // fromName()

    
    private final String label;
    
    
    /**
     * Constructor.
     */
    InputType(final String label) {
      this.label = label;
    } // InputType(String)


    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      // Returns the HTML label, not the constant name.
      return(label);
    } // toString()


    /**
     * As in {@link #toString()}.
     */
    private String getLabel() {
      return(label);
    } // getLabel()


    /**
     * Is this type is unknown one?
     */
    public boolean isUnknown() {
      return(UNKNOWN == this);
    } // isUnknown()


    /**
     * Is this type is <code>hidden</code>?
     */
    public boolean isHidden() {
      return(HIDDEN == this);
    } // isHidden()


    /**
     * Is visible type? Implemented as opposite to {@link #isHidden()} with some exceptions.
     */
    public boolean isVisibleInput() {
      // UNKNOWN is treated as not visible, along with HIDDEN.
      return(HIDDEN != this  && UNKNOWN != this);
    } // isVisibleInput()


    /**
     * Convert string version to enum.
     */
    private static final InputType lookupType(final String value) {
      if(null == value) return(UNKNOWN); // Rare condition but still possible.
      InputType [] values = getAll();
      for(int i = 0; i < values.length; i++) {
        final InputType current = values[i];
        if(UNKNOWN != current  &&  current.getLabel().equalsIgnoreCase(value)) return(current);
      } // for(i) all types
      EIMLogger.getLogger().traceWarn(location, "Unknown input node type: " + value);
      return(UNKNOWN);
    } // lookupType(String)
  } // public static enum

} // public final class
