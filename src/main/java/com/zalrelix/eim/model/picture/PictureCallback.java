package com.zalrelix.eim.model.picture;

import com.zalrelix.eim.model.User;
import com.zalrelix.eim.util.EIMChecksum;

import javax.swing.Icon;

/**
 * Callback that receives picture icon and checksum of a user.
 */
public interface PictureCallback
{
   /**
    * Icon and checksum arrive through separate calls for the same user.
    */
   void setPictureIcon(User user, Icon icon);
   void setPictureChecksum(User user, EIMChecksum checksum);
}
