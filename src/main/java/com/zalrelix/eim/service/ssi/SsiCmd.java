/*
 * Base for commands in SNAC family 0x13. Each subclass passes its subcommand number, and the
 * constructor pairs it with this family. The trailing notes on some constants match the classes
 * that use them: 6 is data, 15 unchanged, 18 post-mod, 20 and 21 name pair, and 24 and 25 auth
 * request.
 */
package com.zalrelix.eim.service.ssi;

import com.zalrelix.eim.service.oscar.protocol.snac.generic.FamilyVersion;
import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;

public abstract class SsiCmd extends SnacCommand
   {

// SNAC constants

   public static final int      SNAC_TYPE_19   = 0x13;

   /**
    * Shared family record that binds 0x13 to the values passed to FamilyVersion.create.
    */
   public static final FamilyVersion SNAC_FLAGS_19 = FamilyVersion.create(SsiCmd.SNAC_TYPE_19, 4, 272, 2049);

// Subcommand constants
   
   public static final int CMD_2    = 2;
   public static final int CMD_4    = 4;
   public static final int CMD_5    = 5;
   public static final int CMD_7    = 7;
   public static final int CMD_8    = 8;
   /**
    * Subcommand 9 is used by SsiAddItemsCmd and subcommand 10 by SsiModifyItemsCmd.
    */
   public static final int CMD_9    = 9;
   public static final int CMD_10   = 10;
   public static final int CMD_17   = 17;
   public static final int CMD_18   = 18; // PostModCmd
   public static final int CMD_22   = 22;

   public static final int CMD_20   = 20; // SsiNamePairCmd
   public static final int CMD_21   = 21; // SsiNamePairCmd
   public static final int CMD_24   = 24; // SsiAuthRequestCmd
   public static final int CMD_26   = 26;
   public static final int CMD_27   = 27;
   public static final int CMD_25   = 25; // SsiAuthRequestCmd
   public static final int CMD_28   = 28;

   public static final int CMD_3    = 3;
   public static final int CMD_6    = 6;  // SsiDataCmd
   public static final int CMD_15   = 15; // SsiUnchangedCmd
   public static final int CMD_14   = 14;

// Constructors
   protected SsiCmd(int subCmd)
      { super(SsiCmd.SNAC_TYPE_19, subCmd); }

   }
