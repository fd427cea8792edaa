package com.zalrelix.eim.util.form;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Fetch html forms information.<br>
 * Knows about following forms elements:
 * <ul>
 * <li>form</li>
 * <li>input</li>
 * <li>select</li>
 * <li>option</li>
 * </ul>
 */
public class FormParser extends FormParserBase {
  /**
   * Holds Form objects in document order, including forms whose end tag never came.
   */
  private final List       forms;
  private       Form       currentForm   = null;
  private       FormSelect currentSelect = null;
  private       FormOption currentOption = null;
  private       StringBuilder optionText = new StringBuilder();
  
  
  /**
   * Intialize.
   */
  public FormParser() {
    super();
    forms = new LinkedList();
  } // FormParser()


  /**
   * Getter.
   */
  public final List getForms() {
    // The list itself is returned, so changes made by callers show up in the parser.
    return(forms);
  } // getForms()
  

  /**
   * Find form by name or id.
   * @param  idOrName      Name or id for search.
   * @param  useFirstOther Is fall back to be done to first other existing form, is query criteria is not satisfied.
   * @return Requested or secondary form or null if none.
   * @throws NullPointerException If any of argument is null.
   */
  public final Form findForm(final String idOrName, final boolean useFirstOther) {
    final List forms = getForms();
    if(forms.size() <= 0) {
      reportError("No form presented");
      return(null);
    } // if
    // Several forms are reported but still searched, and the search continues.
    if(forms.size() > 1) reportError("More than one form presented"); // Non critical
    Form ret = null;
    for(final Iterator iter = forms.iterator(); iter.hasNext();) {
      final Form current = (Form)iter.next();
      // There is no break, so when several forms match, the last one wins. A null idOrName throws
      // NullPointerException here.
      if(idOrName.equals(current.getName()) || idOrName.equals(current.getId())) ret = current;
    } // for(i) all forms
    if(null == ret) {
      reportError("Cannot find form with name/id " + idOrName);
      // The fallback is always the first form in document order.
      if(true == useFirstOther) ret = (Form)forms.get(0);
    } // if
    return(ret);
  } // findForm(String, boolean)


  /**
   * {@inheritDoc}
   */
  @Override
  public void handleStartTag(final HTML.Tag tag, final MutableAttributeSet attrs, final int pos) {
    super.handleStartTag(tag, attrs, pos);
    if(HTML.Tag.FORM.equals(tag)) {
      // An unclosed form stays in the forms list with its tags. Later inputs and selects go to the
      // new form.
      if(null != currentForm) {
        reportError("Latest form is not closed on " + pos);
        currentForm = null;
      } // if
      currentForm = new Form(attrs);
      forms.add(currentForm);
    } else if(HTML.Tag.INPUT.equals(tag)) {
      handleInput(attrs, pos);
    } else if(HTML.Tag.SELECT.equals(tag)) {
      handleSelect(attrs, pos);
    } else if(HTML.Tag.OPTION.equals(tag)) {
      // Options are accepted only while a select is open. The value is checked with the lenient
      // getter first, because the FormOption constructor throws when value is missing or not a
      // String.
      if(null == currentSelect) {
        reportError("Option out of select or form on " + pos);
      } else if(null != FormElement.getAttribute(attrs, HTML.Attribute.VALUE)) {
        currentOption = new FormOption(attrs);
      } else {
        reportError("No value in option on " + pos);
      } // if/else
    } // if
  } // handleStartTag(HTML.Tag, MutableAttributeSet, int)


  /**
   * {@inheritDoc}
   */
  @Override
  public void handleEndTag(final HTML.Tag tag, final int pos) {
    super.handleEndTag(tag, pos);
    if(HTML.Tag.FORM.equals(tag)) {
      if(null == currentForm) reportError("No form start tag on " + pos);
      else                    currentForm = null; 
    } else if(HTML.Tag.SELECT.equals(tag)) {
      if(null != currentSelect) currentSelect = null;
      else                      reportError("Close select tag without open on " + pos);
    } else if(HTML.Tag.OPTION.equals(tag)) {
      handleOptionEnd(pos);
    } // if
  } // handleEndTag(HTML.Tag, int)


  /**
   * {@inheritDoc}
   */
  @Override
  public void handleSimpleTag(final HTML.Tag tag, final MutableAttributeSet attrs, final int pos) {
    super.handleSimpleTag(tag, attrs, pos);
    if(HTML.Tag.INPUT.equals(tag)) handleInput(attrs, pos);
  } // handleSimpleTag(HTML.Tag, MutableAttributeSet, int)


  /**
   * {@inheritDoc}
   */
  @Override
  public void handleText(final char [] data, final int pos)   {
    super.handleText(data, pos);
    // Text can arrive in several chunks for one option, so it is appended until the option end
    // tag.
    if(null != currentOption) optionText.append(data);
  } // handleText(char[], int)

  // ------------------------------------------------ Private stuff ----------------

  private void handleInput(final MutableAttributeSet attrs, final int pos) {
    if(null == currentForm) {
      reportError("Input out of form " + pos);
    } else {
      // Inputs arrive as either start tags or simple tags, and both paths build a FormInput.
      final FormInput input = new FormInput(attrs);
      currentForm.addTag(input);
    } // if/else
  } // handleInput(MutableAttributeSet, int)
  
  
  private void handleSelect(final MutableAttributeSet attrs, final int pos) {
    if(null == currentForm) {
      reportError("Select out of form on " + pos);
    } else {
      if(null != currentSelect) {
        reportError("Latest select is not closed on " + pos);
        currentSelect = null;
      } // if
      currentSelect = new FormSelect(attrs);
      currentForm.addTag(currentSelect);
    } // if/else
  } // handleSelect(MutableAttributeSet, int)


  private void handleOptionEnd(final int pos) {
    if(null == currentOption) {
      reportError("End option tag without start on " + pos);
    } else {
      try {
        // getValue is never null here because FormOption requires a value. Options with an empty
        // value are dropped.
        if(currentOption.getValue().length() <= 0) {
          // Silently ignore empty values but still reset the option state.
        } else {
          // Text is set only when some was collected, so an option without text keeps null text.
          // It is trimmed after all chunks are joined.
          if(optionText.length() > 0) currentOption.setText(optionText.toString().trim());
          currentSelect.addOption(currentOption);
        } // if
      } finally {
        // Reset option state
        optionText.delete(0, optionText.length());
        currentOption = null; 
      } // try
    } // if/else
  } // handleOptionEnd(int)

} // public class
