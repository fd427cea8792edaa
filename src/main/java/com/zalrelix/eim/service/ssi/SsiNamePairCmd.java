/*
 * Carries a name and a comment as ASCII strings. Locally built commands use subcommand 20 and
 * parsed ones use 21. Parsing expects a one-byte length before each string, while writeBody writes
 * a one-byte length before the name and a two-byte length before the comment.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.exception.ByteUtil;
import com.zalrelix.eim.util.exception.ShortUtil;
import com.zalrelix.eim.util.exception.StringUtil;

import java.io.IOException;
import java.io.OutputStream;

public class SsiNamePairCmd extends SsiCmd
   {

// Instance Variables

   private String Name;
   private String Comment;

// Constructors

   public SsiNamePairCmd(String Name, String Comment)
      {
      super(SsiCmd.CMD_20);

      this.Name    = Name;
      this.Comment = Comment;
      }

   public SsiNamePairCmd(SnacPacket packet)
      {
      super(SsiCmd.CMD_21);

      int ofs = 0;
      ByteBlock body = packet.getBody();
      // With a name length n at byte 0, the name occupies bytes 1 to n and the comment length sits
      // at n+1, so n=3 puts the comment from byte 5.
      short len = ShortUtil.readUnsignedByte(body, ofs++);
      Name = StringUtil.readString(body.slice(ofs, len), "US-ASCII");
      ofs += len;

      len = ShortUtil.readUnsignedByte(body, ofs++);
      Comment = StringUtil.readString(body.slice(ofs, len), "US-ASCII");
      }

   public void writeBody(OutputStream out)
      throws IOException
      {
      byte[] bytes = ByteUtil.encodeAscii(Name);
      ByteUtil.writeByte(out, bytes.length);
      out.write(bytes);

      // A null comment is stored back as an empty string, so getComment returns "" after a write.
      if (Comment == null) Comment = "";
      bytes = ByteUtil.encodeAscii(Comment);
      ByteUtil.writeShort(out, bytes.length);
      out.write(bytes);
      }

   // -----------------------------------------------------------------------
   // Properties
   // -----------------------------------------------------------------------

   public String getComment()
      {
      return Comment;
      }

   public String getName()
      {
      return Name;
      }
   }
