/*
 * Checks that QCL_Server records tried addresses with host names matched regardless of letter
 * case, optionally by port. It also checks that cleanLoginRelatedList forgets them.
 */
package com.lanmetro.common.library.datastruct;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class QCL_ServerTest {

    @Test
    public void triedAddressesCountOnceAcrossLetterCaseUntilCleaned() {
        QCL_Server server = new QCL_Server();
        // Stored in mixed case and queried in lower case; the host-only query matches whatever
        // port was recorded.
        server.addAlreadyTryAddress("NAS.Example.net", "443");
        assertTrue(server.isAlreadyTry("nas.example.net"));
        assertTrue(server.isAlreadyTry("nas.example.net", "443"));
        assertFalse(server.isAlreadyTry("nas.example.net", "8080"));
        server.cleanLoginRelatedList();
        assertFalse(server.isAlreadyTry("nas.example.net"));
    }
}
