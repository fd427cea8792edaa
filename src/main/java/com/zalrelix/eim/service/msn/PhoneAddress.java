/*
 * An immutable tel: address, created only by parse; equality and hashing use the exact string.
 */
package com.zalrelix.eim.service.msn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PhoneAddress {

  private static final Pattern TEL_PATTERN;

  static {
    // Requires the lowercase prefix tel: and at least one non-space character after it: tel:+123
    // matches, while "tel:" alone or TEL:1 does not.
    TEL_PATTERN = Pattern.compile("tel:\\S+");
  }

  private String address;

  private PhoneAddress(String address) {
    this.address = address;
  }
    
  /** Returns null if the given string is not a tel: address. */
  public static PhoneAddress parse(String phoneNo) {
    // A null argument throws NullPointerException from the matcher.
    final Matcher m = TEL_PATTERN.matcher(phoneNo);
    if (m.matches()) {
      return new PhoneAddress(phoneNo);
    }
    return null;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PhoneAddress)) {
      return false;
    }
    
    final PhoneAddress phoneAddress = (PhoneAddress) o;
    return address == null ? phoneAddress.address == null : address.equals(phoneAddress.address);
  }

  public int hashCode() {
    return address.hashCode();
  }

  public String getAddress() {
    return address;
  }

  public String toString() {
    return address;
  }
}
