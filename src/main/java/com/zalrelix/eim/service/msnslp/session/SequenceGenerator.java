/*
 * Hands out process-wide message sequence numbers from one shared instance, starting at a random
 * positive value, counting up under a lock and wrapping from Integer.MAX_VALUE to 0.
 */
package com.zalrelix.eim.service.msnslp.session;

import com.zalrelix.eim.util.bytes.NumberUtil;

public class SequenceGenerator {

    private static SequenceGenerator INSTANCE = new SequenceGenerator();

    private int sequence = NumberUtil.randomPositiveInt();

    private SequenceGenerator() {
    }

    public static SequenceGenerator getInstance() {
        return INSTANCE;
    }

    public synchronized int next() {
        if (sequence >= Integer.MAX_VALUE) {
            sequence = 0;
        } else {
            sequence++;
        }

        return sequence;
    }

    public int getCurrent() {
        return sequence;
    }
}
