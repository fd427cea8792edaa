/*
 * Decodes the session start packet sent for the LIST action into the user's identities, cookies,
 * recipient, session timestamp and picture share settings. The constructor is private, so parse is
 * the only entry: decode walks every pair once, collects values into locals, and then builds the
 * packet in one step. The fields hold the collections built during decoding, not copies.
 */
package com.zalrelix.eim.service.packet;

import com.zalrelix.comm.http.Cookie;
import com.zalrelix.commonutil.dev.DbgEx;
import com.zalrelix.eim.service.yim.PictureShare;
import com.zalrelix.eim.service.yim.ServiceCode;
import com.zalrelix.eim.service.yim.YimUidFactory;
import com.zalrelix.eim.service.yim.YimUserUid;

import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

public final class InitSessionPacket extends ParsedPacket implements RecipientHolder {
  private final CookieList cookies;
  private final Set identities;
  private final YimUserUid recipient;
  private final String sessionTimestamp;
  private final PictureShare picture;
  
  private InitSessionPacket(IncomingPacket p, Set identities, CookieList cookies, YimUserUid uidRecipient, String sessionTimestamp, PictureShare picture) {
    super(EventType.InitSession, p);
    this.identities = identities;
    this.cookies = cookies;
    this.recipient = uidRecipient;
    this.sessionTimestamp = sessionTimestamp;
    this.picture = picture;
  }
  
  boolean accepts(ServiceCode action) {
    return ServiceCode.LIST==action;
  }
  
  public YimUserUid getRecipient() {
    return recipient;
  }

  public String getSessionTimestamp() {
    return sessionTimestamp;
  }
  
  public CookieList getCookies() {
    return cookies;
  }
  
  public PictureShare getPicture() {
    return picture;
  }
  
  public Set getIdentities() {
    return identities;
  }
  
  public String toString() {
    return super.toString() + 
      "\nuidRecipient=" + recipient +
      ", picture=" + picture +
      "\ntimestampSession=" + sessionTimestamp +
      DbgEx.toString("\nlistIdent=", identities, 0) +
      DbgEx.toString("\nlistCookie=", cookies, 0);
  }
  
  /**
   * Adds each comma-separated identity in lower case to result and returns the same set; null
   * input adds nothing. StringTokenizer skips empty tokens, so "Bob,,ALICE" adds "bob" and
   * "alice", and the LinkedHashSet drops repeats while keeping first-seen order.
   */
  private static final Set splitIdentities (String packed, Set result) {
    if (null!=packed) {
      for (StringTokenizer st = new StringTokenizer(packed, ","); st.hasMoreTokens(); ) {
        String id = st.nextToken();
        result.add(id.toLowerCase());
      }
    }
    return result;
  }

  private static final InitSessionPacket decode(IncomingPacket p, YimUidFactory uidFactory) {
    LinkedHashSet identities = new LinkedHashSet();
    CookieList cookies = new CookieList(3);
    String sessionTimestamp = null;
    YimUserUid recipient = null;
    // -1 marks a share type that was absent or could not be parsed as an int.
    int shareType = -1;
    String checksum = null;
    String path = null;
    for (Enumeration en=p.getPairs(); en.hasMoreElements(); ) {
      Packet.Pair pair = (Packet.Pair) en.nextElement();
      int key = pair.getKey();
      switch (key) {
        case 24: sessionTimestamp = pair.getValue(); break;
        case 3: recipient = uidFactory.tryCreateUid(pair.getValue(), recipient); break;
        // Several key 89 pairs all add to the same set.
        case 89: splitIdentities(pair.getValue(), identities); break;
        case 59: {
          Cookie aCookie = CookieList.parseCookie(pair.getValue());
          // Pairs for which parseCookie returns null are skipped rather than failing the packet.
          if (null != aCookie) {
            cookies.add(aCookie);
          }
          break;
        }
        case 213: shareType = pair.getIntValueOr(-1); break;
        case 192: checksum = pair.getValue(); break;
        case 197: path = pair.getValue(); break;
        // Keys 87, 88 and 185 are accepted but ignored, so they are not logged as unused.
        case 87: break;
        case 88: break;
        case 185: break;
        default:
          if (logUnusedEnabled) logUnused(p.getAction(), pair);
          break;
      }
    }
    // A PictureShare is always built, even with none of keys 213, 192 or 197 present, giving (-1,
    // null, null).
    PictureShare picture = new PictureShare(shareType, checksum, path);
    return new InitSessionPacket(p, identities, cookies, recipient, sessionTimestamp, picture);
  }
  
  static final InitSessionPacket parse (IncomingPacket p, YimUidFactory uidFactory) {
    return decode(p, uidFactory);
  }
}
