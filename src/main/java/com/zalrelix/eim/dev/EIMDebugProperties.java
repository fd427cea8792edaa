package com.zalrelix.eim.dev;

import com.zalrelix.commonutil.dev.LoggerEx;

/**
 * Provides the properties for the debug logger
 * <p>
 */
final class EIMDebugProperties implements LoggerEx.ILoggerProperties
{
   private LoggerEx.LoggerProperties properties = null;
   protected final String prefix;

   /**
    * Constructs a new properties holder class.
    * @param prefix the prefix of the service name.
    */
   public EIMDebugProperties(final String prefix)
   {
	   if (null == prefix) {
		   throw new NullPointerException("prefix");
	   }
	   this.prefix = prefix;
	   try {
		   // With prefix "EIM" the file is "eim_dev.properties"; LoggerProperties adds the suffix.
		   properties = new LoggerEx.LoggerProperties(prefix);
	   } catch (Exception e) {
		   // A load failure is only printed. properties stays null and every tag then reads as
		   // null.
		   e.printStackTrace();
	   }
   }

   public String getTag(final String tagname)
   {
	   if (null != properties) {
		   try {
			   return properties.getProperty(tagname);
		   } catch (Exception e) {
			   e.printStackTrace();
		   }
	   }
	   return null;
   }
}
