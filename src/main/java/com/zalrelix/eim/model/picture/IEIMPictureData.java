package com.zalrelix.eim.model.picture;

import com.zalrelix.eim.util.EIMChecksum;

import javax.swing.Icon;

/**
 * Contract for picture data - information about checksum, data content, type and icon.
 */
public interface IEIMPictureData
{
   /**
    * Return type of picture data.
    * If {@link EIMTypePicture#UNKNOWN} then data may be null.
    * @return type of picture data, may be {@link EIMTypePicture#UNKNOWN}.
    */
   EIMTypePicture getType();

   /**
    * Return checksum of picture.
    * @return checksum of picture.
    */
   EIMChecksum getChecksum();

   /**
    * Return picture data content.
    * Data may have format like PNG, JPEG and other or <code>null</code> when
    * image has unsupported format.
    * @return picture data, may be <code>null</code>.
    */
   byte[] getData();

   /**
    * Convenience method that return decompressed data, for use in client code without
    * using {@link EIMJavaImageUtil#decompressImage(byte[], String)}.
    * @return decompressed data.
    */
   Icon getIcon();
}
