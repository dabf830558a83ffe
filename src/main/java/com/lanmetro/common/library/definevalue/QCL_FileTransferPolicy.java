package com.lanmetro.common.library.definevalue;

public class QCL_FileTransferPolicy {
    /** A transfer replaces a file of the same name at its destination. */
    public static final int OVERWRITE_RULE_OVERWRITE = 0;
    /** A transfer whose destination already holds a file of the same name is skipped. */
    public static final int OVERWRITE_RULE_SKIP_EXISTING = 1;
    /** Idle seconds before failed transfers are retried; each retry waits for the next step. */
    public static final int[] THRESHOLDS_LONGER_AUTO_RETRY_INTERVAL_IN_SECONDS = {30, 60, 120, 300, 600};
}
