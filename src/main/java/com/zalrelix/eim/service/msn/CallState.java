/*
 * Defines a fixed set of nine call states as shared constants. The private constructor means these
 * are the only instances, so states can be compared by reference. toString returns the label given
 * at creation.
 */
package com.zalrelix.eim.service.msn;

public class CallState {

    public static final CallState INIT = new CallState("Init");
    public static final CallState INVITE = new CallState("Invite");
    public static final CallState ACCEPTED = new CallState("Accepted");
    public static final CallState PROGRESS = new CallState("Progress");
    public static final CallState COMPLETED = new CallState("Completed");
    public static final CallState CANCELED = new CallState("Canceled");
    public static final CallState FAILED = new CallState("Failed");
    public static final CallState DECLINED = new CallState("Declined");
    public static final CallState REFUSED = new CallState("Refused");    
    
    private String name;
    
    private CallState(String name) {
        this.name = name;
    }
    
    public String toString() {
        return name;
    }
}
