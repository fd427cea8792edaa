/*
 * Creates every outgoing request and stamps each with the current session key. Client version,
 * auth algorithm and language settings come from the ProtocolProperties passed in. Most account
 * operations become CommandPackets whose body the inner KeyValueBuilder assembles as key=value
 * pairs. Buddy messages, typing notices and media offers become InstantMessagePackets, and allow
 * and block changes go through BlocklistPacket. The key starts at 0 and each packet copies it when
 * built, so packets made before setSessionKey carry 0.
 */
package com.zalrelix.eim.service.protocol;

import com.zalrelix.eim.service.buddy.ProtocolProperties;
import com.zalrelix.eim.util.StringUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PacketFactory {
   /**
    * Queried for client version, auth algorithm and language settings each time a packet needing
    * them is built.
    */
   final ProtocolProperties client;
   int sessionKey = 0;

   public PacketFactory(ProtocolProperties client) {
      this.client = client;
   }

   public void setSessionKey(int sessKey) {
      this.sessionKey = sessKey;
   }

   /**
    * The challenge bytes are passed through as the login's response field; the other values come
    * from four client settings.
    */
   public Packet createLogin(String profileId, byte[] challenge) {
      return new LoginPacket(profileId, challenge, this.client
            .getInt("EIMMsClientAuthAlg"), this.client
            .getInt("EIMMsClientVersion"), this.client
            .getInt("EIMMsClientLangID"), this.client
            .getString("EIMMsClientLangName"));
   }

   public Packet createLogout() {
      return new LogoutPacket(this.sessionKey);
   }

   public Packet createInstantMessage(String buddy, String message) {
      return new InstantMessagePacket(MessageType.INSTANT_MESSAGE,
            this.sessionKey, buddy, this.client.getInt("EIMMsClientVersion"),
            message);
   }

   /**
    * Sent as an ACTION_MESSAGE whose text is %typing% or %stoptyping%.
    */
   public Packet createTypingNotice(String convoBuddy, boolean typing) {
      String typingStr = typing ? "%typing%" : "%stoptyping%";
      return new InstantMessagePacket(MessageType.ACTION_MESSAGE,
            this.sessionKey, convoBuddy, this.client.getInt("EIMMsClientVersion"),
            typingStr);
   }

   /**
    * Sends the fixed zap text as an ACTION_MESSAGE.
    */
   public Packet createZapMessage(String convoBuddy) {
      return new InstantMessagePacket(MessageType.ACTION_MESSAGE,
            this.sessionKey, convoBuddy, this.client.getInt("EIMMsClientVersion"),
            "!!!ZAP_SEND!!!=RTE_BTN_ZAPS_0");
   }

   /**
    * CommandPacket arguments are session key, cmd, dsn, lid and body; this request and the next
    * two send an empty body.
    */
   public Packet createGetContacts() {
      return new CommandPacket(this.sessionKey, 1, 0, 1, "");
   }

   public Packet createGetProfileInfo() {
      return new CommandPacket(this.sessionKey, 1, 2, 6, "");
   }

   public Packet createGetServerInfo() {
      return new CommandPacket(this.sessionKey, 1, 1, 4, "");
   }

   /**
    * Uses lid 5 to allow and 3 otherwise, with body UserID=<id>.
    */
   public Packet createSetUserPermission(String userID, boolean allow) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      kvBuilder.put("UserID", userID);
      return new CommandPacket(this.sessionKey, 1, 4, allow ? 5 : 3, kvBuilder
            .toString());
   }

   public Packet createSetStatus(int userStatus) {
      return new StatusPacket(userStatus, this.sessionKey);
   }

   /**
    * Only bit 0 of privacyFlags matters. E.g. flags 3 gives 3 & 1 = 1, so 655361; flags 2 gives 0,
    * so 655360. The body reads PrivacyMode=655361, U+001C, then ShowOnlyToList=True.
    */
   public Packet createSetPrivacyMode(int privacyFlags, boolean showOnlyToList) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      int privacyMode = (privacyFlags & 1) > 0 ? 655361 : 655360;
      kvBuilder.putInt("PrivacyMode", privacyMode);
      kvBuilder.putBoolean("ShowOnlyToList", showOnlyToList);
      return new CommandPacket(this.sessionKey, 514, 1, 10, kvBuilder
            .toString());
   }

   /**
    * Not a command: a plain packet led by setinfo, with info holding DisplayName=<name>; a null
    * name becomes empty.
    */
   public Packet createSetDisplayName(String userDisplayName) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      kvBuilder.put("DisplayName", userDisplayName);
      BasePacket packet = new BasePacket();
      packet.putEscaped("setinfo", "");
      packet.putInt("sesskey", this.sessionKey);
      packet.putEscaped("info", kvBuilder.toString());
      return packet;
   }

   public Packet createGetUserInfo(String userID) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      kvBuilder.put("UserID", userID);
      return new CommandPacket(this.sessionKey, 1, 35, 43, kvBuilder
            .toString());
   }

   public Packet createSetStatusText(String statusText) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      kvBuilder.put("StatusText", statusText);
      return new CommandPacket(this.sessionKey, 514, 35, 44, kvBuilder
            .toString());
   }

   /**
    * Tags the query Email when StringUtils.isEmail accepts it and UserName otherwise, e.g.
    * UserName=alice.
    */
   public Packet createFindUser(String searchInfo) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      String typeTag;
      if (StringUtils.isEmail(searchInfo)) {
         typeTag = "Email";
      } else {
         typeTag = "UserName";
      }

      kvBuilder.put(typeTag, searchInfo);
      return new CommandPacket(this.sessionKey, 1, 5, 7, kvBuilder.toString());
   }

   public Packet createGetSettings() {
      return new CommandPacket(this.sessionKey, 1, 7, 18, "");
   }

   public Packet createAddBuddy(String buddyProfileId) {
      return new AddBuddyPacket(this.sessionKey, buddyProfileId);
   }

   /**
    * GroupName is always sent, as empty when null. NickName is sent only when non-null and
    * Visibility only when positive. E.g. ("x", "G", null, 0) gives ContactID=x, U+001C,
    * GroupName=G.
    */
   public Packet createUpdateContact(String convoBuddy, String groupname,
         String nikname, int touchpointVisibility) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      kvBuilder.put("ContactID", convoBuddy);
      kvBuilder.put("GroupName", groupname);
      if (nikname != null) {
         kvBuilder.put("NickName", nikname);
      }

      if (touchpointVisibility > 0) {
         kvBuilder.putInt("Visibility", touchpointVisibility);
      }

      return new CommandPacket(this.sessionKey, 514, 0, 9, kvBuilder.toString());
   }

   public Packet createDeleteBuddy(String buddy) {
      return new DeleteBuddyPacket(this.sessionKey, buddy);
   }

   public Packet createAddContact(String convoBuddy) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      kvBuilder.put("ContactID", convoBuddy);
      return new CommandPacket(this.sessionKey, 515, 0, 8, kvBuilder.toString());
   }

   /**
    * Create, rename and delete share dsn 2 and lid 16. Create and rename both use cmd 2 and differ
    * only in whether GroupID is present; delete uses cmd 3.
    */
   public Packet createCreateGroup(String groupName) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      kvBuilder.put("GroupName", groupName);
      return new CommandPacket(this.sessionKey, 2, 2, 16, kvBuilder.toString());
   }

   public Packet createRenameGroup(String groupId, String groupName) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      kvBuilder.put("GroupID", groupId);
      kvBuilder.put("GroupName", groupName);
      return new CommandPacket(this.sessionKey, 2, 2, 16, kvBuilder.toString());
   }

   public Packet createDeleteGroup(String groupId) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      kvBuilder.put("GroupID", groupId);
      return new CommandPacket(this.sessionKey, 3, 2, 16, kvBuilder.toString());
   }

   /**
    * Flags of -1 leave out w and c. Allowing x gives idlist a+|x|b-|x, and blocking x gives
    * a-|x|b+|x.
    */
   public Packet createAllowBuddy(String buddy) {
      return new BlocklistPacket(this.sessionKey, -1, -1, false, false, Collections.singletonList(buddy), (List)null);
   }

   public Packet createBlockBuddy(String buddy) {
      return new BlocklistPacket(this.sessionKey, -1, -1, false, false, (List)null, Collections.singletonList(buddy));
   }

   /**
    * Puts the single buddy under both a- and b-, giving a-|x|b-|x.
    */
   public Packet createSetBuddyList(String buddy) {
      return new BlocklistPacket(this.sessionKey, -1, -1, Collections.singletonList(buddy));
   }

   public Packet createBuddyListUpdate(int wFlag, int cFlag, boolean clearAllow,
         boolean clearBlock, List allowList, List blockList) {
      return new BlocklistPacket(this.sessionKey, wFlag, cFlag, clearAllow,
            clearBlock, allowList, blockList);
   }

   /**
    * The media offer body uses the default separator. createMediaResponse joins with & instead,
    * e.g. cmdtype=5&reqid=r&contenttype=4&filename=f&accept=yes.
    */
   public Packet createSendMedia(String receiverUserId, String fileTransUniqID) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder();
      kvBuilder.putInt("cmdtype", 4);
      kvBuilder.putInt("contenttype", 4);
      kvBuilder.put("filename", fileTransUniqID);
      return new InstantMessagePacket(MessageType.MEDIA_MESSAGE,
            this.sessionKey, receiverUserId,
            this.client.getInt("EIMMsClientVersion"), kvBuilder.toString());
   }

   public Packet createMediaResponse(String recipUserID, String uniqID,
         String fileTransUniqID, boolean acceptResponse) {
      KeyValueBuilder kvBuilder = new KeyValueBuilder("&");
      kvBuilder.putInt("cmdtype", 5);
      kvBuilder.put("reqid", uniqID);
      kvBuilder.putInt("contenttype", 4);
      kvBuilder.put("filename", fileTransUniqID);
      kvBuilder.put("accept", acceptResponse ? "yes" : "no");
      return new InstantMessagePacket(MessageType.MEDIA_MESSAGE,
            this.sessionKey, recipUserID,
            this.client.getInt("EIMMsClientVersion"), kvBuilder.toString());
   }

   /**
    * Keeps pairs flat in one list, key then value, so its size stays even and toString can step by
    * two.
    */
   private class KeyValueBuilder {
      private final String separator;
      private final List pairs;

      public KeyValueBuilder(String separator) {
         this.pairs = new LinkedList();
         this.separator = separator;
      }

      /**
       * Defaults to U+001C, the same separator TokenMessage.parseMessages splits on.
       */
      public KeyValueBuilder() {
         this("\u001c");
      }

      /**
       * A null value is stored as an empty string, which gives key= in the output.
       */
      void put(String key, String value) {
         this.pairs.add(key);
         this.pairs.add(value != null ? value : "");
      }

      void putInt(String key, int value) {
         this.pairs.add(key);
         this.pairs.add(String.valueOf(value));
      }

      void putBoolean(String key, boolean value) {
         this.put(key, value ? "True" : "False");
      }

      /**
       * Joins key=value pairs with the separator between them but not after the last; an empty
       * builder gives an empty string.
       */
      public String toString() {
         StringBuilder buf = new StringBuilder();
         int num = this.pairs.size();

         for (int i = 0; i < num; i += 2) {
            buf.append((String) this.pairs.get(i)).append("=").append(
                  (String) this.pairs.get(i + 1));
            if (i < num - 2) {
               buf.append(this.separator);
            }
         }

         return buf.toString();
      }
   }
}
