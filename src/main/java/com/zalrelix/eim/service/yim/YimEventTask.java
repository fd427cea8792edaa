/*
 * Marker type for event objects that are both identifiable and runnable.
 */
package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.model.Identifiable;

public interface YimEventTask extends Identifiable, Runnable {
    
}
