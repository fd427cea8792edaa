/*
 * Adds checks for two string types on top of the inherited validation, and runs them only after
 * the base check passes. Type 3 is passed to isValidLength with a limit of 48, and type 4 must be
 * an ASCII name. Any rejection is logged as a warning with the offending value.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.dev.EIMLogger;

class FieldValidator extends com.zalrelix.eim.model.IdentityFactory
{
  private static final int maxLength = 48;
  
  @Override
  public boolean isValidString(String value, int type)
  {
    // The type-specific rules below run only when the inherited check has already accepted the
    // value, so they cannot turn a rejected value into an accepted one.
    boolean valid = super.isValidString(value, type);
    if (valid)
    {
      if (3 == type)
      {
        valid = isValidLength(value, 48);
      }
      else if (4 == type)
      {
        // first character must be a letter, the rest letters, digits or spaces
        valid = true;
        // An empty string never enters the loop, so valid stays true for type 4.
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
          char c = chars[i];
          // Digits and spaces are allowed only after index 0. For example, "Ab 1" passes, while
          // "1Ab" fails at i = 0 and "A-b" fails at the hyphen. Only ASCII letters count.
          valid = ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((i > 0) && (((c >= '0') && (c <= '9')) || (c == ' ')));
          if (false == valid) {
            break;
          }
        }
      }
    }
    // This warning covers failures from both the base check and the extra rules, and the value is
    // shown between quotes.
    if (false == valid) {
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.OSCAR, "Invalid " + getStringTypeName(type) + ": '" + value + '\'');
    }
    return valid;
  }
}
