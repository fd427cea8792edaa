package com.zalrelix.eim.model.picture;

import javax.swing.Icon;

/**
 * Icon with its original picture data and type.
 */
public interface IIconData extends Icon
{
   /**
    * Return picture data.
    * @return picture data.
    */
   byte[] getData();

   /**
    * Return picture type <code>JPEG</code>, <code>PNG</code>, <code>GIF</code>,
    * <code>GIF_ANIMATED</code>,
    * or <code>UNKNOWN</code> if property is not defined or undefined.
    * @return picture type.
    */
   EIMTypePicture getTypePicture();
}
