package com.lanmetro.base.wrapper.securitylogin.datastruct;

/**
 * What the NAS prepared for a security login; the login controller only carries it.
 */
public class QBW_SecurityLoginPrepare {
}
