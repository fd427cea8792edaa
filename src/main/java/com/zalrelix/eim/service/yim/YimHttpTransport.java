/*
 * Sends each HTTP request through a new client built from the request URL, the fixed 15000 setting
 * and the inherited proxy, then closes that client.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.comm.ProxyEx;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.eim.service.packet.PacketFactory;

import java.io.IOException;

final class YimHttpTransport extends AbstractYimConnection {

    public YimHttpTransport(final YimSettings settings,
                            final ProxyEx proxy,
                            final PacketFactory handler) {
        super(settings, proxy, handler);
    }

    @Override
    protected IHttpResponseClient executeHttp(final HttpRequestBuilder builder)
        throws IOException, ProtocolCodecException
    {
        final IHttpClient client = FactoryHttp.createClient(YimHttpParams.create(builder.getRequest().getUrl(), 15000, proxy));
        try {
            return client.execute(builder.getRequest());
        }
        finally {
            // Runs whether execute returns or throws, so no client outlives a call and nothing is
            // reused between requests.
            client.closeConnection();
        }
    }
}
