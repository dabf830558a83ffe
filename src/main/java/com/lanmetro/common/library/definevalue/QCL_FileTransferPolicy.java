package com.lanmetro.common.library.definevalue;

public class QCL_FileTransferPolicy {
    /** A transfer replaces a file of the same name at its destination. */
    public static final int OVERWRITE_RULE_OVERWRITE = 0;
}
