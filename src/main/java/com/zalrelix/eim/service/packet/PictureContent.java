/*
 * Extra data that also supplies picture content as bytes.
 */
package com.zalrelix.eim.service.packet;

public interface PictureContent extends ExtraDataCarrier {
  byte[] getBytes();
}
