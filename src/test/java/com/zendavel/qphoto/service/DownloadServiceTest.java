package com.zendavel.qphoto.service;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /** A download service created again in the same process reports a bulk action to its own listeners. */
    @Test
    public void serviceCreatedAgainReportsToItsOwnListeners() throws Exception {
        // a new process: no handler threads of an earlier test
        for (String name : new String[]{"mHandlerThread", "mHandler", "mStatusHandlerThread", "mStatusHandler"}) {
            Field field = DownloadService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Robolectric.buildService(DownloadService.class).create().destroy();
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        AtomicInteger reports = new AtomicInteger();
        service.setOnDownloadTransferListener((incomplete, rate) -> reports.incrementAndGet(), true);

        service.removeAllCompletedTasks();
        for (int i = 0; i < 200 && reports.get() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue("the new service's listener hears of it", reports.get() > 0);
    }
}
