/*
 * Runs the session over HTTP: a background thread polls a gateway instead of holding a socket.
 * sendSync stamps the command when allowed, records it and queues it. The thread takes queued
 * commands one at a time, posts each one, calls handleOutgoing for it and decodes the response
 * body into packets for handleIncoming. With nothing queued but a gateway session open, it posts
 * an empty poll instead. Response headers supply the gateway session id and can move the thread to
 * another gateway host.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.PropertiesConnection;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.IHttpResponseClient;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.comm.http.content.IHttpContentInSimple;
import com.zalrelix.eim.ProxySelectingConnection;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.ConnectionSettings;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.msn.error.ConnectionException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class MsnHttpSession extends AbstractMsnSession
{
   /**
    * Read once at class load; when false, the overridden trace and error helpers write nothing.
    */
   private static final boolean httpLogEnabled = EIMLogger.getLogger().canLog(EIMLogger.Loc.MSN_HTTP);

   private HttpPollThread pollThread = null;
   /**
    * Written by sendSync on the caller's thread and drained by the poll thread; the blocking queue
    * does the hand-off between them.
    */
   private BlockingQueue outgoingQueue = new LinkedBlockingQueue();

   public MsnHttpSession(final SessionHandler svc, IPropertiesConnection connection, ConnectionSettings settings)
   {
      super(svc, connection, settings);
   }

   public MsnHttpSession(final Session manager, IPropertiesConnection connection, ConnectionSettings settings)
   {
      super(manager, connection, settings);
   }

   public String getLocalHost()
   {
      try
      {
         return InetAddress.getLocalHost().getHostAddress();
      }
      catch ( UnknownHostException e )
      {
         return "127.0.0.1";
      }
   }

   public int getLocalPort()
   {
      return -1;
   }

   public boolean isConnected()
   {
      // False before the thread's run has set its flag, after disconnect, and after an I/O failure
      // ends the loop.
      return (pollThread != null && pollThread.isRunning());
   }

   public void connect()
   {
      // Each call starts a new poll thread; listeners hear of the connection at once, before any
      // gateway exchange.
      pollThread = new HttpPollThread("Msn Http Connection");
      pollThread.start();

      connectState = 1;
      fireConnected();
   }

   public void disconnect()
   {
      if (pollThread != null)
      {
         // Only lowers the flag; the thread sees it after its current wait of up to 5 seconds and
         // then closes the HTTP client itself.
         pollThread.setRunning(false);
         pollThread = null;
      }

      connectState = 0;
      fireDisconnected();
   }

   public void sendAsync(final RequestCommand command)
   {
      // this is not asynchronous
      sendSync(command);
   }

   /**
    * Returns false only for a null command; otherwise the command is stamped if allowed, recorded
    * and queued, and true comes back without waiting for the HTTP exchange. If the counter last
    * gave 4, the command gets length 5.
    */
   public boolean sendSync(final RequestCommand command)
   {
      boolean result = false;

      if ( command != null )
      {
         if (command.allowsLength())
         {
            command.setLength(sequence.next());
         }

         outgoingCommands.add(command);
         outgoingQueue.add(new PacketWrapper(command));
         result = true;
      }

      return result;
   }

   public void setIdleTime(int priority)
   {
      this.priority = priority;
   }

   /**
    * Logs to the MSN_HTTP location only when that location is enabled, so the base class's message
    * traces for this session follow the same switch.
    */
   @Override
   protected void logTrace(final String msg)
   {
      if (httpLogEnabled)
      {
         EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN_HTTP, msg);
      }
   }

   @Override
   protected void logError(final String msg, final Throwable t)
   {
      if (httpLogEnabled)
      {
         EIMLogger.getLogger().traceErr(EIMLogger.Loc.MSN_HTTP, msg, t);
      }
   }

   // *******************************************************************************************
   // Private Inner Class
   // *******************************************************************************************
   private class HttpPollThread extends Thread
   {
      private static final String messengerHeader = "X-MSN-Messenger";
      private static final String gatewayIpHeader = "GW-IP";
      private static final String sessionIdKey = "SessionID";
      /**
       * A regular expression: '=' or '; ' splits the header, so 'SessionID=a; GW-IP=h' gives the
       * tokens SessionID, a, GW-IP, h as alternating keys and values.
       */
      private static final String pairSeparator = "=|; ";

      private IHttpClient httpClient;
      private String gatewayIp;
      /**
       * Null until the gateway's header supplies one; while it is null, idle polls are skipped and
       * the next data request opens a gateway session.
       */
      private String sessionId = null;
      private volatile boolean running = false;

      private HttpPollThread(String svc)
      {
         super(svc);
      }

      boolean isRunning()
      {
         return running;
      }

      void setRunning(boolean running)
      {
         this.running = running;
      }

      /**
       * Null content makes a poll carrying the session id. Content with no session yet makes an
       * open request naming the server kind (NS without an owner, SB with one) and the TCP host.
       * Otherwise the content is posted under the existing session id.
       */
      private IHttpRequestClient buildRequest(final byte[] content)
      {
         final StringBuilder path = new StringBuilder("/gateway/gateway.dll?");
         if (content == null)
         {
            path.append("Action=poll");
            path.append("&SessionID=").append(sessionId);
         }
         else if (sessionId == null)
         {
            path.append("Action=open");
            path.append("&Server=");
            if (null == switchboard)
            {
               path.append("NS");
            }
            else
            {
               path.append("SB");
            }
            path.append("&IP=").append(((ProxySelectingConnection)connection).getTcpHost());
         }
         else
         {
            path.append("SessionID=").append(sessionId);
         }
         URL url;
         try
         {
            url = httpClient.createUrl(path.toString());
         }
         catch (MalformedURLException badde)
         {
            // Rethrown as an Error, which the run loop does not catch, so the thread ends.
            throw new ExceptionInInitializerError(badde);
         }

         final IHttpRequestClient httpRequest = FactoryHttp.createRequest("POST", url);

         httpRequest.addHeader("Accept", "*/*");
         httpRequest.addHeader("User-Agent", settings.getString("EIMMsnHttpUserAgent"));
         httpRequest.addHeader("Proxy-Connection", "keep-alive");
         httpRequest.addHeader("Connection", "keep-alive");
         httpRequest.addHeader("Pragma", "no-cache");
         httpRequest.addHeader("Content-Type", "application/x-msn-messenger");

         httpRequest.setContentOut(new HttpContentOutSimple(((content != null) ? content : new byte[0])));
         return httpRequest;
      }

      private void handleResponse(final IHttpResponseClient httpResponse)
      {
         logTrace(">>HTTP>> Response: " + httpResponse);

         if (httpResponse != null && httpResponse.getStatusCode() == 200)
         {
            final String messenger = httpResponse.getHeader(messengerHeader);
            if (messenger != null)
            {
               final String[] tokens = messenger.split(pairSeparator);
               if (tokens.length > 1)
               {
                  // Steps through key and value pairs, ignoring a trailing odd token. A changed
                  // SessionID is stored, and a GW-IP other than the current host rebuilds the
                  // client there. gatewayIp is set here because run calls connectTo before the
                  // first request.
                  for (int i = 0; i + 1 < tokens.length; i += 2)
                  {
                     if (sessionIdKey.equals(tokens[i]) && !tokens[i+1].equals(sessionId))
                     {
                        sessionId = tokens[i+1];
                     }
                     else if (gatewayIpHeader.equals(tokens[i]) && !gatewayIp.equals(tokens[i+1]))
                     {
                        connectTo(tokens[i+1]);
                     }
                  }
               }
            }

            final byte[] content = ((IHttpContentInSimple)httpResponse.getContentIn()).getAsBytes();
            // The body may hold several packets back to back; each decode consumes one, and a null
            // result stops the loop, so leftover bytes are not kept for a later response.
            if ((content != null) && (content.length > 0))
            {
               final ByteBuffer buf = ByteBuffer.wrap(content);
               while (buf.hasRemaining())
               {
                  final PacketWrapper packet = (PacketWrapper)PacketCodec.getInstance().decode(MsnHttpSession.this, buf);
                  if (packet != null)
                  {
                     handleIncoming(packet);
                  }
                  else
                  {
                     // nothing more could be decoded from the remaining bytes
                     break;
                  }
               }
            }
         }
         else
         {
            // A null response or any status other than 200 is only logged, and the body is not
            // read.
            logError("Http error response: " + httpResponse, null);
         }
      }

      /**
       * Keeps the current connection's port and proxy but uses the given host, closing an open
       * client first.
       */
      private void connectTo(final String tcpHost)
      {
         gatewayIp = tcpHost;

         final PropertiesConnection tempConnection = new PropertiesConnection(tcpHost, connection.getPort(),
               connection.getProxy());

         if (httpClient != null && httpClient.isConnected())
         {
            httpClient.closeConnection();
         }
         httpClient = FactoryHttp.createClient(tempConnection);
      }

      @Override
      public void run()
      {
         logTrace("********* HTTP THREAD START ***********");

         // Set here rather than in connect, so isConnected can read false briefly after connect
         // returns.
         running = true;
         connectTo(connection.getHostName());

         while (running)
         {
            IHttpRequestClient httpRequest;
            PacketWrapper queuedRequest = null;
            try
            {
               // The 5-second wait bounds how long a disconnect goes unnoticed and paces idle
               // polls.
               queuedRequest = (PacketWrapper)outgoingQueue.poll(5, TimeUnit.SECONDS);
            }
            catch ( InterruptedException e )
            {
               handleError(e);
            }

            if (running)
            {
               if (queuedRequest != null)
               {
                  httpRequest = buildRequest(queuedRequest.getData());
               }
               else if (sessionId == null)
               {
                  // No session has been opened yet, so there is nothing to poll.
                  continue;
               }
               else
               {
                  httpRequest = buildRequest((byte[])null);
               }

               try
               {
                  logTrace(">>HTTP>> Request: " + httpRequest);

                  final IHttpResponseClient httpResponse = httpClient.execute(httpRequest);

                  // Listeners learn of a send only after the gateway has answered, and before the
                  // response body is decoded.
                  if (queuedRequest != null)
                  {
                     handleOutgoing(queuedRequest);
                  }
                  handleResponse(httpResponse);
               }
               catch ( IOException e )
               {
                  // Stops this thread and clears pollThread only if it still points here, so a
                  // newer thread from a later connect is left running; the failure is reported as
                  // a ConnectionException.
                  running = false;
                  if (pollThread == this)
                  {
                     pollThread = null;
                  }
                  handleError( new ConnectionException(e) );
               }
               catch ( ProtocolCodecException e )
               {
                  // Decoding errors are reported and polling continues.
                  handleError(e);
               }
            }
         }

         httpClient.closeConnection();
         httpClient = null;

         logTrace("********* HTTP THREAD END ***********");
      }
   }
}
