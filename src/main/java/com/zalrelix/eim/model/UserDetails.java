/*
 * Holds a contact's details as a map from string keys to values, where the key's prefix fixes the
 * value type: Str for String, Is for Boolean, Int for Integer, Obj for anything. The public
 * constructors and factories all go through put, which drops keys without a valid prefix and
 * values of the wrong class. The package-only update replaces or merges from another instance.
 * Readers derive display names with fallbacks, and getKnownValues exports only the listed String
 * keys.
 */
package com.zalrelix.eim.model;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.dev.EIMLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UserDetails {

  public static final String NICK_KEY = "StrNameNick";

  // key prefix tells the value type
  private static final Pattern TYPE_KEY_PATTERN = Pattern.compile("(Str|Is|Int|Obj)(.+)");

  /**
   * Joined in this order by buildName when no full name is stored.
   */
  private static final String[] NAME_PARTS = { "StrNameFirst", "StrNameMiddle", "StrNameLast" };

  /**
   * Keys exported by getKnownValues; all carry the Str prefix, so put lets only String values in
   * under them.
   */
  private static final Set KNOWN_KEYS;
  static {
    Set set = new HashSet(50);
    set.add("StrNameNick");
    set.add("StrComment");
    set.add("StrUrl");
    set.add("StrUrlWork");
    set.add("StrNameFirst");
    set.add("StrNameLast");
    set.add("StrNameMiddle");
    set.add("StrNameFull");
    set.add("StrNameAlias");
    set.add("StrBirthday");
    set.add("StrGender");
    set.add("StrMaritalStatus");
    set.add("StrAnniversary");
    set.add("StrEmail");
    set.add("StrEmail2");
    set.add("StrEmail3");
    set.add("StrEmail4");
    set.add("StrLanguage");
    set.add("StrLanguage2");
    set.add("StrLanguage3");
    set.add("StrPhoneHome");
    set.add("StrPhoneWork");
    set.add("StrPhoneMobile");
    set.add("StrPhonePager");
    set.add("StrPhoneFax");
    set.add("StrTitle");
    set.add("StrCompany");
    set.add("StrAddressHome");
    set.add("StrStateHome");
    set.add("StrZipHome");
    set.add("StrCityHome");
    set.add("StrCountryHome");
    set.add("StrAddressWork");
    set.add("StrStateWork");
    set.add("StrZipWork");
    set.add("StrCityWork");
    set.add("StrCountryWork");
    set.add("StrImMsn");
    set.add("StrImLsc");
    set.add("StrImSametime");
    set.add("StrImAim");
    set.add("StrImIrc");
    set.add("StrImGtalk");
    set.add("StrImSkype");
    set.add("StrImIcq");
    set.add("StrQq");
    KNOWN_KEYS = set;
  }

  private final Map values;

  /**
   * Only the private constructors choose the capacity; the public ones size it for the content.
   */
  private UserDetails(int initialCapacity) {
    values = new HashMap(initialCapacity);
  }

  private UserDetails(String name, Object value) {
    this(1);
    put(name, value);
  }

  public UserDetails() {
    this(0);
  }

  /**
   * Each entry passes through put, so entries with untyped keys or mismatched values are left out
   * while null values are kept; a non-String key throws ClassCastException. Example:
   * {"IntAge"="5"} gives an empty instance, since "5" is not an Integer.
   */
  public UserDetails(Map values) {
    this(values.size());
    for (Iterator iter = values.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      String key = (String) entry.getKey();
      Object value = entry.getValue();
      put(key, value);
    }
  }

  public static UserDetails of(String key, Object value) {
    return new UserDetails(key, value);
  }

  public static UserDetails nick(String value) {
    return of(NICK_KEY, value);
  }

  public static UserDetails alias(String value) {
    return of("StrNameAlias", value);
  }

  public final Object get(String key) {
    return values.get(key);
  }

  /**
   * The typed getters cast, so a getter whose type disagrees with the stored value throws
   * ClassCastException, for example getInteger on a Str key that holds a value.
   */
  public final String getString(String key) {
    return (String) get(key);
  }

  public final Integer getInteger(String key) {
    return (Integer) get(key);
  }

  public final Boolean getBoolean(String key) {
    return (Boolean) get(key);
  }

  public final String getNick() {
    return getString(NICK_KEY);
  }

  public final String getAlias() {
    return getString("StrNameAlias");
  }

  /**
   * A stored full name wins over the name parts; otherwise the parts are joined.
   */
  public final String getFullName() {
    String result = getString("StrNameFull");
    if (null == result) {
      result = buildName();
    }
    return result;
  }

  /**
   * Example: first "Ann", last "Lee", no middle gives "Ann Lee"; with no part at all the result is
   * null, not an empty string.
   */
  private String buildName() {
    final StringBuilder builder = new StringBuilder(40);
    boolean isEmpty = true;
    for (int i = 0; i < NAME_PARTS.length; ++i) {
      String item = getString(NAME_PARTS[i]);
      if (null != item) {
        isEmpty = false;
        if (builder.length() > 0) { builder.append(' '); }
        builder.append(item);
      }
    }
    return isEmpty ? null : builder.toString();
  }

  /**
   * Tries alias, nick, then full name, treats an empty string like a missing one, and returns null
   * rather than an empty result.
   */
  public final String getDisplayName() {
    String result = getAlias();
    if ((null == result) || (0 == result.length())) { result = getNick(); }
    if ((null == result) || (0 == result.length())) { result = getFullName(); }
    return ((null != result) && (result.length() > 0)) ? result : null;
  }

  /**
   * Keys without a valid prefix are dropped with only the typeForKey warning; a null value is
   * stored as an explicit entry.
   */
  private void put(String key, Object value) {
    Class clazz = typeForKey(key);
    if (null == clazz) {
      return;
    }
    if ((null == value) || clazz.isInstance(value)) {
      values.put(key, value);
    }
    else {
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL, "Unexpected class " + DbgEx.toStringShortest(value.getClass()) + '/' + DbgEx.toStringShortest(clazz));
    }
  }

  final void update(UserDetails other, int operation) {
    // Operation 1 clears this map first, so updating from itself would empty the source while
    // iterating it.
    if (this == other) {
      throw new IllegalArgumentException("Cannot update details with itself");
    }
    switch(operation) {

      // Replaces: all old values go, and only the other's non-null values are copied. Example:
      // {Nick=a, Email=b} with {Nick=c, Url=null} gives {Nick=c}.
      case 1: {
        values.clear();
        for (Iterator iterOther = other.values.entrySet().iterator(); iterOther.hasNext(); ) {
          Map.Entry entryOther = (Map.Entry) iterOther.next();
          if (null != entryOther.getValue()) {
            values.put(entryOther.getKey(), entryOther.getValue());
          }
        }
        break;
      }

      // Merges: non-null values overwrite, and a null value deletes the key. Example: {Nick=a,
      // Email=b} with {Nick=c, Email=null} gives {Nick=c}.
      case 2: {
        for (Iterator iterOther = other.values.entrySet().iterator(); iterOther.hasNext(); ) {
          Map.Entry entryOther = (Map.Entry) iterOther.next();
          if (null != entryOther.getValue()) {
            values.put(entryOther.getKey(), entryOther.getValue());
          }
          else {
            values.remove(entryOther.getKey());
          }
        }
        break;
      }
    default:
      throw new IllegalArgumentException("Invalid operation: " + operation);
    }
  }

  /**
   * Strips entries stored with null values, such as those put keeps; these entries otherwise count
   * in size and equals.
   */
  final void removeNulls() {
    for (Iterator iter = values.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry entry = (Map.Entry) iter.next();
      if (null == entry.getValue()) {
        iter.remove();
      }
    }
  }

  /**
   * Matches the whole key, and the prefix must be followed by at least one character: "StrEmail"
   * gives String, while "Str" alone or "Email" gives null with a warning.
   */
  private static Class typeForKey(String key) {
    Class result = null;
    Matcher m = TYPE_KEY_PATTERN.matcher(key);
    if (m.matches()) {
      String repr = m.group(1);
      if (repr.equals("Str")) {
        result = String.class;
      }
      else if (repr.equals("Is")) {
        result = Boolean.class;
      }
      else if (repr.equals("Int")) {
        result = Integer.class;
      }
      else if (repr.equals("Obj")) {
        result = Object.class;
      }
      else {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL, "Unknown type in key: " + key);
      }
    }
    else {
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.GLOBAL, "Key does not specify type: " + key);
    }
    return result;
  }

  /**
   * Keeps only listed keys with non-null values, in the hash map's iteration order.
   */
  final Map getKnownValues() {
    final Map result = new LinkedHashMap(values.size());
    for (Iterator iter = values.keySet().iterator(); iter.hasNext(); ) {
      final String key = (String) iter.next();
      if (true == KNOWN_KEYS.contains(key)) {
        String val = getString(key);
        if (null != val) {
          result.put(key, val);
        }
      }
    }
    return result;
  }

  public int size() {
    return values.size();
  }

  /**
   * Read-only view that reflects later changes to this instance.
   */
  public Map asMap() {
    return Collections.unmodifiableMap(values);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) { return true; }
    // Compares exact class and map content, so an entry holding null differs from a missing key.
    if ((null == obj) || (getClass() != obj.getClass())) {
      return false;
    }
    UserDetails other = (UserDetails) obj;
    return values.equals(other.values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return toString(0);
  }

  public String toString(int depth) {
    return DbgEx.toString(null, values, depth);
  }

  @Override
  protected UserDetails clone() {
    // New map with the same entries; the value objects themselves are shared.
    final UserDetails result = new UserDetails(values.size());
    result.values.putAll(values);
    return result;
  }

  /**
   * Accepts the same codes update does: 1 to replace, 2 to merge.
   */
  public static void checkOperation(int operation) throws IllegalArgumentException {
    switch(operation) {
      case 1:
      case 2: { break; }
      default:
        throw new IllegalArgumentException("Invalid operation: " + operation);
    }
  }

}
