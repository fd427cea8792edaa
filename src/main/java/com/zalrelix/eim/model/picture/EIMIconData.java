package com.zalrelix.eim.model.picture;

import java.awt.Image;

import javax.swing.ImageIcon;

/**
 * ImageIcon that also keeps the encoded bytes and the type it was decoded from. compress(Icon,
 * ..., true) can then return those bytes instead of re-encoding the image.
 */
final class EIMIconData extends ImageIcon implements IIconData
{
   private final byte[] data;

   private final EIMTypePicture typePicture;

   /*
    * Public methods
    */

   /**
    * Constructor.
    * @param imageIcon icon whose image is displayed by this ImageIcon.
    * @param data original picture data.
    * @param typePicture original picture type.
    * @throws NullPointerException when <code>imageIcon</code>, <code>data</code>
    * or <code>typePicture</code> are null.
    * @throws IllegalArgumentException when <code>data</code> is empty.
    * @see ImageIcon#ImageIcon(Image)
    */
   EIMIconData(final ImageIcon imageIcon, final byte[] data,
               final EIMTypePicture typePicture)
   {
      // Java requires the super call first, so the argument checks below run after it. A null
      // imageIcon fails here with a NullPointerException from getImage().
      super(imageIcon.getImage());

      if (null == data)
         throw new NullPointerException("data");
      if (data.length <= 0)
         throw new IllegalArgumentException("empty data");
      if (null == typePicture)
         throw new NullPointerException("type");

      // The array is stored as given and getData returns this same array, so neither the caller
      // nor a reader of getData may modify it.
      this.data = data;
      this.typePicture = typePicture;
   }

   /* (non-Javadoc)
    * @see com.zalrelix.eim.model.picture.IIconData#getData()
    */
   public byte[] getData()
   {
      return data;
   }

   /* (non-Javadoc)
    * @see com.zalrelix.eim.model.picture.IIconData#getTypePicture()
    */
   public EIMTypePicture getTypePicture()
   {
      return typePicture;
   }

   /* (non-Javadoc)
    * @see javax.swing.ImageIcon#setImage(java.awt.Image)
    */
   @Override
   public void setImage(final Image image)
   {
      // Refusing a new image keeps the displayed pixels matched to data and typePicture. Otherwise
      // reusing the source bytes would write a picture that differs from the one shown.
      throw new UnsupportedOperationException("Object is immutable");
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      // Only the length of the data is printed, not its bytes.
      return "icon=" + getImage() + ", type=" + typePicture + ", data=" + data.length;
   }

}
