/*
 * Reply named MSG whose arguments give an account, a URL-encoded text and a numeric code, followed
 * by a binary payload that getBytes returns.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.commonutil.lang.string.StringCodecUtil;
import com.zalrelix.eim.service.msn.EmailAddress;
import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.session.ReplyCommand;
import com.zalrelix.eim.util.bytes.NumberUtil;

public class MessageCommand extends ReplyCommand {

    public MessageCommand(Endpoint context) {
        super(context);
        // The command name is fixed here at construction.
        this.setCommand("MSG");
    }

    @Override
    protected boolean allowsLength() {
        return false;
    }

    @Override
    protected boolean hasBinaryPayload() {
        return true;
    }

    public EmailAddress getAccount() {
        return EmailAddress.parse(getArgument(0));
    }
    
    public String getDecodedText() {
        return StringCodecUtil.decodeURL(getArgument(1));
    }

    public int getCode() {
        return NumberUtil.parseInt(getArgument(2));
    }

    /**
     * Tests the same argument 0 that getAccount parses, against the literal "Hotmail".
     */
    public boolean isHotmail() {
        return "Hotmail".equals(getArgument(0));
    }

    public byte[] getBytes() {
        return getPayload();
    }

}
