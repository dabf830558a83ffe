package com.lanmetro.base.wrapper.loginmanager.datastruct;

/**
 * Role the NAS delegated to the logged-in user; the login controller only carries it.
 */
public class qm_authlogin_role_delegation {
}
