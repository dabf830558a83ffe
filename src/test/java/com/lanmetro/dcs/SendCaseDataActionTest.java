/*
 * Checks that SendCaseDataAction posts a case file to an HTTP endpoint. A loopback HttpServer
 * plays the collector: it records the X-DCS-Q-TOKEN header and the raw request body, then answers
 * with JSON whose code is "0". The test asserts that invoke() reported success and that the body
 * holds the file's multipart part.
 */
package com.lanmetro.dcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmetro.dcs.pojo.CaseData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import kotlinx.coroutines.GlobalScope;

@RunWith(RobolectricTestRunner.class)
public class SendCaseDataActionTest {

    /** A diagnostic case goes up as one multipart POST with its token. */
    @Test
    public void caseFilesArePostedWithToken() throws Exception {
        // Slot 0 gets the token header and slot 1 the body as UTF-8. An array lets the handler
        // lambda store results that the test thread reads after invoke() returns.
        String[] received = new String[2];
        // Port 0 lets the system pick a free port, which getAddress() reads back when the URL is
        // built.
        HttpServer collector = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        collector.createContext("/case", x -> {
            received[0] = x.getRequestHeaders().getFirst("X-DCS-Q-TOKEN");
            received[1] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "{\"code\":\"0\",\"msg\":\"stored\"}".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        collector.start();
        try {
            byte[] log = "login failed: code 3".getBytes(StandardCharsets.UTF_8);
            CaseData file = new CaseData("log", "app.log", "text/plain", log.length, new ByteArrayInputStream(log));
            boolean sent = new SendCaseDataAction("http://127.0.0.1:" + collector.getAddress().getPort() + "/case", "case-token",
                    new CaseData[]{file}, GlobalScope.INSTANCE).invoke();

            assertTrue(sent);
            assertEquals("case-token", received[0]);
            // The part header and data are matched verbatim, CRLF line ends included, so any
            // change in how the part is framed fails here.
            assertTrue(received[1].contains("name=\"log\"; filename=\"app.log\"\r\nContent-Type: text/plain\r\n\r\nlogin failed: code 3"));
        } finally {
            collector.stop(0);
        }
    }
}
