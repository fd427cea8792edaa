package com.zalrelix.eim.model.picture;

import com.zalrelix.eim.IEIMCaps;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.util.EIMChecksum;

import java.io.IOException;

import javax.swing.Icon;

/**
 * Picture data of a user: the encoded bytes with their type and checksum. The icon is
 * decoded from the bytes on first use unless one was given.
 */
public class PictureData implements IEIMPictureData
{
   private final EIMTypePicture type;
   private final byte[] data;
   private final EIMChecksum checksum;
   private final IEIMCaps caps;
   private Icon icon;

   /**
    * @param type picture format, {@link EIMTypePicture#UNKNOWN} to detect it from the data
    * @param data encoded picture, may be <code>null</code>
    * @param checksum checksum of the data, may be <code>null</code>
    * @param caps service capabilities giving the preferred picture size, may be <code>null</code>
    */
   public PictureData(final EIMTypePicture type, final byte[] data,
                      final EIMChecksum checksum, final IEIMCaps caps)
   {
      this(type, data, null, checksum, caps);
   }

   public PictureData(final EIMTypePicture type, final byte[] data, final Icon icon,
                      final EIMChecksum checksum, final IEIMCaps caps)
   {
      this.type = (null != type) ? type : EIMTypePicture.UNKNOWN;
      this.data = data;
      this.icon = icon;
      this.checksum = checksum;
      this.caps = caps;
   }

   public EIMTypePicture getType()
   {
      return type;
   }

   public byte[] getData()
   {
      return data;
   }

   public EIMChecksum getChecksum()
   {
      return checksum;
   }

   /**
    * Decodes the data on first call; <code>null</code> without data or when it cannot be decoded.
    */
   public synchronized Icon getIcon()
   {
      if (null == icon && null != data)
      {
         try
         {
            icon = EIMJavaImageUtil.decompress(data, type.getFormat(),
               (null != caps) ? caps.getPictureSize(IEIMCaps.TYPE_SIZE_PREF) : null);
         }
         catch (final IOException ex)
         {
            EIMLogger.getLogger().traceWarn(EIMLogger.Loc.PICT, ex);
         }
      }
      return icon;
   }

   @Override
   public String toString()
   {
      return "type=" + type + ", checksum=" + checksum
         + ", data=" + (null != data ? data.length : -1);
   }
}
