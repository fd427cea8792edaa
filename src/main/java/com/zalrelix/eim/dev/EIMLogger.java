package com.zalrelix.eim.dev;

import com.zalrelix.commonutil.dev.LoggerEx;

/**
 * The main logging facility for EIM.
 * <p>Every tracing call names the {@link Loc location} of its call site;
 * the descriptions of all locations are handed to the underlying
 * {@link LoggerEx} together with the debug properties of the <code>EIM</code> prefix.
 * @see LoggerEx
 */
public final class EIMLogger
{
   /**
    * Every call goes through this LoggerEx; this class only maps each location to its description
    * string.
    */
   private final LoggerEx logger;

   private EIMLogger()
   {
      // LOG_TAG is a compile-time constant, so it is already set when INSTANCE, declared below,
      // builds this logger during class initialization. The same tag is the prefix that
      // EIMDebugProperties reads from "eim_dev.properties".
      logger = new LoggerEx(LOG_TAG, getDescriptions(), new EIMDebugProperties(LOG_TAG));
   }

   /**
    * Returns the descriptions in declaration order, so index i holds the description of the
    * location with ordinal i. A new Loc constant adds its description here with no other change.
    */
   private static String[] getDescriptions()
   {
     // Descriptions of all locations
     final Loc[] locs = Loc.values();
     final String[] descriptions = new String[locs.length];
     for (int i = 0; i < locs.length; i++)
     {
      descriptions[i] = locs[i].getDescription();
     }

     return descriptions;
   }

   /**
    * Logger properties tag.
    */
   private static final String LOG_TAG = "EIM";

   /**
    * Built eagerly when the class initializes; every caller shares this one instance and its
    * LoggerEx.
    */
   private static EIMLogger INSTANCE = new EIMLogger();

   public static synchronized EIMLogger getLogger()
   {
      return INSTANCE;
   }

   /**
    * Return the debugging status of the location.
    * @param  loc debug location
    * @return <code>true</code> if logging is on for the location
    */
   public boolean canLog(final Loc loc)
   {
      // Locations reach LoggerEx by description, not by constant name. Changing a description
      // string changes what LoggerEx receives for that location; renaming the constant does not.
      return logger.canLog(loc.getDescription());
   }

   /**
    * Return the information status.
    * @param  loc debug location
    * @return <code>true</code> if information can be logged
    */
   public boolean canLogInfo(final Loc loc)
   {
      return logger.canLogInfo(loc.getDescription());
   }

   /**
    * Return the warning status.
    * @param  loc debug location
    * @return <code>true</code> if warnings are allowed to be logged
    */
   public boolean canLogWarn(final Loc loc)
   {
      return logger.canLogWarn(loc.getDescription());
   }

   /**
    * Return the error status.
    * @param  loc debug location
    * @return <code>true</code> if errors are allowed to be logged
    */
   public boolean canLogErr(final Loc loc)
   {
      return logger.canLogErr(loc.getDescription());
   }

   /**
    * Trace specified information message.
    * @param loc debug location
    * @param info displayed debug message
    */
   public void traceInfo(final Loc loc, final String info)
   {
      logger.traceInfo(loc.getDescription(), info);
   }

   /**
    * Trace specified warning message.
    * @param loc debug location
    * @param warn displayed debug warning message
    * @param showStackTrace whether the stack trace is traced with the message
    */
   public void traceWarn(final Loc loc, final String warn,
      final boolean showStackTrace)
   {
      logger.traceWarn(loc.getDescription(), warn, showStackTrace);
   }

   /**
    * Trace specified warning message.
    * @param loc debug location
    * @param warn displayed debug warning message
    * @param t {@link Throwable} argument of the call
    */
   public void traceWarn(final Loc loc, final String warn, final Throwable t)
   {
      logger.traceWarn(loc.getDescription(), warn, t);
   }

   /**
    * Trace specified warning message.
    * @param loc debug location
    * @param warn displayed debug warning message
    */
   public void traceWarn(final Loc loc, final String warn)
   {
      logger.traceWarn(loc.getDescription(), warn);
   }

   /**
    * Trace specified warning.
    * @param loc debug location
    * @param t {@link Throwable} argument of the call
    */
   public void traceWarn(final Loc loc, final Throwable t)
   {
      logger.traceWarn(loc.getDescription(), t);
   }

   /**
    * Trace specified error message.
    * @param loc debug location
    * @param err displayed debug error message
    * @param showStackTrace whether the stack trace is traced with the message
    */
   public final void traceErr(final Loc loc, final String err,
      final boolean showStackTrace)
   {
      logger.traceErr(loc.getDescription(), err, showStackTrace);
   }

   /**
    * Trace specified error message.
    * @param loc debug location
    * @param err displayed debug error message
    * @param t {@link Throwable} argument of the call
    */
   public void traceErr(final Loc loc, final String err, final Throwable t)
   {
      logger.traceErr(loc.getDescription(), err, t);
   }

   /**
    * Trace specified error message.
    * @param loc debug location
    * @param err displayed debug error message
    */
   public void traceErr(final Loc loc, final String err)
   {
      logger.traceErr(loc.getDescription(), err);
   }

   /**
    * Trace specified error.
    * @param loc debug location
    * @param t {@link Throwable} argument of the call
    */
   public void traceErr(final Loc loc, final Throwable t)
   {
      logger.traceErr(loc.getDescription(), t);
   }

   /**
    * Return the boolean tag value or the given default value.
    * @param  tag the name of the tag to return
    * @param  defValue default value
    * @return tag value or its default value
    */
   public boolean getTag(final String tag, final boolean defValue)
   {
      // The tag name goes to LoggerEx as given and is not tied to any location.
      return logger.getTag(tag, defValue);
   }

   /**
    * Return the integer tag value or the given default value.
    * @param  tag the name of the tag to return
    * @param  defValue default value
    * @return tag value or its default value
    */
   public int getTag(final String tag, final int defValue)
   {
      return logger.getTag(tag, defValue);
   }

   /**
    * Return the string tag value or the given default value.
    * @param  tag the name of the tag to return
    * @param  defValue default value
    * @return tag value or its default value
    */
   public String getTag(final String tag, final String defValue)
   {
      return logger.getTag(tag, defValue);
   }

   // Nested Types
   // -------------------------------------------------------------------------

   /**
    * EIM level debug track.
    */
   public enum Loc
   {
      // ///////// Core
      // ///////////////////////////////////////////////////
      GLOBAL("Global"),
       // //////// EIM Services
       // //////////////////////////////////////////
      CONTACT_LIST("ContactList"), PICT("Pict"), FT("FT"), API("Api"), RTF(
         "Rtf"),
      /**
       * Descriptions do not always follow the constant name, e.g. CREATE_ACCOUNT is
       * "AccountCreate" and EMAILBOX is "MailBox". The description is what gets passed on.
       */
      TRANSACTION("Transaction"), TEST("Test"), CREATE_ACCOUNT("AccountCreate"), CONFMAN(
         "ConfMan"), CONF("Conf"), EMAILBOX("MailBox"),
       // //////// Http
       // ////////////////////////////////////////////////////
      HTTP("Http"),
       // //////// MSN services
       // //////////////////////////////////////////
      MSN("Msn"), MSN_FT("MsnFT"), MSN_HTTP("MsnHttp"), MS("MySpace"),
       // //////// YIM services
       // //////////////////////////////////////////
      YIM("Yim"), YIM_CONN("YimConnect"), YIM_IO_LOW("YimLowIO"), YIM_EVENT(
         "YimEvent"),
      YIM_IM("YimMessage"), YIM_RTF("YimRtf"), YIM_CL("YimContactList"),
      YIM_PROTO(
         "YimProtocol"), YIM_AB("YimAB"), YIM_HTTP("YimHttp"), YIM_PICT(
         "YimPict"),
      YIM_FT("YimFT"), YIM_TIMER("YimTimer"), YIM_CONF(
         "YimConf"),
       // //////// OSCAR services ////////////////////////////////////////
      OSCAR("Oscar"), OSCAR_LIB("OscarLib"),
       // //////// XMPP services
       // /////////////////////////////////////////
      XMPP("XmppMain"), XMPP_CONN("XmppConnection"), XMPP_CHAT("XmppChat"),
      XMPP_CL(
         "XmppContactList"), XMPP_NTF("XmppNotification"), XMPP_PACKET("XmppPacket"),
      XMPP_JINGLE(
         "XmppJingle"), XMPP_REGISTER("XmppRegistration"), XMPP_GTC("XmppGroupChat"),
       // //////// Facebook services
       // ////////////////////////////////////
      FB_MAIN("Facebook");
      // Members
      // -----------------------------------------------------------------------
      private final String description;

      /**
       * Every constant needs a distinct description, since two equal ones could not be told apart
       * once passed to LoggerEx.
       */
      Loc(final String description)
      {
         this.description = description;
      }

      public String getDescription()
      {
         return description;
      }

      /**
       * @see java.lang.Enum#toString()
       */
      @Override
      public String toString()
      {
         // Printing a location yields its description, so valueOf cannot read most printed
         // locations back, e.g. "Global" versus GLOBAL.
         return getDescription();
      }
   }
}
