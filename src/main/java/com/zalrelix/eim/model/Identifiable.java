/*
 * Declares one method, getId, for types that expose a string id.
 */
package com.zalrelix.eim.model;

public interface Identifiable {
    public String getId();
}
