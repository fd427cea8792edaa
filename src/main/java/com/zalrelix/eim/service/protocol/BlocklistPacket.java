/*
 * Builds a blocklist request whose idlist value is a single '|'-joined string. It starts with
 * optional w and c flags, then has sections headed a-, a+, b- and b+, each followed by its IDs.
 * One constructor derives the sections from separate allow and block lists plus two clear
 * switches. The other puts a single list under both a- and b-. The finished idlist goes through
 * putEscaped like any other value.
 */
package com.zalrelix.eim.service.protocol;

import java.util.List;

class BlocklistPacket extends BasePacket {
   private static final char separator = '|';

   /**
    * Fields are stored as blocklist, sesskey, idlist, which is also the order serialize writes
    * them.
    */
   BlocklistPacket(int sessionKey, int wFlag, int cFlag, boolean clearAllow,
         boolean clearBlock, List allowList, List blockList) {
      this.putEscaped("blocklist", "");
      this.putInt("sesskey", sessionKey);
      this.putEscaped("idlist", this.buildListChanges(wFlag, cFlag, clearAllow,
            clearBlock, allowList, blockList));
   }

   BlocklistPacket(int sessionKey, int wFlag, int cFlag, List buddyList) {
      this.putEscaped("blocklist", "");
      this.putInt("sesskey", sessionKey);
      this.putEscaped("idlist", this.buildSimpleListChanges(wFlag, cFlag,
            buddyList));
   }

   // flags outside 0/1 are left out of the list
   private StringBuilder buildFlags(int wFlag, int cFlag) {
      StringBuilder sb = new StringBuilder();
      if (wFlag == 0 || wFlag == 1) {
         sb.append("w").append(wFlag).append('|');
      }

      if (cFlag == 0 || cFlag == 1) {
         sb.append("c").append(cFlag).append('|');
      }

      return sb;
   }

   /**
    * Sections come out in the order a-, a+, b-, b+. A clear switch puts "*" in its minus section
    * instead of IDs. Block IDs fill a- and b+, and allow IDs fill a+ and b-. E.g. flags -1, no
    * clears, allow [x] and block [y] give "a-|y|a+|x|b-|x|b+|y". With clearAllow set, the block
    * IDs appear only under b+.
    */
   private String buildListChanges(int wFlag, int cFlag, boolean clearAllow,
         boolean clearBlock, List allowList, List blockList) {
      StringBuilder sb = this.buildFlags(wFlag, cFlag);
      if (clearAllow) {
         sb.append("a-").append('|');
         sb.append('*').append('|');
      } else if (blockList != null && blockList.size() > 0) {
         sb.append("a-").append('|');

         for (int i = 0; i < blockList.size(); ++i) {
            String entry = (String) blockList.get(i);
            sb.append(entry).append('|');
         }
      }

      if (allowList != null && allowList.size() > 0) {
         sb.append("a+").append('|');

         for (int i = 0; i < allowList.size(); ++i) {
            String entry = (String) allowList.get(i);
            sb.append(entry).append('|');
         }
      }

      if (clearBlock) {
         sb.append("b-").append('|');
         sb.append('*').append('|');
      } else if (allowList != null && allowList.size() > 0) {
         sb.append("b-").append('|');

         for (int i = 0; i < allowList.size(); ++i) {
            String entry = (String) allowList.get(i);
            sb.append(entry).append('|');
         }
      }

      if (blockList != null && blockList.size() > 0) {
         sb.append("b+").append('|');

         for (int i = 0; i < blockList.size(); ++i) {
            String entry = (String) blockList.get(i);
            sb.append(entry).append('|');
         }
      }

      return dropLastSeparator(sb);
   }

   /**
    * With flags 1 and 0 and list [x] this yields "w1|c0|a-|x|b-|x"; a null or empty list leaves
    * only the flags.
    */
   private String buildSimpleListChanges(int wFlag, int cFlag, List buddyList) {
      StringBuilder sb = this.buildFlags(wFlag, cFlag);
      int i;
      if (buddyList != null && buddyList.size() > 0) {
         sb.append("a-").append('|');

         for (i = 0; i < buddyList.size(); ++i) {
            sb.append((String) buddyList.get(i)).append('|');
         }

         sb.append("b-").append('|');

         for (i = 0; i < buddyList.size(); ++i) {
            sb.append((String) buddyList.get(i)).append('|');
         }
      }

      return dropLastSeparator(sb);
   }

   // drop the trailing separator; nothing to change gives an empty list
   private static String dropLastSeparator(StringBuilder sb) {
      return sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
   }
}
