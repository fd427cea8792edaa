/*
 * Concrete StateMachine whose setupStateMachine override does nothing.
 */
package com.zalrelix.media.protocol.rtsp;

public final class ClientStateMachine extends StateMachine {
	
	
	public ClientStateMachine() {
		super();
	}
	
	protected void setupStateMachine() {

	}

	

}
