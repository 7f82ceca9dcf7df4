/*
 * Robolectric tests drive AudioCacheService through onStartCommand intents. ServiceTestSupport
 * runs the started services those intents queue, such as the downloader, loader and saver. The
 * tests then check cache items, files on disk and the broadcasts recorded. A local HttpServer on a
 * free port serves audio whose bytes depend only on the request path. java.io.tmpdir is pointed at
 * a temporary folder so each test gets its own cache files. Broadcasts are always recorded before
 * the command that sends them, and tearDown destroys every service controller created and restores
 * tmpdir.
 */
package com.braviren.athanmadina;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.braviren.athanmadina.ServiceTestSupport.app;
import static com.braviren.athanmadina.ServiceTestSupport.await;
import static com.braviren.athanmadina.ServiceTestSupport.awaitEvent;
import static com.braviren.athanmadina.ServiceTestSupport.event;
import static com.braviren.athanmadina.ServiceTestSupport.record;
import static com.braviren.athanmadina.ServiceTestSupport.run;
import static com.braviren.athanmadina.ServiceTestSupport.runNextStartedService;
import static com.braviren.athanmadina.ServiceTestSupport.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the intent action, broadcast and extra names; a full name is the prefix plus a
     * suffix such as "DOWNLOAD" or "FROM_URI".
     */
    private static final String ACTION = "com.example.athanmadina.AudioCache.action.";
    private static final String BROADCAST = "com.example.athanmadina.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.athanmadina.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String tmpdir;
    /**
     * Every controller made by startService, so tearDown can destroy it; a test that destroys one
     * early removes it first so it is not destroyed twice.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

    // the audio that the server sends for a path
    private static byte[] audio(String path) {
        // Repeating the text 5000 times gives each path distinct content of a known size; for
        // example "/fajr.mp3", 9 characters, gives 45,000 bytes.
        return String.join("", Collections.nCopies(5000, path)).getBytes();
    }

    @Before
    public void setUp() throws Exception {
        // Android points java.io.tmpdir at the app's cache folder
        tmpdir = System.getProperty("java.io.tmpdir");
        // Pointing it at the rule's folder keeps each test's cache files apart; the saved value
        // goes back in tearDown.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = audio(path);
            boolean audioAccepted = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
            // Paths ending in ".html" are labelled as a page even when the request is accepted, so
            // such a download gets a non-audio content type.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with "/missing" get 404 whatever the headers; a body is written for
            // every status.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : audioAccepted ? 200 : 406, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : services) controller.destroy();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService startService() {
        // create() runs onCreate only, so no start command reaches the service until a test sends
        // one through command().
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        return services.get(services.size() - 1).get();
    }

    private static void command(AudioCacheService service, Intent intent) {
        // Flags 0 and start id 1 are passed for every command, so these tests never depend on
        // distinct start ids.
        service.onStartCommand(intent, 0, 1);
    }

    private static Intent action(String name, String url) {
        return new Intent(ACTION + name).putExtra(EXTRA + "FROM_URI", url);
    }

    // a url whose file is in the current cache already
    private static File cached(AudioCacheService service, String url) throws Exception {
        // The file goes where the current cache would put a download of this url, and the url is
        // marked cached without any download running.
        File file = new File(service.currentCache.createFilePath(url));
        file.getParentFile().mkdirs();
        // The content is built from the whole url rather than the path the server uses, so a later
        // server download would yield different bytes.
        Files.write(file.toPath(), audio(url));
        service.currentCache.setFilePath(url, file.getPath());
        service.setItemFlag(url, true);
        return file;
    }

    @Test
    public void downloadsIntoTheCurrentCacheAndSavesIt() throws Exception {
        AudioCacheService service = startService();
        // Loading the "downloads" cache queues a started service, which the next line runs, so the
        // DOWNLOAD commands land in that cache.
        service.setCurrentCache("downloads", false);
        runStartedServices();
        // A file already named as the first download would be named, so the download has to pick
        // another name without touching this file.
        File older = new File(service.getCacheDirectory(), "fajr.mp3");
        older.getParentFile().mkdirs();
        Files.write(older.toPath(), "older".getBytes());
        List<Intent> events = record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "SAVED");
        String fajr = url("/fajr.mp3");
        String isha = url("/isha.mp3");

        command(service, action("DOWNLOAD", fajr));
        command(service, action("DOWNLOAD", isha));
        // Running only the first queued download shows progress at fajr's full size, about 45,000
        // bytes, while SAVED has not yet been sent because isha is still queued.
        assertTrue(runNextStartedService());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(audio("/fajr.mp3").length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertNull(event(events, BROADCAST + "SAVED", null));
        runStartedServices();

        for (String url : Arrays.asList(fajr, isha)) {
            CacheItem item = service.getItem(url);
            assertTrue(item.cached);
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.status);
            assertEquals(service.getCacheDirectory(), new File(item.filePath).getParent());
            // The server built the body from the path alone, so the expected bytes come from the
            // part after the last slash.
            assertArrayEquals(audio(url.substring(url.lastIndexOf('/'))), Files.readAllBytes(new File(item.filePath).toPath()));
            assertEquals(item.filePath, event(events, BROADCAST + "DOWNLOADING", url).getStringExtra(EXTRA + "TO_PATH"));
            assertEquals(item.filePath, event(events, BROADCAST + "DOWNLOADED", url).getStringExtra(EXTRA + "TO_PATH"));
        }
        // The name clash with the older file gives a "-1" suffix before the extension.
        assertEquals("fajr-1.mp3", service.getFileName(fajr));
        assertEquals("older", new String(Files.readAllBytes(older.toPath())));
        assertNotNull(event(events, BROADCAST + "SAVED", null));
        // Reading "downloads" back from storage shows the SAVED broadcast follows a real write.
        assertTrue(AudioCacheLoader.load(app(), "downloads").isCached(isha));
    }

    @Test
    public void refusedDownloadsLeaveNoFile() throws Exception {
        AudioCacheService service = startService();
        // The service's own ERROR and FileDownloader's ERROR are separate broadcasts; the direct
        // FileDownloader run below answers with the second.
        List<Intent> events = record(BROADCAST + "ERROR", "com.example.athanmadina.FileDownloader.broadcast.ERROR");
        String missing = url("/missing.mp3");
        String page = url("/page.html");
        // The first url gets 404; the second is accepted but answered as an HTML page.
        command(service, action("DOWNLOAD", missing));
        command(service, action("DOWNLOAD", page));
        runStartedServices();
        for (String url : Arrays.asList(missing, page)) {
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url).status);
            assertNotNull(event(events, BROADCAST + "ERROR", url));
            // Neither refusal may leave a partial file behind in the cache folder.
            assertEquals(Collections.emptyList(), Arrays.asList(new File(service.getCacheDirectory()).list()));
        }

        // an existing file is not overwritten
        File existing = cached(service, url("/dhuhr.mp3"));
        // FileDownloader runs directly with a target path that already exists, so it must report
        // an error instead of writing.
        run(new Intent(app(), FileDownloader.class).putExtra(EXTRA + "FROM_URI", url("/asr.mp3"))
                .putExtra(EXTRA + "TO_PATH", existing.getPath()));
        assertNotNull(event(events, "com.example.athanmadina.FileDownloader.broadcast.ERROR", url("/asr.mp3")));
        // The file still holds the bytes cached() wrote from the full url, not the server's
        // path-based body.
        assertArrayEquals(audio(url("/dhuhr.mp3")), Files.readAllBytes(existing.toPath()));
    }

    @Test
    public void cachedUrlIsNotDownloadedAgain() throws Exception {
        AudioCacheService service = startService();
        String url = url("/asr.mp3");
        File file = cached(service, url);
        List<Intent> events = record(BROADCAST + "ALREADY_IN_CACHE");
        command(service, action("DOWNLOAD", url));
        // A cached url is answered at once with its existing path through the broadcast, and
        // nothing is queued.
        assertEquals(file.getPath(), awaitEvent(events, BROADCAST + "ALREADY_IN_CACHE", url).getStringExtra(EXTRA + "TO_PATH"));
        // No started service was queued and no download notification was posted.
        assertFalse(runNextStartedService());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        AudioCacheService service = startService();
        String url = url("/maghrib.mp3");
        File file = cached(service, url);
        // Kept before the service is destroyed so the cache entry can still be checked afterwards.
        AudioCacheMap cache = service.currentCache;
        List<Intent> events = record(BROADCAST + "DELETED");
        command(service, action("DELETE", url));
        // the service is gone before the file is
        services.remove(0).destroy();
        // Deletion finishes asynchronously, so the test waits for the broadcast before checking
        // the file and the cache.
        awaitEvent(events, BROADCAST + "DELETED", url);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void savedCacheIsLoadedAfterARestart() throws Exception {
        AudioCacheService service = startService();
        String url = url("/isha.mp3");
        cached(service, url);
        List<Intent> events = record(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
        // Saving under an explicit filename, which the SAVED broadcast echoes back.
        command(service, new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        runStartedServices();
        assertEquals("saved", event(events, BROADCAST + "SAVED", null).getStringExtra(EXTRA + "FILENAME"));

        // Clearing the static entry for "saved" makes the restarted service read the file written
        // above instead of reusing the first service's map.
        AudioCacheService.putCacheMap("saved", null);
        AudioCacheService restarted = startService();
        restarted.setCurrentCache("saved", false);
        runStartedServices();
        assertEquals("saved", event(events, BROADCAST + "LOADED", null).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(restarted.isFileCached(url));

        // No error has been sent yet, so the one checked below can only come from the unknown
        // filename.
        assertNull(event(events, BROADCAST + "ERROR", null));
        // A filename with no saved cache gives ERROR rather than an empty cache.
        command(restarted, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "unknown"));
        runStartedServices();
        assertNotNull(event(events, BROADCAST + "ERROR", null));

        // a file other than the current cache's becomes the current cache
        AudioCacheService.putCacheMap("saved", null);
        AudioCacheService another = startService();
        command(another, new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        runStartedServices();
        assertTrue(another.isFileCached(url));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        AudioCacheService service = startService();
        service.setCurrentCache("earlier", false);
        runStartedServices();
        String url = url("/fajr.mp3");
        PendingIntent play = PendingIntent.getActivity(app(), 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Autoplay with a pending intent means the finished download must launch that intent.
        command(service, action("DOWNLOAD", url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // The current cache changes after the download is queued but before it runs.
        service.setCurrentCache("later", false);
        List<Intent> events = record(BROADCAST + "DOWNLOADED");
        runStartedServices();
        assertNotNull(event(events, BROADCAST + "DOWNLOADED", url));
        // The pending intent's activity was started once the download finished.
        assertEquals("play", shadowOf(app()).getNextStartedActivity().getAction());
        // The download is absent from the "later" cache that is now current.
        assertFalse(service.hasItem(url));
        // Clearing the static entry makes the load read the "earlier" file, which shows the
        // download was saved there.
        AudioCacheService.putCacheMap("earlier", null);
        assertTrue(AudioCacheLoader.load(app(), "earlier").isCached(url));
    }

    @Test
    public void olderCacheIsMergedAndItsFileDeleted() throws Exception {
        AudioCacheService service = startService();
        String url = url("/dhuhr.mp3");
        AudioCacheMap older = new AudioCacheMap(8, null);
        older.setCached(url, true);
        AudioCacheSaver.save(app(), "older", older);
        List<Intent> events = record(BROADCAST + "LOADED");
        // The loader runs on its own with MERGE_AND_DELETE, merging the saved map into the running
        // service and then deleting the file.
        run(new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "older")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // The deletion happens asynchronously, so the test polls until the file is gone.
        await("file deleted", () -> !app().getFileStreamPath("older").exists());
        assertTrue(service.isFileCached(url));
        assertEquals("older", event(events, BROADCAST + "LOADED", null).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void boundClientHearsStatusChangesAndUncachesFiles() throws Exception {
        AudioCacheService service = startService();
        @SuppressWarnings("unchecked")
        AudioCacheService api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app(), AudioCacheService.class))).getService();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((id, status) -> heard.add(id + " " + status));
        List<Intent> events = record(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED");
        String url = url("/asr.mp3");
        File file = cached(service, url);

        api.setItemStatus(url, CacheItem.ItemStatus.QUEUED);
        // The listener is called during setItemStatus itself, since this check does not wait.
        assertEquals(Collections.singletonList(url + " QUEUED"), heard);
        // The same change also goes out as a broadcast, which arrives later and has to be awaited.
        assertEquals("QUEUED", awaitEvent(events, BROADCAST + "STATUS_CHANGE", url).getStringExtra(EXTRA + "STATUS"));

        // Clearing the cached flag also deletes the file and sends DELETED.
        api.setItemFlag(url, false);
        awaitEvent(events, BROADCAST + "DELETED", url);
        assertFalse(file.exists());
    }
}
