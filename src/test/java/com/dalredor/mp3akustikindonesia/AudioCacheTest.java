package com.dalredor.mp3akustikindonesia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache, used as a client binds to AudioCacheService or starts it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String APP = "com.dalredor.mp3akustikindonesia.";
    /**
     * 40000 bytes, so the body comes in more than one read.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final ServiceRunner services = new ServiceRunner();
    private List<Intent> broadcasts;
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < AUDIO.length; i++) {
            // (byte) i wraps, so the bytes repeat every 256; a comparison still catches bytes out
            // of order.
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The length is announced up front, so the client knows the total before any bytes
            // arrive.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, AUDIO.length / 2);
                // The first half is flushed, so the client has bytes before a slow response holds
                // back the rest.
                out.flush();
                if (exchange.getRequestURI().getPath().contains("slow")) {
                    try {
                        // A "slow" path holds back the second half until release, or for at most
                        // 10 s, so the download is still running when it is cancelled.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // Keeps the interrupt visible to the server thread.
                        Thread.currentThread().interrupt();
                    }
                }
                out.write(AUDIO, AUDIO.length / 2, AUDIO.length / 2);
            }
        });
        server.createContext("/page", exchange -> {
            byte[] page = "<html></html>".getBytes();
            // The charset parameter checks that the type is compared without its parameters.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        List<String> actions = new ArrayList<>();
        // Only these actions are recorded, so actions() lists nothing else.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            actions.add(APP + "AudioCache.broadcast." + name);
        }
        broadcasts = ServiceRunner.record(actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        // Frees a slow handler still waiting, so it does not hold its thread for up to 10 s after
        // the test.
        release.countDown();
        server.stop(0);
    }

    /** A unique uri on the test server, so that no two tests share a cached file. */
    private String uri(String path) {
        return base + path + "/" + UUID.randomUUID() + ".mp3";
    }

    private ServiceController<AudioCacheService> controller;

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder hands over the service object itself, so no ServiceConnection is needed.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    private List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // "com.dalredor.mp3akustikindonesia.AudioCache.broadcast.SAVED" becomes "SAVED".
            names.add(intent.getAction().substring((APP + "AudioCache.broadcast.").length()));
        }
        return names;
    }


    @Test
    public void downloadOfAServedFileEndsDownloadedAndSaved() throws Exception {
        AudioCacheService cache = bind();
        cache.switchToFile("download.cache");
        services.runAll();
        // Drops the broadcasts from switching files, so only the download's broadcasts are
        // compared below.
        broadcasts.clear();
        String uri = uri("audio");

        assertTrue(cache.downloadFile(uri));
        services.runAll();

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, cache.getCacheItem(uri).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
        assertTrue(shadowOf((Service) cache).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        assertTrue(AudioCacheMap.read(app.getFileStreamPath("download.cache")).isDownloaded(uri));

        // A second request finds the file in the cache, and does not enter the foreground.
        broadcasts.clear();
        assertTrue(cache.downloadFile(uri));
        // Only the main looper runs: the cached file answers without any service being started.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        assertTrue(shadowOf((Service) cache).isForegroundStopped());

        // Without a network nothing is queued, and the service stays out of the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(uri("audio")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf((Service) cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorWithItsMessage() throws Exception {
        AudioCacheService cache = bind();
        String uri = uri("page");
        cache.downloadFile(uri);
        services.runAll();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(APP + "AudioCache.broadcast.ERROR", error.getAction());
        // The type is reported without its charset parameter.
        assertEquals("Download refused: unacceptable type text/html", error.getStringExtra(APP + "extra.FILE"));
        assertEquals(CacheItem.CacheItemStatus.ERROR, cache.getCacheItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        AudioCacheService cache = bind();
        String uri = uri("audio/slow");
        cache.downloadFile(uri);
        Service downloader = services.deliver(shadowOf(app).getNextStartedService(), false);
        // Waits for the first half to arrive, so the cancel meets a running download.
        ServiceRunner.waitUntil(() -> cache.getCacheItem(uri).status == CacheItem.CacheItemStatus.DOWNLOADING);

        cache.cancelDownload(uri);
        // Delivered while the server still holds back the second half.
        services.deliver(shadowOf(app).getNextStartedService(), false);
        // Only now does the server send the rest; the download must still end cancelled.
        release.countDown();
        ServiceRunner.waitForWorker(downloader);

        assertEquals(CacheItem.CacheItemStatus.CANCELLED, cache.getCacheItem(uri).status);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the final file nor the temp file is left behind.
        assertFalse(new File(cache.getTempPath(uri)).exists());
        assertTrue(shadowOf((Service) cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        AudioCacheService cache = bind();
        String uri = uri("audio");
        cache.downloadFile(uri);
        services.runAll();
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        broadcasts.clear();

        cache.onStartCommand(new Intent(APP + "AudioCache.action.DELETE").putExtra(APP + "extra.FROM_URI", uri), 0, 1);
        // The delete ends asynchronously, so the test waits for its broadcast.
        ServiceRunner.waitUntil(() -> actions().contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(uri));

        // A delete that ends after the service is destroyed still marks the item of its map.
        String other = uri("audio");
        cache.downloadFile(other);
        services.runAll();
        broadcasts.clear();
        // Taken before destroy, to check the map once the service is gone.
        AudioCacheMap map = ReflectionHelpers.getField(cache, "cacheMap");
        assertTrue(cache.deleteCachedFile(other));
        // Destroyed before the delete has ended.
        controller.destroy();
        ServiceRunner.waitUntil(() -> actions().contains("DELETED"));
        assertFalse(map.isDownloaded(other));
    }

    @Test
    public void savedCacheIsRestoredByAnotherInstance() throws Exception {
        AudioCacheService first = bind();
        first.switchToFile("saved.cache");
        services.runAll();
        // .invalid names never resolve, so nothing here is fetched.
        first.setItemSizeAndStatus("http://example.invalid/a.mp3", 12, CacheItem.CacheItemStatus.READY);
        first.setItemPinned("http://example.invalid/a.mp3", true);
        first.onStartCommand(new Intent(APP + "AudioCache.action.SAVE_CACHE").putExtra(APP + "extra.FILENAME", "saved.cache"), 0, 1);
        services.runAll();
        assertTrue(actions().contains("SAVED"));
        controller.destroy();
        services.runAll();
        AudioCacheService.registerMap("saved.cache", null);

        AudioCacheService second = bind();
        second.onStartCommand(new Intent(APP + "AudioCache.action.LOAD_CACHE").putExtra(APP + "extra.FILENAME", "saved.cache"), 0, 1);
        services.runAll();
        second.switchToFile("saved.cache");
        assertTrue(second.isDownloaded("http://example.invalid/a.mp3"));
        assertEquals(12, second.getCacheItem("http://example.invalid/a.mp3").size);
    }

    private void writeCacheFile(String filename, String uri) throws Exception {
        // Written straight to disk, without the service.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setDownloaded(uri, true);
        map.write(app.getFileStreamPath(filename));
    }

    @Test
    public void mergeAndSwitchKeepBothFilesItems() throws Exception {
        AudioCacheService cache = bind();
        cache.switchToFile("a.cache");
        services.runAll();
        cache.setItemPinned("uri-a", true);
        writeCacheFile("b.cache", "uri-b");
        writeCacheFile("c.cache", "uri-c");

        cache.mergeFile("b.cache");
        services.runAll();
        assertTrue(cache.isDownloaded("uri-a"));
        assertTrue(cache.isDownloaded("uri-b"));
        // The merged file is removed asynchronously.
        ServiceRunner.waitUntil(() -> !app.getFileStreamPath("b.cache").exists());

        cache.switchToFile("c.cache");
        services.runAll();
        assertTrue(cache.isDownloaded("uri-c"));
        assertFalse(cache.hasItem("uri-a"));
        AudioCacheMap saved = AudioCacheMap.read(app.getFileStreamPath("a.cache"));
        // Switching away saved a.cache with its own item and the one merged in.
        assertTrue(saved.isDownloaded("uri-a") && saved.isDownloaded("uri-b"));
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
        AudioCacheService cache = bind();
        cache.switchToFile("first.cache");
        services.runAll();
        String uri = uri("audio");
        cache.downloadFile(uri);
        // The switch comes before the download runs, yet the result must land in first.cache.
        cache.switchToFile("second.cache");
        services.runAll();

        assertFalse(cache.hasItem(uri));
        AudioCacheMap first = AudioCacheMap.read(app.getFileStreamPath("first.cache"));
        assertTrue(first.isDownloaded(uri));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, first.getStatus(uri));
        assertTrue(new File(first.getPath(uri)).exists());
        assertTrue(actions().contains("DOWNLOADED"));
    }

    @Test
    public void mapPastItsSizeDropsAndDeletesItsOldestItem() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Holds 2 items; the callback records each dropped key and whether its file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + (done ? " deleted" : " kept")));
        File dir = Files.createTempDirectory("cache").toFile();
        for (String key : new String[] {"one", "two", "three"}) {
            File file = new File(dir, key);
            file.createNewFile();
            map.setPath(key, file.getPath());
            if (key.equals("two")) {
                // Reading "one" after "two" is added leaves "two" the least recently used, so
                // adding "three" drops "two", not "one".
                map.getItem("one");
            }
        }
        assertEquals(List.of("two deleted"), deleted);
        assertFalse(map.contains("two"));
        assertFalse(new File(dir, "two").exists());
        assertTrue(map.contains("one") && map.contains("three"));
    }
}
