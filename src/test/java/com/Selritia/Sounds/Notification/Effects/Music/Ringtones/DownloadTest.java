/*
 * Tests downloading, reuse of cached files, error handling, deletion and eviction against a local
 * HttpServer. A new server starts with each test instance and stops after each test. Paths ending
 * in .mp3 get the same random bytes as audio/mpeg, other paths get a small HTML page, and paths
 * starting with /missing get status 404. The server records each request's Accept header, so tests
 * can count how many fetches reached it.
 */
package com.Selritia.Sounds.Notification.Effects.Music.Ringtones;

import static com.Selritia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheHost.extra;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Filled once from a Random seeded with 7, so every run serves the same 100000 bytes.
     */
    private static final byte[] AUDIO = new byte[100000];
    private final AudioCacheHost host = new AudioCacheHost();
    private final List<String> accepts = new ArrayList<>();
    private final HttpServer server;

    static {
        new Random(7).nextBytes(AUDIO);
    }

    public DownloadTest() throws Exception {
        // Port 0 lets the system choose a free port; url reads the chosen port back.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            this.accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            // /missing.mp3 still sends the audio body, but with status 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
    }

    @After
    public void stopServer() {
        this.server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    /**
     * Returns the path the service gives for the URI whether or not the download succeeded, so
     * failure tests can check that no file is there.
     */
    private String download(String uri) {
        this.host.start("DOWNLOAD", "FROM_URI", uri);
        return this.host.bound.getFilePath(uri);
    }

    @Test
    public void downloadsIntoTheCurrentCacheAndSavesIt() throws Exception {
        this.host.select("download.json");
        String uri = url("/a.mp3");
        this.host.start("DOWNLOAD", "FROM_URI", uri, "AUTOPLAY", true, "AUTOPLAY_INTENT", this.host.autoplayIntent(uri));

        assertEquals(1, this.host.broadcasts("DOWNLOADING").size());
        List<Intent> downloaded = this.host.broadcasts("DOWNLOADED");
        assertEquals(1, downloaded.size());
        String path = extra(downloaded.get(0), "TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(List.of("audio/*"), this.accepts);
        assertTrue(this.host.bound.isCached(uri));
        assertEquals(uri, extra(this.host.autoplayed.get(0), "FROM_URI"));
        Notification last = this.host.notifications.get(this.host.notifications.size() - 1);
        // The last notification shows progress equal to the full length: 100000 of 100000.
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(AUDIO.length, last.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
        assertTrue(AudioCacheMap.readFrom(this.host.app.getFileStreamPath("download.json")).isCached(uri));
    }

    @Test
    public void aCachedFileIsNotFetchedAgain() {
        String uri = url("/a.mp3");
        String path = download(uri);
        // The second download is answered from the cache with ALREADY_IN_CACHE and the same path,
        // and the server still counts only one request.
        download(uri);
        List<Intent> already = this.host.broadcasts("ALREADY_IN_CACHE");
        assertEquals(1, already.size());
        assertEquals(path, extra(already.get(0), "TO_PATH"));
        assertEquals(1, this.accepts.size());
        assertTrue(shadowOf(this.host.service).isForegroundStopped());
    }

    @Test
    public void aMissingFileAndAnHtmlAnswerAreErrors() {
        for (String uri : new String[] {url("/missing.mp3"), url("/page.html")}) {
            String path = download(uri);
            assertEquals(CacheItem.Status.ERROR, this.host.bound.getItem(uri).status);
            // A failed download leaves neither the final file nor its ".part" file. The ERROR's
            // FILE extra names the cause: the 404 status, or the text/html content type.
            assertFalse(new File(path).exists());
            assertFalse(new File(path + ".part").exists());
            assertTrue(shadowOf(this.host.service).isForegroundStopped());
        }
        List<Intent> errors = this.host.broadcasts("ERROR");
        assertEquals(2, errors.size());
        assertTrue(extra(errors.get(0), "FILE").contains("404"));
        assertTrue(extra(errors.get(1), "FILE").contains("text/html"));
    }

    @Test
    public void deletesACachedFileOrSaysItCannot() {
        String uri = url("/a.mp3");
        String path = download(uri);
        this.host.start("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertFalse(this.host.bound.isCached(uri));
        assertEquals(path, extra(this.host.broadcasts("DELETED").get(0), "TO_PATH"));

        download(uri);
        new File(path).delete();
        // Replacing the file with a non-empty directory makes the delete fail, so the item stays
        // cached and an ERROR names the path.
        new File(path, "inside").mkdirs();
        this.host.bound.deleteCached(uri);
        this.host.settle();
        assertTrue(this.host.bound.isCached(uri));
        assertEquals("Unable to delete file " + path, extra(this.host.broadcasts("ERROR").get(0), "ERROR_MESSAGE"));

        // A delete that ends after the service is destroyed still reports it.
        new File(path, "inside").delete();
        this.host.bound.deleteCached(uri);
        this.host.controller.destroy();
        this.host.settle();
        assertFalse(new File(path).exists());
        assertEquals(2, this.host.broadcasts("DELETED").size());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedInThatFile() throws Exception {
        this.host.select("first.json");
        String uri = url("/a.mp3");
        // Started while first.json is current, then the selection moves to second.json. The
        // finished download is still recorded in first.json's map and file, and second.json does
        // not track it.
        this.host.bound.download(uri, false, false, null);
        this.host.select("second.json");
        assertFalse(this.host.bound.isTracked(uri));
        assertEquals(1, this.host.broadcasts("DOWNLOADED").size());
        assertTrue(AudioCacheService.getCache("first.json").isCached(uri));
        assertTrue(AudioCacheMap.readFrom(this.host.app.getFileStreamPath("first.json")).isCached(uri));
    }

    @Test
    public void aCacheFullOfItemsDropsTheLeastRecentlyUsedFile() {
        String uri = url("/a.mp3");
        String path = download(uri);
        // Queuing as many new items as the default cache size, on top of the one downloaded item,
        // overflows the cache by one. The least recently used item, the downloaded file, is
        // dropped: its entry is untracked, its file is deleted and a DELETED broadcast is sent for
        // it.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            this.host.bound.setStatus(url("/" + i + ".mp3"), CacheItem.Status.QUEUED);
        }
        this.host.settle();
        assertFalse(this.host.bound.isTracked(uri));
        assertFalse(new File(path).exists());
        assertEquals(uri, extra(this.host.broadcasts("DELETED").get(0), "FROM_URI"));
    }
}
