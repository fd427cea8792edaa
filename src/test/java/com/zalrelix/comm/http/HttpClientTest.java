package com.zalrelix.comm.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrelix.comm.EventTransferProgress;
import com.zalrelix.comm.IListenerTransfer;
import com.zalrelix.comm.PropertiesConnection;
import com.zalrelix.comm.http.content.HttpContentInFile;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.FileTransferState;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpClientTest {

    private HttpServer server;
    private IHttpClient client;
    private final List<String> seen = new ArrayList<String>();

    @Before
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cookie", ex -> {
            seen.add(ex.getRequestMethod() + " cookie=" + ex.getRequestHeaders().getFirst("Cookie"));
            ex.getResponseHeaders().add("Set-Cookie", "id=42; Path=/; HttpOnly");
            reply(ex, 200, "hello".getBytes("UTF-8"));
        });
        server.createContext("/form", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type"));
            reply(ex, 200, ex.getRequestBody().readAllBytes());
        });
        server.createContext("/file", ex -> reply(ex, 200, new byte[64 * 1024]));
        server.start();
        client = FactoryHttp.createClient(new PropertiesConnection("127.0.0.1", server.getAddress().getPort()));
    }

    @After
    public void stop() {
        client.closeConnection();
        server.stop(0);
    }

    @Test
    public void exchangesWithServer() throws Exception {
        // GET: a cookie goes out, one comes back
        final IHttpRequestClient get = FactoryHttp.createRequest("GET", client.createUrl("/cookie"));
        get.addCookie(new Cookie("session", "abc"));
        IHttpResponseClient response = client.execute(get);
        assertEquals(200, response.getStatusCode());
        assertEquals("hello", body(response));
        assertEquals("GET cookie=session=abc", seen.get(0));
        final Cookie received = (Cookie) response.getCookies().iterator().next();
        assertEquals("id", received.getName());
        assertEquals("42", received.getValue());
        assertTrue(client.isConnected());

        // form POST
        final HttpListParam form = new HttpListParam();
        form.setParam("user", "a b");
        form.setParam("pw", "x&y=1");
        final IHttpRequestClient post = FactoryHttp.createRequest("POST", client.createUrl("/form"));
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        post.setContentOut(new HttpContentOutSimple(form.constructQuery().getBytes("UTF-8")));
        response = client.execute(post);
        assertEquals("POST application/x-www-form-urlencoded", seen.get(1));
        assertEquals("user=a+b&pw=x%26y%3D1", body(response));

        // download to a file, cancelled by the listener after 4 KiB
        final File file = File.createTempFile("download", ".bin");
        file.deleteOnExit();
        final List<EventTransferProgress> events = new ArrayList<EventTransferProgress>();
        final IListenerTransfer listener = event -> {
            events.add(event);
            return event.getCountTotal() >= 4096;
        };
        final IHttpRequestClient download = FactoryHttp.createRequest("GET", client.createUrl("/file"));
        download.setContentIn(new HttpContentInFile(file, listener, 1024));
        try {
            client.execute(download);
            fail("cancelled download returned");
        } catch (InterruptedIOException expected) {
        }
        assertEquals(FileTransferState.Started, events.get(0).getState());
        assertEquals(FileTransferState.InProgress, events.get(1).getState());
        final EventTransferProgress last = events.get(events.size() - 1);
        assertEquals(FileTransferState.Cancelled, last.getState());
        assertTrue(last.getCountTotal() >= 4096 && last.getCountTotal() < 64 * 1024);
        assertEquals(last.getCountTotal(), file.length());

        // 404 is a response, not an exception
        response = client.execute(FactoryHttp.createRequest("GET", client.createUrl("/missing")));
        assertEquals(404, response.getStatusCode());

        // listener-based execute
        final CountDownLatch done = new CountDownLatch(1);
        final List<String> calls = new ArrayList<String>();
        client.execute(FactoryHttp.createRequest("GET", client.createUrl("/cookie")), new IHttpResponseListener() {
            public void receivedHead(final IHttpResponseClient r) {
                calls.add("head " + r.getStatusCode());
            }

            public void receivedContent(final IHttpResponseClient r) {
                calls.add("content " + body(r));
                done.countDown();
            }

            public void error(final Throwable e) {
                calls.add("error " + e);
                done.countDown();
            }

            public void disconnected() {
                calls.add("disconnected");
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("[head 200, content hello]", calls.toString());

        client.closeConnection();
        assertFalse(client.isConnected());
    }

    private static String body(final IHttpResponseClient response) {
        try {
            return new String(((IHttpContentInSimple) response.getContentIn()).getAsBytes(), "UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void reply(final HttpExchange ex, final int status, final byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
