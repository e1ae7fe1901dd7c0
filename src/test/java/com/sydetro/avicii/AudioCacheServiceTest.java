/*
 * Exercises AudioCacheService and its IntentService helpers against a LoopbackServer, standing in
 * for the system. Service starts are collected from the shadow application and run in a fixed
 * order, and the service's local broadcasts are recorded for the tests to read. Each test takes
 * its cache files from FILES so tearDown can clear the static maps between tests, and every
 * service built is destroyed afterwards. Tests then check broadcasts, cache items, files on disk,
 * saved maps and foreground notifications.
 */
package com.sydetro.avicii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AudioCacheService as the screens use it, with its helper services run as the system would run them,
 * against the loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefixes the service's intents share: actions sent to it, broadcasts it sends, and extra
     * keys.
     */
    private static final String ACTION = "com.sydetro.avicii.AudioCache.action.";
    private static final String BROADCAST = "com.sydetro.avicii.AudioCache.broadcast.";
    private static final String EXTRA = "com.sydetro.avicii.extra.";
    /**
     * Served by the loopback server; with no other route set, its body equals the Intro asset, as
     * the first test checks.
     */
    private static final String URL = "http://localhost:18089/audio/track.wav";
    private static final String[] FILES = {"a.dat", "b.dat", "saved.dat", "broken.dat", "missing.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in order; last scans it backwards.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * One instance per helper class, reused across starts as the system would reuse it.
     */
    private final Map<Class<?>, IntentService> helpers = new HashMap<>();
    /** Every service made here, destroyed after each test: LocalBroadcastManager outlives a test. */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private LoopbackServer server;
    /**
     * A rising start id shared by every onStartCommand here, so no two starts reuse an id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT still match, since every category of an
        // intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        // The maps are static: a new process starts without them
        for (String file : FILES) {
            AudioCacheService.putCacheMap(file, null);
        }
    }

    private AudioCacheService service() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class);
        controllers.add(controller);
        return controller.create().get();
    }

    private void start(AudioCacheService service, String action, String extra, String value) {
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, ++startId);
    }

    /**
     * Runs the started helper services until none is left: the system hands each start to the
     * service's onStartCommand (one instance per class), then its worker runs onHandleIntent in order.
     */
    private void runStarted() throws Exception {
        // Reaches the helpers' private looper field, so their own worker can be paused, and the
        // protected onHandleIntent, so it can be run from here.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // Delivers pending main-thread work first, which may have started services.
        idle();
        List<Intent> starts = new ArrayList<>();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            starts.add(next);
        }
        // A pass starts every collected intent, then handles each in start order, idling after
        // each one. Services started meanwhile form the next pass, and this repeats until a pass
        // starts none, so chains such as a download followed by a save run to the end.
        while (!starts.isEmpty()) {
            for (Intent start : starts) {
                IntentService helper = helper(start, looper);
                helper.onStartCommand(start, 0, ++startId);
            }
            for (Intent start : starts) {
                handle.invoke(helper(start, looper), start);
                idle();
            }
            starts.clear();
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                starts.add(next);
            }
        }
    }

    private IntentService helper(Intent start, Field looper) throws Exception {
        Class<? extends IntentService> type =
                Class.forName(start.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentService helper = helpers.get(type);
        if (helper == null) {
            ServiceController<? extends IntentService> controller = Robolectric.buildService(type);
            controllers.add(controller);
            helper = controller.create().get();
            // onHandleIntent is run here, not by the service's own worker
            shadowOf((Looper) looper.get(helper)).pause();
            helpers.put(type, helper);
        }
        return helper;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            // Matches on the full broadcast action; the method returns null when that broadcast
            // never came.
            if (received.get(i).getAction().equals(BROADCAST + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    /** Selects the cache file and downloads URL through the DOWNLOAD action. */
    private AudioCacheService downloaded(String cacheFile) throws Exception {
        AudioCacheService service = service();
        service.selectFile(cacheFile);
        start(service, "DOWNLOAD", "FROM_URI", URL);
        runStarted();
        return service;
    }

    @Test
    public void downloadSavesTheFileAndCachesTheItem() throws Exception {
        AudioCacheService service = service();
        service.selectFile("a.dat");
        List<Intent> played = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                played.add(intent);
            }
        }, new IntentFilter("autoplay"));
        // A broadcast PendingIntent whose receipts are counted: a finished download with AUTOPLAY
        // set is expected to send it exactly once.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), 0);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", URL)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // The download makes the service a foreground service right away, before any helper runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStarted();

        Intent done = last("DOWNLOADED");
        assertEquals(URL, done.getStringExtra(EXTRA + "FROM_URI"));
        String path = done.getStringExtra(EXTRA + "TO_PATH");
        // The saved bytes must equal the asset's bytes exactly.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio515869/intro.wav")),
                Files.readAllBytes(Paths.get(path)));
        CacheItem item = service.getCacheItem(URL);
        assertTrue(item.cached);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertEquals(path, item.fileName);
        assertEquals(1, played.size());
        // The last download ended: the changed map was saved into its file
        assertTrue(AudioCacheMap.load(app, "a.dat").isCached(URL));
        // The map is written by the AudioCacheSaver helper, which also goes foreground while it
        // works.
        assertNotNull(shadowOf(helpers.get(AudioCacheSaver.class)).getLastForegroundNotification());

        // A request that starts no download shows no download notification
        assertTrue(service.requestDownload(URL));
        // URL is accepted and the empty URI refused, and neither leaves a notification behind.
        assertFalse(service.requestDownload(""));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedAnswersEndInError() throws Exception {
        // An HTML answer is not taken as audio: the item ends in ERROR, and the error broadcast's
        // FILE extra names the content type.
        server.serve("/audio/track.wav", "text/html; charset=utf-8", "<html><body>Not here</body></html>");
        AudioCacheService service = downloaded("a.dat");
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(URL).state);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));

        // A path the server does not know is expected to answer 404, which the error text carries.
        String missing = "http://localhost:18089/nothing/here.wav";
        start(service, "DOWNLOAD", "FROM_URI", missing);
        runStarted();
        assertEquals(CacheItem.State.ERROR, service.getCacheItem(missing).state);
        assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertFalse(service.isCached(URL) || service.isCached(missing));
        // Nothing is left at the path the failed item points to.
        assertFalse(new File(service.getCacheItem(URL).fileName).exists());
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        AudioCacheService service = service();
        start(service, "DOWNLOAD", "FROM_URI", URL);
        // Cancelled after the start was received but before any helper ran, so the queued download
        // ends as CANCELLED with no file and no DOWNLOADED broadcast.
        service.cancelDownload(URL);
        runStarted();
        assertEquals(CacheItem.State.CANCELLED, service.getCacheItem(URL).state);
        assertFalse(new File(service.getItemPath(URL)).exists());
        assertEquals(null, last("DOWNLOADED"));

        // The cancel was used up: the next request downloads
        start(service, "DOWNLOAD", "FROM_URI", URL);
        runStarted();
        assertTrue(service.isCached(URL));
        // The first file selected takes the items of the map that had no file
        service.selectFile("b.dat");
        // Selecting a file may start helpers, so they are run before checking that the item kept
        // its cached flag.
        runStarted();
        assertTrue(service.isCached(URL));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService service = downloaded("a.dat");
        String path = service.getItemPath(URL);
        start(service, "DELETE", "FROM_URI", URL);
        // FileDeleteTask reports back from its worker thread
        for (int i = 0; i < 500 && last("DELETED") == null; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(URL));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        AudioCacheService first = service();
        first.selectFile("saved.dat");
        runStarted();
        // The item's state and cached flag are set by hand so the map has a change to save.
        first.setItemState(URL, CacheItem.State.DOWNLOADED);
        first.setCached(URL, true);
        // With ONLY_IF_CHANGED set, the save goes ahead because the two setters above changed the
        // map.
        first.onStartCommand(new Intent(ACTION + "SAVE_CACHE")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, ++startId);
        runStarted();
        assertEquals("saved.dat", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        first.onDestroy();
        // Dropping the static map makes the second service read the file as a new process would.
        AudioCacheService.putCacheMap("saved.dat", null);

        AudioCacheService second = service();
        // The file is loaded before it is selected, and only then is the item looked up.
        start(second, "LOAD_CACHE", "FILENAME", "saved.dat");
        runStarted();
        second.selectFile("saved.dat");
        assertTrue(second.hasItem(URL));
        assertTrue(second.isCached(URL));
        assertEquals(CacheItem.State.DOWNLOADED, second.getCacheItem(URL).state);
    }

    @Test
    public void missingAndBrokenCacheFiles() throws Exception {
        AudioCacheService service = service();
        // A merge source that is not there is remembered as missing
        service.requestLoad("missing.dat");
        runStarted();
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_missing.dat", false));

        try (FileOutputStream out = app.openFileOutput("broken.dat", 0)) {
            // An item with only a uri, which the load is expected to reject.
            out.write("{\"items\":[{\"uri\":\"x\"}]}".getBytes("UTF-8"));
        }
        start(service, "LOAD_CACHE", "FILENAME", "broken.dat");
        runStarted();
        // The load fails with an empty FILE extra and leaves no map under that name.
        assertEquals("", last("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(null, AudioCacheService.getCacheMap("broken.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        AudioCacheService service = service();
        service.selectFile("a.dat");
        runStarted();
        start(service, "DOWNLOAD", "FROM_URI", URL);
        // The screen switches files before the download ends
        service.selectFile("b.dat");
        runStarted();

        assertEquals(URL, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // The current map, b.dat, does not get the item. The saved a.dat gets it as cached and
        // DOWNLOADED, with its file on disk, and the AudioCacheUpdater helper went foreground for
        // it.
        assertFalse(service.hasItem(URL));
        AudioCacheMap saved = AudioCacheMap.load(app, "a.dat");
        assertTrue(saved.isCached(URL));
        assertEquals(CacheItem.State.DOWNLOADED, saved.getState(URL));
        assertTrue(new File(saved.getPath(URL)).exists());
        assertNotNull(shadowOf(helpers.get(AudioCacheUpdater.class)).getLastForegroundNotification());
    }

    @Test
    public void aDownloadForAnotherCacheFileThatIsCancelledOrFailsEndsTheNotification() throws Exception {
        AudioCacheService service = service();
        service.selectFile("a.dat");
        runStarted();
        start(service, "DOWNLOAD", "FROM_URI", URL);
        // First case: the download is cancelled before it runs, then the file is switched.
        service.cancelDownload(URL);
        service.selectFile("b.dat");
        runStarted();
        // No foreground notification remains on the service once the helpers are done.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Second case: the server now answers with HTML, so the download for a.dat fails after the
        // switch.
        server.serve("/audio/track.wav", "text/html; charset=utf-8", "<html><body>Not here</body></html>");
        service.selectFile("a.dat");
        runStarted();
        start(service, "DOWNLOAD", "FROM_URI", URL);
        service.selectFile("b.dat");
        runStarted();
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void mergeKeepsTheNewerFileAndDeletesTheOldOne() throws Exception {
        List<String> deleted = new ArrayList<>();
        List<CacheItem.State> states = new ArrayList<>();
        // The constructor takes a deletion callback, which here logs the key, the paths and okay;
        // the other map gets null.
        AudioCacheMap map = new AudioCacheMap((key, paths, okay) -> deleted.add(key + " " + paths + " " + okay));
        // Records every state change map reports.
        map.listener = (uri, state) -> states.add(state);
        File old = new File(app.getFilesDir(), "old.wav");
        // A real file, so the merge has something to delete.
        assertTrue(old.createNewFile());
        map.setPath(URL, old.getPath());
        map.setCached(URL, true);
        map.setState(URL, CacheItem.State.DOWNLOADED);

        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath(URL, "/new.wav");
        other.setCached(URL, true);
        other.setState("other", CacheItem.State.QUEUED);
        // other holds a newer path for URL and a new item. Merging keeps the newer path, deletes
        // the old file and reports the deletion later, hence the polling below.
        map.mergeFrom(other);
        for (int i = 0; i < 500 && deleted.isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The key, then the old path, then true: the file was deleted.
        assertEquals(URL + " " + old.getPath() + " true", deleted.get(0));
        assertFalse(old.exists());
        assertEquals("/new.wav", map.getPath(URL));
        // A path resolves to itself, anything unknown to ""
        assertEquals("/new.wav", map.getPath("/new.wav"));
        assertEquals("", map.getPath(old.getPath()));
        assertEquals(CacheItem.State.QUEUED, map.getState("other"));
        other.setState("other", CacheItem.State.NONE);
        // Changing other after the merge leaves map's state alone, so the merge does not share
        // other's items.
        assertEquals(CacheItem.State.QUEUED, map.getState("other"));
        // Exactly one state change was reported to map's listener.
        assertEquals(1, states.size());
    }
}
