package com.zalrelix.eim.service.oscar.protocol;

/**
 * Hands out increasing numbers that wrap to 0 after the maximum: FLAP sequence numbers, SNAC
 * request ids and ICQ meta sequence numbers.
 */
public final class SequenceGenerator
{
    private final long max;
    private long next;

    public SequenceGenerator(long start, int max)
    {
        this.next = start;
        this.max = max;
    }

    public synchronized long nextValue()
    {
        long value = next;
        next = next >= max ? 0 : next + 1;
        return value;
    }
}
