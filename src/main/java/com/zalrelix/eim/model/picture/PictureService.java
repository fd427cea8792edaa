package com.zalrelix.eim.model.picture;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

/**
 * Requests needed for work with pictures.
 */
public interface PictureService
{
   /**
    * Callers must handle EIMExceptionNet, just as with getPictureData.
    */
   void clearPictures(User user) throws EIMExceptionNet;

   /**
    * Return picture data (icon and/data) for user.
    * @param user owner of the picture.
    * @param decompressed flag
    * @return picture data (icon and/data) for user.
    * @throws EIMExceptionNet on network error.
    */
   IEIMPictureData getPictureData(User user, boolean decompressed) throws EIMExceptionNet;

   /**
    * Declares no checked exception, unlike the other two requests.
    */
   boolean isPictureCached(User user, String fileName);
}
