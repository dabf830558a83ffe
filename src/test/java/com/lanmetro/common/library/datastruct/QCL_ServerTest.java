package com.lanmetro.common.library.datastruct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class QCL_ServerTest {

    @Test
    public void parcelCarriesEveryField() {
        QCL_Server server = new QCL_Server();
        server.setUniqueID("id-1");
        server.setName("Home");
        server.setHost("nas.example.net");
        HashMap<String, String> localIPs = new HashMap<>();
        localIPs.put("0", "192.168.1.2");
        server.setLocalIP(localIPs);
        server.setDDNS("a.example.net;b.example.net");
        server.setSSL("1");
        server.setInternalHttpsPort(5001);
        server.setHostType(32L);
        server.setFunctionBit(5);
        server.setVlinkId("vlink");
        server.setPhotoStationAppVersion("2.0");
        server.addAlreadyTryAddress("192.168.1.2", "8080");
        server.updateModifiedTime();

        Parcel parcel = Parcel.obtain();
        server.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        QCL_Server copy = QCL_Server.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(server, copy);
        assertEquals(localIPs, copy.getLocalIP());
        assertEquals(2, copy.getDdnsList().size());
        assertEquals(5001, copy.getInternalHttpsPort());
        assertTrue(copy.isThisHostType(32L));
        assertTrue(copy.isSupport(4L));
        assertFalse(copy.isSupport(2L));
        assertEquals("vlink", copy.getVlinkId());
        assertEquals("2.0", copy.getPhotoStationAppVersion());
        assertEquals(server.getModifiedTime(), copy.getModifiedTime());
        assertTrue(copy.isAlreadyTry("192.168.1.2", "8080"));
    }

    @Test
    public void triedAddressesCountOnceAcrossLetterCaseUntilCleaned() {
        QCL_Server server = new QCL_Server();
        server.addAlreadyTryAddress("NAS.Example.net", "443");
        assertTrue(server.isAlreadyTry("nas.example.net"));
        assertTrue(server.isAlreadyTry("nas.example.net", "443"));
        assertFalse(server.isAlreadyTry("nas.example.net", "8080"));
        server.cleanLoginRelatedList();
        assertFalse(server.isAlreadyTry("nas.example.net"));
    }
}
