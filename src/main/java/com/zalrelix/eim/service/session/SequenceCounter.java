/*
 * Hands out increasing sequence numbers under a lock, restarting at 1 once incrementing overflows
 * past the int maximum.
 */
package com.zalrelix.eim.service.session;

final class SequenceCounter
{
   private int value = 0;

   public synchronized int next()
   {
      value++;
      if (value < 0)
      {
         value = 1;
      }
      return value;
   }

   @Override
   public String toString()
   {
      return String.valueOf(value);
   }
}
