package com.zalrelix.eim.model;

import com.zalrelix.eim.model.exception.EIMExceptionNet;
import com.zalrelix.eim.model.picture.PictureData;
import com.zalrelix.eim.util.EIMChecksum;

/**
 * Sends picture requests and the own picture to the service.
 */
public interface PictureUpdater
{
   /**
    * Requests the picture of the user with the given checksum.
    */
   public void updateAvatarChecksum(User user, EIMChecksum checksum) throws EIMExceptionNet;

   /**
    * Uploads the own picture; <code>null</code> removes it.
    */
   public void updatePicture(PictureData pictureData) throws EIMExceptionNet;
}
