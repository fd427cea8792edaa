/*
 * Shared names for protocol fields and tokens, plus a few integer values. Packet, MessageAccessor
 * and TokenMessage extend or implement this interface, so every constant is in scope in each
 * packet and message class. Those classes write most of these names as string literals, so editing
 * a constant alone does not change what they send or read.
 */
package com.zalrelix.eim.service.protocol;

public interface ProtocolKeys {
   /**
    * Interface fields are implicitly public static final. Byte value 92 is the backslash character
    * that BasePacket.serialize places before every key and value.
    */
   byte backslash = 92;
   String sessionKeyToken = "sesskey";
   String statusToken = "status";
   String idToken = "id";
   String finalToken = "final";
   String statusTextToken = "StatusText";
   String mtfToken = "mtf";
   String kaToken = "ka";
   String lcToken = "lc";
   String ncToken = "nc";
   String userIdToken = "userid";
   String profileIdToken = "profileid";
   String uniqueNickToken = "uniquenick";
   String login2Token = "login2";
   String usernameToken = "username";
   String responseToken = "response";
   String clientVerToken = "clientver";
   String langIdToken = "langid";
   String imLangToken = "imlang";
   String reconnToken = "reconn";
   String logoutToken = "logout";
   String bmToken = "bm";
   String fToken = "f";
   String tToken = "t";
   String cvToken = "cv";
   String msgToken = "msg";
   /**
    * The texts that createTypingNotice sends inside ACTION_MESSAGE packets.
    */
   String typingToken = "%typing%";
   String stopTypingToken = "%stoptyping%";
   /**
    * Prefix of the zap text; PacketFactory sends it with 0 appended.
    */
   String zapSendToken = "!!!ZAP_SEND!!!=RTE_BTN_ZAPS_";
   String cmdTypeToken = "cmdtype";
   String reqIdToken = "reqid";
   String contentTypeToken = "contenttype";
   String fileNameToken = "filename";
   String acceptToken = "accept";
   int valueThree = 3;
   int valueFour = 4;
   int valueFive = 5;
   int valueOne = 1;
   int valueFourAlt = 4;
   String persistToken = "persist";
   String uidToken = "uid";
   String cmdToken = "cmd";
   String dsnToken = "dsn";
   String lidToken = "lid";
   String ridToken = "rid";
   String bodyToken = "body";
   String persistrToken = "persistr";
   String groupIdToken = "GroupID";
   String groupNameToken = "GroupName";
   String contactIdToken = "ContactID";
   String userIdAttrToken = "UserID";
   String userNameAttrToken = "UserName";
   String emailAttrToken = "Email";
   String displayNameAttrToken = "DisplayName";
   String nickNameAttrToken = "NickName";
   String realNameAttrToken = "RealName";
   String privacyModeAttrToken = "PrivacyMode";
   String showOnlyToListAttrToken = "ShowOnlyToList";
   String imageUrlAttrToken = "ImageURL";
   String lastImageUpdatedAttrToken = "LastImageUpdated";
   String visibilityAttrToken = "Visibility";
   String ageAttrToken = "Age";
   String genderAttrToken = "Gender";
   String locationAttrToken = "Location";
   String mailAttrToken = "Mail";
   String deletedAttrToken = "Deleted";
   String errorMessageAttrToken = "ErrorMessage";
   String setInfoToken = "setinfo";
   String infoToken = "info";
   String blocklistToken = "blocklist";
   String idListToken = "idlist";
   int valueMinusOne = -1;
   int valueZero = 0;
   int valueOneB = 1;
   int valueOneC = 1;
   int valueTwo = 2;
   String errorToken = "error";
   String errToken = "err";
   String errMsgToken = "errmsg";
   String fatalToken = "fatal";
   String statStringToken = "statstring";
   String locStringToken = "locstring";
   String capsToken = "caps";
   int valueZeroB = 0;
   int valueOneD = 1;
   int valueTwoB = 2;
   int valueFiveB = 5;
   String addBuddyToken = "addbuddy";
   String newProfileIdToken = "newprofileid";
   String reasonToken = "reason";
   String delBuddyToken = "delbuddy";
   String delProfileIdToken = "delprofileid";
}
