/*
 * Group that also holds a server-side group id; a null id is rejected with NullPointerException,
 * and toString appends "(id=...)" to the parent's text.
 */
package com.zalrelix.eim.service.buddy;

import com.zalrelix.eim.model.Group;

public class MySpaceGroup extends Group {
    private final String groupId;

    protected MySpaceGroup(String name, String id) {
        super(name);
        if (id == null)
            throw new NullPointerException("id");
        this.groupId = id;
    }

    public String getGroupId() {
        return groupId;
    }

    @Override
    public String toString() {
        return super.toString() + "(id=" + groupId + ")";
    }
}
