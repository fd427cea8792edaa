/*
 * Reply that always fails: once the base reply handling has run, processing throws an
 * InvalidSyntaxException built from this reply, so the caller of process always gets that error.
 */
package com.zalrelix.eim.service.d.f.command;

import com.zalrelix.eim.service.msn.Endpoint;
import com.zalrelix.eim.service.msn.error.InvalidSyntaxException;
import com.zalrelix.eim.service.session.Connection;
import com.zalrelix.eim.service.session.ReplyCommand;

import java.io.IOException;

public class Abort extends ReplyCommand {

    public Abort(Endpoint context) {
        super(context);
    }

    @Override
    protected void process(Connection connection) throws IOException {
        super.process(connection);
        throw new InvalidSyntaxException(this);
    }

}
