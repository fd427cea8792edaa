/*
 * Declares the callback that receives group events and may raise network errors.
 */
package com.zalrelix.eim.model;

import com.zalrelix.eim.model.event.GroupEvent;
import com.zalrelix.eim.model.exception.EIMExceptionNet;

public interface ChangeListener {

  public void onDetailsChanged(GroupEvent event) throws EIMExceptionNet;

}
