/*
 * Starts TransferHttpServer under Robolectric and asks it for the URL of a ten-byte temporary
 * file. It then requests bytes 2 to 5 of that URL over HTTP, to check that a Range request gets a
 * 206 answer with just those bytes.
 */
package com.zendavel.TransferHttpServer.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TransferHttpServerTest {

    /** A player on the network asks for part of a phone file through the address it was given. */
    @Test
    public void servesTheRequestedPartOfAFile() throws Exception {
        File video = File.createTempFile("clip", ".mp4");
        Files.write(video.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));
        TransferHttpServer server = new TransferHttpServer(RuntimeEnvironment.getApplication());
        assertTrue(server.startHttpServer("nas-1"));
        try {
            String url = server.getTransferUrl(video.getPath());
            HttpURLConnection connection = (HttpURLConnection) new URL(url.replaceFirst("//[^:/]+:", "//127.0.0.1:")).openConnection();
            connection.setRequestProperty("Range", "bytes=2-5");
            assertEquals(206, connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                // Range ends are inclusive: offsets 2 through 5 of "0123456789" give "2345".
                assertEquals("2345", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            }
        } finally {
            server.stopHttpServer();
        }
    }
}
