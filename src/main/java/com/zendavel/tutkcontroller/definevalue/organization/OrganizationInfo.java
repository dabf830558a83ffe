package com.zendavel.tutkcontroller.definevalue.organization;

import java.util.ArrayList;

/**
 * An organization the cloud account belongs to, with its members.
 */
public class OrganizationInfo {
    private final String mId;
    private final String mName;
    private final ArrayList<OrganizationUser> mUsers;

    public OrganizationInfo(String id, String name, ArrayList<OrganizationUser> users) {
        mId = id;
        mName = name;
        mUsers = users;
    }
}
