package com.zendavel.tutkcontroller.definevalue.organization;

/**
 * A member of an organization, by the user id the cloud service gives.
 */
public class OrganizationUser {
    private final String mUserId;

    public OrganizationUser(String userId) {
        mUserId = userId;
    }
}
