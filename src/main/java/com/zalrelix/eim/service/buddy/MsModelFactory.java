package com.zalrelix.eim.service.buddy;

import com.zalrelix.eim.model.Group;
import com.zalrelix.eim.model.IdentityFactory;

/**
 * Id factory of the MySpace service. Its groups are MySpaceGroups; a group the client names
 * before the server has given it an id carries its name as id.
 */
final class MsModelFactory extends IdentityFactory {

    private static final MsModelFactory instance = new MsModelFactory();

    static MsModelFactory getInstance() {
        return instance;
    }

    @Override
    public Group createGroupName(String groupname) {
        validateString(groupname, 3);
        return new MySpaceGroup(groupname, groupname);
    }
}
