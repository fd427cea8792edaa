/*
 * Read access to a message: its type, plus field values as text or int.
 */
package com.zalrelix.eim.service.protocol;

public interface MessageAccessor extends ProtocolKeys {
   String getType();

   String getString(String key);

   int getInt(String key);
}
