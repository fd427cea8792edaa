/*
 * Helpers for java.nio ByteBuffer: allocating heap or direct buffers, enlarging a buffer while
 * keeping its written bytes, joining the remaining bytes of several buffers, and finding a byte
 * pattern. grow allocates through allocateBuffer, so the new buffer keeps the old one's direct or
 * heap kind.
 */
package com.zalrelix.eim.util.bytes;

import java.nio.ByteBuffer;

public class ByteBufferUtil
{
	private ByteBufferUtil()
	{
	}
	
	
	
	public static ByteBuffer allocateBuffer(int capacity, boolean bDirect) 
	throws IllegalArgumentException
	{
		if(capacity < 0)
		{
			throw new IllegalArgumentException("capacity can't be negative");
		}
			
		ByteBuffer buffer;
		
		if(bDirect)
		{
			buffer = ByteBuffer.allocateDirect(capacity);
		}
		else
		{
			buffer = ByteBuffer.allocate(capacity);
		}
			
		return buffer;
	}
	
	public static ByteBuffer grow(ByteBuffer oldBuffer, int size)
	throws IllegalArgumentException
	{
		if(oldBuffer == null)
		{
			throw new IllegalArgumentException("buffer is null");
		}
		if(size < 0)
		{
			throw new IllegalArgumentException("size less than 0");
		}
		ByteBuffer buffer = allocateBuffer(oldBuffer.capacity() + size, oldBuffer.isDirect());
		// flip treats oldBuffer as being written. A buffer of capacity 8 at position 5 yields one
		// of capacity 8+size at position 5, ready for more writes.
		oldBuffer.flip();
		buffer.put(oldBuffer);
		return buffer;
	}
	
	public static ByteBuffer concat(ByteBuffer buf[])
	{
		int totalSize = 0;
		for(int i = 0; i < buf.length; i++)
		{
			if(buf[i] != null)
			{
				totalSize += buf[i].remaining();
			}
		}
		
		ByteBuffer result = ByteBuffer.allocate(totalSize);
		for(int i = 0; i < buf.length; i++)
		{
			if(buf[i] != null)
			{
				// The relative put drains each source, leaving its position at its limit.
				result.put(buf[i]);
			}
		}
		
		result.flip();
		return result;
	}
	
	public static boolean anyRemaining(ByteBuffer buf[])
	{
		if(buf == null)
		{
			return false;
		}
		for(int i = 0; i < buf.length; i++)
		{
			if(buf[i] != null && buf[i].hasRemaining())
			{
				return true;
			}
		}
		
		return false;
	}
	
	public static int indexOf(ByteBuffer sourcebuffer, ByteBuffer pattern)
	{
		int ppos = pattern.position();
		int plimit = pattern.remaining();
		
		// This is the last start index where the whole pattern fits: with limit 10 and 3 pattern
		// bytes, starts run up to 7. Reads use absolute indexes, so no position moves.
		int slimit = sourcebuffer.limit() - plimit + 1;
		for (int spos = sourcebuffer.position();  spos < slimit; spos++) 
		{
			int i = 0;
			while(i < plimit) 
			{
				if(sourcebuffer.get(spos + i) != pattern.get(ppos + i)) 
				{
					break;
				}
				
				i++;
			}
			
			if (i == plimit) 
			{
				return spos;
			}
		}

		return -1;
	}
}
