/*
 * Shared base for one protocol connection, either standalone (built from a SessionHandler) or
 * owned by a Session. It holds the endpoint properties, the listeners, a sequence counter and
 * sized histories of sent and received commands. Subclasses pass each sent packet to
 * handleOutgoing and each decoded received packet to handleIncoming; both record the command,
 * notify every listener, then run the command's own hook. Listener exceptions are only logged,
 * while hook exceptions go to the service's error handler. setAttribute swaps in a new endpoint
 * and marks a reconnect pending, which fireDisconnected carries out after the disconnect listeners
 * have run.
 */
package com.zalrelix.eim.service.session;

import com.zalrelix.comm.IPropertiesConnection;
import com.zalrelix.comm.ProxyEx;
import com.zalrelix.eim.ProxySelectingConnection;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.model.ListenerRegistry;
import com.zalrelix.eim.service.msn.ConnectionProvider;
import com.zalrelix.eim.service.msn.ConnectionSettings;
import com.zalrelix.eim.service.msn.ConnectionTarget;
import com.zalrelix.eim.service.msn.Session;
import com.zalrelix.eim.service.msn.SessionHandler;
import com.zalrelix.eim.service.msn.core.CommandHistory;
import com.zalrelix.eim.service.core.switchboard.Dispatcher;
import com.zalrelix.eim.service.d.f.command.HeartbeatIntervalCommand;
import com.zalrelix.eim.service.msn.transport.support.ConnectInfo;
import com.zalrelix.eim.service.msn.transport.support.HttpHandler;
import com.zalrelix.eim.service.msn.transport.support.SwitchboardHandler;
import com.zalrelix.eim.util.bytes.Defaults;

import java.util.Enumeration;

public abstract class AbstractMsnSession implements Connection
{
   //------------------------------------------------------------------------------------------
   // ------------------------------------- MEMBERS --------------------------------------------
   //------------------------------------------------------------------------------------------
   protected static final
   boolean logIncoming = EIMLogger.getLogger().getTag("MsnLogMsgIncoming", false),
            logOutgoing = EIMLogger.getLogger().getTag("MsnLogMsgOutgoing", false);

   protected final ConnectionSettings settings;
   protected IPropertiesConnection connection;
   /**
    * Set by setAttribute; fireDisconnected clears it and reconnects once.
    */
   protected boolean connectPending = false;
   /**
    * Handed to disconnect listeners and set by subclasses; for example, the HTTP session writes 1
    * on connect and 0 on disconnect.
    */
   protected int connectState = 1;
   protected int priority = -1;
   /**
    * connectInfo is replaced on every createContact call, while the two handlers below are built
    * on first access and then reused.
    */
   private ConnectInfo connectInfo = null;
   private HttpHandler httpHandler = null;
   private SwitchboardHandler switchboardHandler = null;

   protected final SessionHandler service;
   /**
    * Null when the session is built from a SessionHandler alone; describe and the HTTP open
    * request use it to tell the two kinds apart.
    */
   protected final Session switchboard;

   protected ListenerRegistry listeners = new ListenerRegistry();
   protected final SequenceCounter sequence = new SequenceCounter();
   /**
    * Both histories are sized by Defaults.messageChainLength; handleIncoming walks the sent one to
    * pair replies with requests.
    */
   protected final CommandHistory outgoingCommands = new CommandHistory(Defaults.messageChainLength);
   protected final CommandHistory incomingCommands = new CommandHistory(Defaults.messageChainLength);


   //------------------------------------------------------------------------------------------
   // -------------------------------- API and config methods --------------------------------------------
   //------------------------------------------------------------------------------------------
   public AbstractMsnSession(final SessionHandler svc, IPropertiesConnection connection, ConnectionSettings settings)
   {
      this(svc, null, connection, settings);
   }

   public AbstractMsnSession(final Session manager, IPropertiesConnection connection, ConnectionSettings settings)
   {
      // Takes the handler from the owning Session, so manager must not be null.
      this(manager.getConnection(), manager, connection, settings);
   }

   private AbstractMsnSession(final SessionHandler svc, final Session manager, IPropertiesConnection connection, ConnectionSettings settings)
   {
      this.service = svc;
      this.switchboard = manager;
      this.connection = connection;
      this.settings = settings;
	}

   public IPropertiesConnection getProperties()
   {
		return connection;
	}

   /**
    * Chooses the HTTP host and port to keep. It uses the connection's own host and port when its
    * proxy is HTTP, otherwise the HTTP fields of a ProxySelectingConnection, otherwise the
    * EIMMsnHttpHost and EIMMsnHttpPort settings. It then builds a ProxySelectingConnection for ip
    * and port with those values and the old proxy.
    */
   public void setAttribute(String ip, int port)
   {
      final ProxyEx proxy = connection.getProxy();
      final String httpHost;
      final int httpPort;
      if ( null != proxy && proxy.isHttp() )
      {
         httpHost = connection.getHostName();
         httpPort = connection.getPort();
      }
      else if ( connection instanceof ProxySelectingConnection)
      {
         httpHost = ((ProxySelectingConnection)connection).getHttpHost();
         httpPort = ((ProxySelectingConnection)connection).getHttpPort();
      }
      else
      {
         httpHost = settings.getString("EIMMsnHttpHost");
         httpPort = settings.getInt("EIMMsnHttpPort");
      }

      connection = new ProxySelectingConnection(ip, port, httpHost, httpPort);
      ((ProxySelectingConnection)connection).setProxy(proxy);

      // The new endpoint is not dialled here; the next disconnect reconnects through
      // fireDisconnected.
      connectPending = true;
   }

   public SessionHandler getConfig()
   {
		return service;
	}

   public Session getOwner()
   {
		return switchboard;
	}

   public void addHandler(SessionListener handler)
   {
      listeners.register(handler);
   }

   public void removeHandler(SessionListener handler)
   {
      listeners.unregister(handler);
   }

   public ConnectionProvider getLoginState()
   {
		return outgoingCommands;
	}

   public ConnectionProvider getStatus()
   {
		return incomingCommands;
	}

   public ConnectInfo getContactList()
   {
      return connectInfo;
   }

   public ConnectInfo createContact(String account, String host, String alias, String nickname)
   {
      // Replaces any earlier ConnectInfo; getContactList returns the latest one, or null before
      // the first call.
      connectInfo = new ConnectInfo(account, host, alias, nickname);
      return connectInfo;
   }

   public HttpHandler getContacts()
   {
      // Built on the first call, with the same instance returned afterwards.
      if ( null == httpHandler )
      {
         httpHandler = new HttpHandler(this);
      }
      return httpHandler;
   }

   public SwitchboardHandler getProfile()
   {
      if ( null == switchboardHandler )
      {
         switchboardHandler = new SwitchboardHandler(this);
      }
      return switchboardHandler;
   }

   private String describe()
   {
      // NS for a session without an owner, otherwise SB plus the owner's roster; used in toString
      // and in the message trace lines.
      return (switchboard == null) ? "NS" : ("SB (" + switchboard.getRoster()+")");
   }


   //------------------------------------------------------------------------------------------
   // -------------------------------- Event methods --------------------------------------------
   //------------------------------------------------------------------------------------------

   protected void fireConnected()
   {
      // Listeners are called in the order the registry enumerates them; one that throws is logged
      // and the rest are still notified.
      Enumeration listeners = this.listeners.getListeners();
      while ( listeners.hasMoreElements() )
      {
         final SessionListener l = (SessionListener) listeners.nextElement();
         try
         {
            l.onConnected(this);
         }
         catch ( Exception e )
         {
           logError("Exception in notifying listener", e);
         }
      }
   }

   protected void fireDisconnected()
   {
      Enumeration listeners = this.listeners.getListeners();
      while ( listeners.hasMoreElements() )
      {
         final SessionListener l = (SessionListener) listeners.nextElement();
         try
         {
            // Passes connectState as it stands, e.g. 0 right after the HTTP session's disconnect.
            l.onDisconnected(this, connectState);
         }
         catch ( Exception e )
         {
           logError("Exception in notifying listener", e);
         }
      }

      if ( connectPending )
      {
         // The flag is cleared before connect, so a disconnect raised during that connect does not
         // start another reconnect; connecting waits until every listener has seen the disconnect.
         connectPending = false;
         connect();
      }
   }

   protected void fireReady()
   {
      Enumeration listeners = this.listeners.getListeners();
      while ( listeners.hasMoreElements() )
      {
         final SessionListener l = (SessionListener) listeners.nextElement();
         try
         {
            l.onReady(this);
         }
         catch ( Exception e )
         {
           logError("Exception in notifying listener", e);
         }
      }
   }

   /**
    * Assumes the service is also a Dispatcher; any other handler makes the cast throw
    * ClassCastException.
    */
   protected void handleError(final Throwable error)
   {
      ((Dispatcher)service).handleError(error);
   }

   protected void handleIncoming(final PacketWrapper wrapper)
   {
      // The trace string, which includes the channel name and describe output, is built only when
      // the MsnLogMsgIncoming tag is enabled.
      if ( logIncoming )
         logTrace("{ Address: "+connection.getHostName()+":"+connection.getPort()+" Session:"+this.hashCode()+"} "+service.getChannel().getName()+" "+describe()+" <<< " + wrapper.toString());

      // Every incoming packet must be a ReplyCommand, or the cast throws.
      final ReplyCommand reply = (ReplyCommand)wrapper.getPacket();

      // pre processing
      incomingCommands.add(reply);

      // correlate request to reply
      if ( reply.getLength() > 0 || reply instanceof HeartbeatIntervalCommand )
      {
         // Only replies with a positive length, plus heartbeat-interval replies even at length 0,
         // are paired. The cursor walks the sent history and the first request with an equal
         // length is linked, e.g. a reply numbered 7 links to the request stamped 7. With no
         // match, getRequest stays null.
         final int length = reply.getLength();
         for ( ConnectionTarget cursor = outgoingCommands.cursor(); cursor.isReady(); )
         {
            final RequestCommand  request = (RequestCommand)cursor.getEndpoint();
            if ( request.getLength() == length )
            {
               reply.setRequest(request);
               break;
            }
         }
      }

      // Listeners run after pairing, so they already see getRequest set.
      Enumeration listeners = this.listeners.getListeners();
      while ( listeners.hasMoreElements() )
      {
         final SessionListener l = (SessionListener) listeners.nextElement();
         try
         {
            l.onMessageReceived(this, reply);
         }
         catch ( Exception e )
         {
            logError("Exception in notifying listener", e);
         }
      }

      //
      // process reply in session object
      try
      {
         // The reply's own processing runs first, then the paired request's onReply; a failure in
         // one goes to handleError and does not skip the other.
         reply.process(this);
      }
      catch ( Exception e )
      {
         handleError(e);
      }

      // let the matching request handle the reply
      if (reply.getRequest() != null)
      {
         try
         {
            reply.getRequest().onReply(this, reply);
         }
         catch (Exception e)
         {
            handleError(e);
         }
      }
   }

   /**
    * Runs after a request has gone out: records it for reply matching, tells listeners, then calls
    * its afterSend hook, with hook failures sent to handleError.
    */
   protected void handleOutgoing(final PacketWrapper wrapper)
   {
      if ( logOutgoing )
         logTrace("{ Address: "+connection.getHostName()+":"+connection.getPort()+" Session:"+this.hashCode()+"} "+service.getChannel().getName()+" "+describe()+" >>> " + wrapper.toString());

      //
      // remember the request so replies can be matched to it
      final RequestCommand request = (RequestCommand)wrapper.getPacket();

      outgoingCommands.add(request);

      Enumeration listeners = this.listeners.getListeners();
      while ( listeners.hasMoreElements() )
      {
         final SessionListener l = (SessionListener) listeners.nextElement();
         try
         {
            l.onMessageSent(this, request);
         }
         catch ( Exception e )
         {
           logError("Exception in notifying listener", e);
         }
      }

      try
      {
         request.afterSend(this);
      }
      catch ( Exception e )
      {
         handleError(e);
      }
   }

   @Override
   public String toString()
   {
      return describe()+" Session: "+ connection.getHostName()+":"+ connection.getPort();
   }

   /**
    * The three log helpers write to the MSN location; subclasses can override them, as the HTTP
    * session does for trace and error output.
    */
   protected void logTrace(final String msg)
   {
      EIMLogger.getLogger().traceInfo(EIMLogger.Loc.MSN, msg);
   }

   protected void logWarn(final String msg)
   {
      EIMLogger.getLogger().traceWarn(EIMLogger.Loc.MSN, msg);
   }

   protected void logError(final String msg, final Throwable t)
   {
      EIMLogger.getLogger().traceErr(EIMLogger.Loc.MSN, msg, t);
   }
}
