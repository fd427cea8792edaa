/*
 * Server variant of StateMachine whose setup hook adds no state rules.
 */
package com.zalrelix.media.protocol.rtsp;

public final class ServerStateMachine extends StateMachine {
    
    @Override
    protected void setupStateMachine(){
    }
}
