/*
 * A Group that also carries a default code. The shared EMPTY instance uses Group's no-argument
 * constructor and code "0", while subclasses pass their own name and code.
 */
package com.zalrelix.eim.service.msn;

import com.zalrelix.eim.model.Group;

public class EmptyContact extends Group {
    static final EmptyContact EMPTY = new EmptyContact();
    private final String defaultCode;

    private EmptyContact() {
        this.defaultCode="0";
    }
    protected EmptyContact(String name, String code) {
        super(name);
        this.defaultCode=code;
    }

    public String getDefaultCode() {
        return defaultCode;
    }
}
