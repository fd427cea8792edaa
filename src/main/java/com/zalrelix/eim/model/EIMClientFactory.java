package com.zalrelix.eim.model;

import com.zalrelix.eim.IClient;
import com.zalrelix.eim.IEIMUidService;
import com.zalrelix.eim.service.facebook.FacebookProperties;
import com.zalrelix.eim.service.gtalk.GtalkSession;
import com.zalrelix.eim.service.msn.MsnService;
import com.zalrelix.eim.service.buddy.ProtocolService;
import com.zalrelix.eim.service.oscar.AimService;
import com.zalrelix.eim.service.oscar.IcqService;
import com.zalrelix.eim.service.xmpp.XmppClient;
import com.zalrelix.eim.service.yim.YimService;

import java.io.File;

/**
 * Creates the client of one IM service: the service's session, made by the service's own create
 * method from the identity and its settings file, wrapped in the client the application uses.
 */
public final class EIMClientFactory
{
   private EIMClientFactory()
   {
   }

   /**
    * @param service one of the IEIMUidService codes
    * @param identification the account's login name and password
    * @param settings the service's properties file; a missing file leaves the defaults
    * @throws IllegalArgumentException for a service this library cannot create
    */
   public static IClient create(final int service, final IEIMPropertiesIdent identification, final File settings)
   {
      switch (service)
      {
         case IEIMUidService.XMPP:
            return new EIMClientImpl(service, "XMPP", identification,
               XmppClient.createAccount(identification, settings));
         case IEIMUidService.GTALK:
            return new EIMClientImpl(service, "GTalk", identification, GtalkSession.create(identification, settings));
         case IEIMUidService.FACEBOOK:
            return new EIMClientImpl(service, "Facebook", identification,
               FacebookProperties.create(identification, settings));
         case IEIMUidService.MSN:
            return new EIMClientImpl(service, "MSN", identification, MsnService.create(identification, settings));
         case IEIMUidService.YIM:
            return new EIMClientImpl(service, "YIM", identification,
               YimService.createService(identification, settings));
         case IEIMUidService.MYSPACE:
            return new EIMClientImpl(service, "MySpace", identification,
               ProtocolService.create(identification, settings));
         case IEIMUidService.AIM:
            return new EIMClientImpl(service, "AIM", identification, AimService.create(identification, settings));
         case IEIMUidService.ICQ:
            return new EIMClientImpl(service, "ICQ", identification, IcqService.create(identification, settings));
         default:
            throw new IllegalArgumentException("Unknown service " + service);
      }
   }
}
