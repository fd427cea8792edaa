package com.zalrelix.eim.service.yim;

import com.zalrelix.eim.model.Group;

/**
 * A group of the owner's YIM contact list, known by its name.
 */
public final class YimGroup extends Group {

    YimGroup(final String name) {
        super(name);
    }
}
