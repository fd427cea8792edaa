package com.zalrelix.eim.model.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Byte arrays by key, holding at most a fixed number of entries; the least recently used
 * entry is dropped first. Callers synchronize.
 */
public class DataCache
{
   private final Map<String, byte[]> entries;

   /**
    * @param capacity maximum count of entries kept
    */
   public DataCache(final int capacity)
   {
      entries = new LinkedHashMap<String, byte[]>(16, 0.75f, true)
      {
         @Override
         protected boolean removeEldestEntry(final Map.Entry<String, byte[]> eldest)
         {
            return size() > capacity;
         }
      };
   }

   public void put(final String key, final byte[] data)
   {
      entries.put(key, data);
   }

   /**
    * @return the stored data, <code>null</code> if none
    */
   public byte[] get(final String key)
   {
      return entries.get(key);
   }

   public void clear()
   {
      entries.clear();
   }
}
