/*
 * Defines the common shape of protocol packets: a header of session, version, action and presence
 * status, plus a body of numbered key/value pairs held in PairList. Subclasses read the body
 * through the package-private accessors, which pick the first pair with a given key, or walk all
 * pairs via getPairs to see repeats. Outgoing packets fill a PairList with the typed add
 * overloads, which store every value as a string.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.EIMUidService;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.conference.ConferenceId;
import com.zalrelix.eim.service.yim.PresenceStatus;
import com.zalrelix.eim.service.yim.ProtocolException2;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public abstract class Packet {
  private static final boolean debug = false;
  private final long session;
  private final int version;
  private final ServiceCode action;
  private final PresenceStatus status;
  private final PairList body;
  
  Packet(long session, ServiceCode action, PresenceStatus status, PairList body) {
    // Packets built without a version get version 0.
    this(session, 0, action, status, body);
  }
  
  Packet (long session, int version, ServiceCode action, PresenceStatus status, PairList body) {
    // Header fields and body are checked here so getters and subclasses can rely on them being
    // non-null.
    if (null==action) throw new NullPointerException("packet action");
    if (null==status) throw new NullPointerException("packet status");
    if (null==body) throw new NullPointerException("packet body");
    this.session = session;
    this.action = action;
    this.status = status;
    this.version = version;
    this.body = body;
  }
  
  public final ServiceCode getAction() {
    return action;
  }
  
  public final PresenceStatus getStatus() {
    return status;
  }

  public final long getSession() {
    return session;
  }
  
  public final int getVersion() {
    return version;
  }
  
  /**
   * Returns null when the key is absent, unlike getRequiredString, which throws
   * ProtocolException2.
   */
  final String getString(int key) {
    return body.getValue(key);
  }
  
  final boolean hasKey(int key) {
    return body.hasKey(key);
  }
  
  final String getRequiredString (int key) throws ProtocolException2 {
    return body.getStringValue(key);
  }
  
  final int getRequiredInt(int key) throws ProtocolException2 {
    return body.getIntValue(key);
  }

  /**
   * Falls back to defaultValue both when the key is missing and when its value is not an int; only
   * the second case logs a warning.
   */
  final int getIntOr(int key, int defaultValue) {
    return body.getIntValueOr(key, defaultValue);
  }
  
  /**
   * Sums the character counts of each pair's key digits and value, with no separators; pairs 1=bob
   * and 241=2 give 4 + 4 = 8.
   */
  final int getContentLength() {
    return body.getLength();
  }
  
  final Enumeration getPairs() {
    return body.enumerate();
  }
  
  final int getPairCount() {
    return body.getSize();
  }
  
  public String toString() {
    return "action=" + action +
           ", ver=" + version +
           ", status=" + status + 
           ", session=" + session +
           ", pairs: \n" + body;
  }
  
  static final PairList newBody (int capacity) {
    return new PairList(capacity);
  }
  
  static final class Pair {
    private final int key;
    private final String value;
    private String text;
    
    /**
     * Values are never null, which lets PairList treat a non-null lookup result as proof that the
     * key exists.
     */
    private Pair (int key, String value) throws NullPointerException {
      if (null==value) throw new NullPointerException("packet value");
      this.key = key;
      this.value = value;
    }
    
    int getKey() {
      return key;
    }
    
    String getValue() {
      return value;
    }
    
    /**
     * A value that is not an int becomes a ProtocolException2 carrying the original exception.
     */
    int getIntValue() throws ProtocolException2 {
      try {
        return Integer.parseInt(getValue());
      } catch (NumberFormatException e) {
        throw new ProtocolException2("Cannot parse properly key " + key + " from packet " + this, e);
      }
    }
    
    int getIntValueOr (int defaultValue) {
      int result = defaultValue;
      try {
        result = Integer.parseInt(getValue());
      } catch (NumberFormatException e) {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, "Cannot parse properly int value of pair " + this + " because of " + e);
      }
      return result;
    }
    
    long getLongValueOr(long defaultValue) {
      long result = defaultValue;
      try {
        result = Long.parseLong(getValue());
      } catch (NumberFormatException e) {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, "Cannot parse properly long value of pair " + this + " because of " + e);
      }
      return result;
    }
    
    boolean getBooleanValueOr(boolean defaultValue) {
      boolean result = defaultValue;
      String s = getValue();
      // Only the exact strings true, 1, false and 0 are understood, matching the 1 and 0 that
      // PairList.add writes for booleans; anything else, such as TRUE, keeps the default and logs
      // a warning.
      if ("true".equals(s) || "1".equals(s)) result = true;
      else if ("false".equals(s) || "0".equals(s)) result = false;
      else {
        EIMLogger.getLogger().traceWarn(EIMLogger.Loc.YIM_IO_LOW, "Cannot parse properly boolean value of pair " + this);
      }
      
      return result;
    }
    
    public String toString() {
      return String.valueOf(key) + '=' + value;
    }

    public String getKeyText() {
      // The key's decimal text is computed on first use and cached.
      if (null==text) {
        text = String.valueOf(key);
      }
      return text;
    }
    
    private int getTextLength() {
      return getKeyText().length() + getValue().length();
    }
  }
  
  static final class PairList {
    private final ArrayList pairs;
    
    /**
     * Capacity only sizes the initial list; more pairs can still be added.
     */
    public PairList(int capacity) {
      pairs = new ArrayList(capacity);
    }
    
    public String toString() {
      return DbgEx.toString(null, pairs, 1);
    }
    
    void add(int key, String value) {
      pairs.add(new Pair(key, value));
    }
    
    /**
     * Numbers are stored as decimal text, so getIntValue and getLongValueOr can read them back.
     */
    void add(int key, int value) {
      add(key, String.valueOf(value));
    }
    
    void add(int key, long value) {
      add(key, String.valueOf(value));
    }
    
    void add(int key, boolean value) {
      add(key, value ? "1" : "0");
    }
    
    /**
     * Adds the username first, and for keys 7 and 5 the protocol pair directly after it; a null
     * username fails in the Pair constructor.
     */
    void add(int key, YimUserUid uid) {
      add(key, uid.getUsername());
      // for keys 7 and 5 a non-YIM protocol is sent as an extra pair 241
      if (key==7 || key==5) {
        EIMUidService protocol = uid.getProtocol();
        if (protocol!=EIMUidService.YIM) {
          add(241, YimUidFactory.getProtocolCode(protocol));
        }
      }
    }
    
    void add(int key, Group group) {
      add(key, group.getId());
    }
    
    void add(int key, ConferenceId conferenceId) {
      add (key, conferenceId.getId());
    }
    
    void add(int key, URL url) {
      add(key, url.toExternalForm());
    }

    private int getSize() {
      return pairs.size();
    }
    
    /**
     * Linear scan that returns the first pair with the key, so later duplicates are only visible
     * through enumerate.
     */
    private Pair findPair (int key) {
      for (int i=0; i<pairs.size(); i++) {
        Pair p = (Pair) pairs.get(i);
        if (p.getKey()==key) {
          return p;
        }
      }
      return null;
    }
    
    /**
     * Throws ProtocolException2 naming the missing key and listing the whole body.
     */
    private Pair getPair(int key) throws ProtocolException2 {
      Pair result = findPair(key);
      if (null==result) {
        throw new ProtocolException2("Cannot find key: " + key + " in " + this);
      } else {
        return result;
      }
    }
    
    private String getValue(int key) {
      Pair p = findPair(key);
      return null!=p ? p.getValue() : null;
    }

    private String getStringValue(int key) throws ProtocolException2 {
      Pair p = getPair(key);
      return p.getValue();
    }
    
    /**
     * Equivalent to a presence check, because stored values are never null.
     */
    private boolean hasKey(int key) {
      return null!=getValue(key);
    }
    
    private Enumeration enumerate() {
      // Enumerates pairs in insertion order, including every duplicate key.
      return Collections.enumeration(pairs);
    }
    
    private int getLength() {
      int result = 0;
      for (int i=0; i<pairs.size(); i++) {
        Pair p = (Pair) pairs.get(i);
        result += p.getTextLength();
      }
      return result;
    }

    private int getIntValue(int key) throws ProtocolException2 {
      Pair p = getPair(key);
      return p.getIntValue();
    }

    private int getIntValueOr (int key, int defaultValue) {
      Pair p = findPair(key);
      return null!=p ? p.getIntValueOr(defaultValue) : defaultValue;
    }
  }
}
