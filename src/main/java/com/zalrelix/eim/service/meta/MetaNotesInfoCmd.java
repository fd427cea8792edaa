/*
 * Carries a single notes string for the notes meta info key. The request constructor stores the
 * text for onWriteFields to write. The response constructor hands the packet to
 * MetaInfoRequestCmd, and onReadFields fills notes from the stream.
 */
package com.zalrelix.eim.service.meta;

import com.zalrelix.eim.service.oscar.protocol.core.SnacPacket;
import com.zalrelix.eim.util.bytes.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Request user's personal "About" info.
 *
 */
public class MetaNotesInfoCmd extends MetaInfoRequestCmd {

    /* response */
    protected MetaNotesInfoCmd (SnacPacket packet) {
        super (packet);
    }

    /* request */
    protected MetaNotesInfoCmd (long uin, int subType, String notes) {
        super (uin, IcqConfig.META_NOTES_INFO, subType);
        this.notes = notes;
    }

    @Override
    protected void onReadFields (InputStream in) throws IOException {
        // readString here and writeString in onWriteFields must stay mirror images so that a
        // written record reads back unchanged.
        notes = StreamUtil.readString (in);
    }

    @Override
    protected void onWriteFields (OutputStream out) throws IOException {
        StreamUtil.writeString (out, notes);
    }

    public String getNotes () {
        return notes;
    }

    public String toString () {
        return ("MetaNotesInfoCmd: notes=" + getNotes ()+
            " in: "+super.toString ());
    }

    private String notes;
}
