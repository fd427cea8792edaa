/*
 * Carries a uin and a message. Parsed packets get subcommand 25 and locally built commands get 24.
 * The body is the uin field, a short length and the encoded message, and writing appends a zero
 * byte and a zero short that parsing does not read.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.ByteBlock;
import com.zalrelix.eim.service.oscar.protocol.UinField;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.exception.ByteUtil;
import com.zalrelix.eim.util.exception.StringUtil;

import java.io.IOException;
import java.io.OutputStream;

public class SsiAuthRequestCmd extends SsiCmd
   {

// Instance Variables

   private final String uin;
   private final String message;

// Constructors

   public SsiAuthRequestCmd(SnacPacket packet)
      {
      super(SsiCmd.CMD_25);

      ByteBlock body = packet.getBody();
      UinField uinField = StringUtil.parseUin(body);
      // When no uin field can be parsed, both uin and message are null.
      if (uinField != null)
         {
         uin = uinField.getUin();
         // Dropping the uin field's length leaves the message's two-byte length at offset 0, so a
         // length of 5 slices bytes 2 through 6.
         body = body.sliceFrom(uinField.getLength());

         ByteBlock str = body.slice(2, ByteUtil.readShort(body, 0));
         message = ByteUtil.decodeString(str);
         }
      else
         uin = message = null;
      }

   public SsiAuthRequestCmd(String uin, String message)
      {
      super(SsiCmd.CMD_24);

      this.uin     = uin;
      this.message = message;
      }

   public void writeBody(OutputStream out)
      throws IOException
      {
      StringUtil.writeUin(out, uin);

      // A null message is sent as length 0 with no bytes.
      byte[] buf     = (message == null) ? new byte[0]
                                         : ByteUtil.encodeString(message);
      ByteUtil.writeShort(out, buf.length);
      out .write(buf);

      ByteUtil.writeByte (out, 0);
      ByteUtil.writeShort(out, 0);
      }


   public String getMessage()
      { return message; }

   public String getUin()
      { return uin; }
   }
