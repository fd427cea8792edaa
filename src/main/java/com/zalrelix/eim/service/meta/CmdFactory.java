/*
 * Builds typed command objects for family 0x0015 subtype 0x0003 packets, the only command id it
 * advertises. createCmd gets the packet's CmdKey from IcqConfig and compares it, in a fixed order,
 * with a list of IcqConfig keys. On a match it builds the matching response class from the same
 * packet. Any other family, subtype or key gives null, so callers must handle a null result.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.snac.command.SnacCommand;
import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.service.oscar.protocol.factory.CommandFactory;
import com.zalrelix.eim.service.oscar.protocol.factory.CommandId;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CmdFactory implements CommandFactory {
    
    /**
     * Returned as-is by getSupportedCmds and cannot be modified by callers; an id added here also
     * needs a branch in createCmd, or its packets still produce null.
     */
    private static final List SUPPORTED_CMDS= Collections.unmodifiableList(Arrays.asList(new CommandId[] {
        new CommandId(0x0015, 0x0003)   // ICQ meta data resposne
    }
    ));
    
    public List getSupportedCmds () {
        return SUPPORTED_CMDS;
    }
    
    public SnacCommand createCmd (SnacPacket packet) {
        if (packet.getFamily () == 0x0015) {
            switch (packet.getSubtype ()) {
                case 0x0003: { // ICQ meta data response
                    // Matching uses CmdKey.equals, which compares both type and subtype, and the
                    // first equal branch wins.
                    CmdKey key = IcqConfig.getKey (packet);
                    if (key.equals (IcqConfig.META_SHORT_INFO)) {
                        return new MetaShortInfoCmd (packet);
                    } else if (key.equals (IcqConfig.META_FLAGGED)) {
                        return new MetaFlaggedCmd (packet);
                    } else if (key.equals (IcqConfig.META_MAIN_INFO)) {
                        return new MetaMainInfoCmd (packet);
                    } else if (key.equals (IcqConfig.META_WORK_INFO)) {
                        return new MetaWorkInfoCmd (packet);
                    } else if (key.equals (IcqConfig.META_MORE_INFO)) {
                        return new MetaMoreInfoCmd (packet);
                    } else if (key.equals (IcqConfig.META_EMAIL_INFO)) {
                        return new MetaEmailInfoCmd (packet);
                    } else if (key.equals (IcqConfig.META_NOTES_INFO)) {
                        return new MetaNotesInfoCmd (packet);
                    } else if (key.equals (IcqConfig.META_INTERESTS_INFO)) {
                        return new MetaInterestsInfoCmd (packet);
                    } else if (key.equals (IcqConfig.META_AFFILIATIONS_INFO)) {
                        return new MetaAffiliationsInfoCmd (packet);
                    } else if (key.equals (IcqConfig.META_HOMEPAGE_INFO)) {
                        return new MetaHomepageInfoCmd (packet);
                    } else if (key.equals (IcqConfig.META_SEARCH_RESULT)) {
                        return new MetaSearchResultCmd (packet);
                    } else if (key.equals (IcqConfig.META_OFFLINE_MSG)) {
                        return new OfflineMsgIcqCmd (packet);
                    } else if (key.equals (IcqConfig.META_OFFLINE_MSG_DONE)) {
                        return new OfflineMsgDoneCmd (packet);
                    } else if (key.equals (IcqConfig.META_ENABLED)) {
                        return new MetaEnabledCmd (packet);
                    }
                    // An unrecognised key leaves the switch and reaches the null return below, as
                    // does any other subtype or family.
                    break;
                }
            }
        }
        return null;
    }
}
