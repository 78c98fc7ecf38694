/*
 * Checks NetworkUtils against a local HttpServer. uriToUrl must keep a link's port and query, and
 * downloadToFile must leave no file when the body is empty or the connection drops partway.
 */
package com.solnolia.droid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.net.Uri;

import com.solnolia.droid.AppTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

public class NetworkUtilsTest extends AppTest {

    @Test
    public void aLinkKeepsItsPortAndQuery() throws Exception {
        assertEquals("http://books.example:8080/get/book.epub?id=7",
                NetworkUtils.uriToUrl(Uri.parse("http://books.example:8080/get/book.epub?id=7")).toString());
    }

    @Test
    public void anEmptyOrCutDownloadLeavesNoFile() throws Exception {
        // "/empty" answers 200 with no body; "/cut" drops the connection after a first piece.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean cut = exchange.getRequestURI().getPath().equals("/cut");
            // A length of -1 sends no body; 0 means chunked with no set length, so "/cut" can
            // stream a first piece before it drops the connection.
            exchange.sendResponseHeaders(200, cut ? 0 : -1);
            if (cut) {
                exchange.getResponseBody().write(new byte[100]);
                exchange.getResponseBody().flush();
                // Throwing from the handler ends the exchange before the final chunk, so the
                // client sees a cut stream.
                throw new IOException("cut");
            }
            exchange.close();
        });
        server.start();
        // Port 0 at create picked a free port, which is read back here.
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "download.png");
        try {
            // An empty body gives false, not an exception, and leaves no file.
            assertFalse(NetworkUtils.downloadToFile(base + "/empty", file));
            assertFalse(file.exists());
            try {
                NetworkUtils.downloadToFile(base + "/cut", file);
                fail();
            } catch (NetworkUtils.NetworkException expected) {
            }
            assertFalse(file.exists());
        } finally {
            server.stop(0);
        }
    }
}
