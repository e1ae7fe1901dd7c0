/*
 * Drives each of the three playlist-manager IntentServices through Robolectric with LOAD, EXPAND,
 * SAVE and CANCEL intents. It checks both the local broadcasts each intent produces and the status
 * that the manager's static getStatus reports afterwards. One receiver, registered before every
 * test, collects all broadcasts into `broadcasts`. sent() drains that list into "NAME value"
 * strings, so each assertion sees only what the last handled intent sent. The current playlist is
 * static state of each manager, so EXPAND and SAVE need setCurrent to run before the intent is
 * handled.
 */
package com.sydetro.avicii;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

/** LOAD, EXPAND, SAVE and CANCEL of the three playlist managers, run through their own code. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix shared by every extra key; "FILENAME", "STATUS", "PLAYLIST_ID" and the resource-id
     * names are appended to it.
     */
    private static final String EXTRA = "com.sydetro.avicii.PlaylistManager.extra.";

    /** One manager: its class, its screen, its statics and its list's size once expanded. */
    private record Manager(Class<? extends IntentService> type, String screen,
            Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent,
            int expandedSize) {
        /**
         * For example, screen "Audio515869" and name "LOAD" give
         * "com.sydetro.avicii.Audio515869.PlaylistManager.action.LOAD".
         */
        String action(String name) {
            return "com.sydetro.avicii." + screen + ".PlaylistManager.action." + name;
        }

        /**
         * A bare name in the app's private files directory, which is where getFileStreamPath and
         * openFileOutput below resolve it, e.g. "Audio515869_playlist.json".
         */
        String file() {
            return screen + "_playlist.json";
        }

        /** The ids of the four track arrays: files, titles, descriptions, types. */
        int[] arrays(Context context) {
            int[] ids = new int[4];
            String[] names = {"files", "titles", "descriptions", "types"};
            for (int i = 0; i < 4; ++i) {
                // getIdentifier returns 0 when the screen has no array of that name, and that 0
                // would be passed on as is to addTracks or the EXPAND extras.
                ids[i] = context.getResources().getIdentifier(
                        screen + "_track_" + names[i], "array", context.getPackageName());
            }
            return ids;
        }
    }

    /**
     * expandedSize is the track count after EXPAND; the two screens expecting 5 are the ones whose
     * items 1 and 2 the expand test reads as .m3u entries.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio515869_PlaylistManager.class, "Audio515869",
                    Audio515869_PlaylistManager::getStatus,
                    Audio515869_PlaylistManager::setCurrentPlaylist, 4),
            new Manager(Audio515888_PlaylistManager.class, "Audio515888",
                    Audio515888_PlaylistManager::getStatus,
                    Audio515888_PlaylistManager::setCurrentPlaylist, 5),
            new Manager(Audio515879_PlaylistManager.class, "Audio515879",
                    Audio515879_PlaylistManager::getStatus,
                    Audio515879_PlaylistManager::setCurrentPlaylist, 5),
    };

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper and emptied only by sent().
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter names every broadcast action of all three managers, so a single receiver sees
        // whatever any of them sends.
        for (Manager m : MANAGERS) {
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.sydetro.avicii." + m.screen() + ".PlaylistManager.broadcast." + name);
            }
        }
        // Registered with LocalBroadcastManager, so only broadcasts sent through it in this
        // process are caught, and they arrive via the main looper.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(Manager m, String action, String filename) {
        // The explicit component is what buildIntentService needs; FILENAME is always set, even to
        // "" when a case must not name a file.
        return new Intent(m.action(action), null, context, m.type())
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private void handle(Manager m, Intent intent) {
        // A new service instance each call; handleIntent runs the intent synchronously on the test
        // thread without going through onStartCommand.
        Robolectric.buildIntentService(m.type(), intent).create().handleIntent();
    }

    /** The broadcasts sent since the last call, as "NAME STATUS-or-id". */
    private List<String> sent() {
        // LocalBroadcastManager posts delivery to the main looper, so without this idle the list
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The text after the last dot, e.g. "...PlaylistManager.broadcast.PLAYLIST_SAVED"
            // gives "PLAYLIST_SAVED".
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // STATUS wins when present, giving e.g. "ERROR ERROR_LOADING"; otherwise
            // PLAYLIST_SAVED shows its FILENAME and the rest their PLAYLIST_ID.
            String status = intent.getStringExtra(EXTRA + "STATUS");
            names.add(name + " " + (status != null ? status : intent.getStringExtra(
                    name.equals("PLAYLIST_SAVED") ? EXTRA + "FILENAME" : EXTRA + "PLAYLIST_ID")));
        }
        // Cleared so the next call reports only broadcasts sent after this one.
        broadcasts.clear();
        return names;
    }

    /** The screen's list as the screen builds it on the UI thread, with no tracks when empty. */
    private Playlist screenList(Manager m, boolean empty) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // substring(5) drops "Audio", so Audio515869 gets the name
        // "Audio515869/playlist_954915_679314_515869"; the part before the slash is what the saved
        // list reports as audioFolder.
        expander.name = m.screen() + "/playlist_954915_679314_" + m.screen().substring(5);
        expander.ownerClassName = "com.sydetro.avicii." + m.screen();
        if (!empty) {
            int[] a = m.arrays(context);
            // Resource-id form of addTracks, fed with the four arrays in files, titles,
            // descriptions, types order.
            expander.addTracks(context, a[0], a[1], a[2], a[3]);
        }
        return expander.build();
    }

    @Test
    public void loadGivesFreshStaleNotFoundAndErrors() throws Exception {
        for (Manager m : MANAGERS) {
            // The same empty list is what gets saved below, so its id is the one LOAD must report.
            String id = screenList(m, true).id;
            // An empty file name fails with the ERROR action rather than PLAYLIST_NOT_LOADED.
            handle(m, intent(m, "LOAD", ""));
            assertEquals(m.screen(), List.of("ERROR ERROR_LOADING"), sent());
            handle(m, intent(m, "LOAD", "none.json"));
            assertEquals(m.screen(), List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), sent());
            assertEquals(PlaylistStatus.NOT_FOUND, m.status().apply(context));

            // save stamps the file with a timestamp that the stale case rewinds.
            new Playlist.PlaylistStorage(screenList(m, true)).save(context, m.file());
            handle(m, intent(m, "LOAD", m.file()));
            assertEquals(m.screen(), List.of("PLAYLIST_LOADED " + id), sent());
            assertEquals(PlaylistStatus.FRESH, m.status().apply(context));

            // Saved 25 hours ago; without MAX_AGE_MILLISECS the limit is one day.
            JSONObject json = new JSONObject(new String(
                    Files.readAllBytes(context.getFileStreamPath(m.file()).toPath()), "UTF-8"));
            // 25 hours is 90,000,000 ms taken off the stored time, putting it one hour past the
            // one-day limit.
            json.put("timestamp", json.getLong("timestamp") - TimeUnit.HOURS.toMillis(25));
            Files.write(context.getFileStreamPath(m.file()).toPath(), json.toString().getBytes("UTF-8"));
            handle(m, intent(m, "LOAD", m.file()));
            assertEquals(m.screen(), List.of("PLAYLIST_NOT_LOADED STALE"), sent());
            assertEquals(PlaylistStatus.STALE, m.status().apply(context));

            // A file the storage cannot read as a playlist ends in ERROR_LOADING.
            context.openFileOutput(m.file(), Context.MODE_PRIVATE).close();
            handle(m, intent(m, "LOAD", m.file()));
            assertEquals(m.screen(), List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), sent());
            assertEquals(PlaylistStatus.ERROR_LOADING, m.status().apply(context));
        }
    }

    @Test
    public void expandExpandsTheM3uAndSaves() throws Exception {
        for (Manager m : MANAGERS) {
            // The screen seeds the manager with an empty shell carrying its name.
            Playlist shell = screenList(m, true);
            // The manager expands the playlist it holds statically, not one read from the file.
            m.setCurrent().accept(shell);
            int[] a = m.arrays(context);
            // SAVE_AFTER_EXPANDING makes the service write the expanded list to FILENAME, so two
            // broadcasts follow in this order.
            Intent expand = intent(m, "EXPAND", m.file())
                    .putExtra(EXTRA + "FILES_RES_ID", a[0]).putExtra(EXTRA + "TITLES_RES_ID", a[1])
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", a[2])
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", a[3])
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            handle(m, expand);
            // The expanded list keeps the seed's id.
            assertEquals(m.screen(), List.of("PLAYLIST_EXPANDED " + shell.id,
                    "PLAYLIST_SAVED " + m.file()), sent());
            assertEquals(PlaylistStatus.SAVED, m.status().apply(context));

            Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
            // Reloaded from disk so the checks cover what was actually written.
            storage.load(context, m.file());
            Playlist saved = storage.getPlaylist(context);
            assertEquals(m.expandedSize(), saved.size());
            assertEquals(m.screen(), saved.audioFolder);
            if (m.expandedSize() == 5) {
                // The .m3u's asset entry and its URL entry, with their #EXTINF titles.
                assertEquals(m.screen().equals("Audio515888") ? "First show|Show by URL"
                                : "Second mix|Mix by URL",
                        saved.getItem(1).title + "|" + saved.getItem(2).title);
                assertEquals(true, saved.getItem(1).isAsset() && saved.getItem(2).isRemote());
            }

            // Without a seed, EXPAND ends in ERROR_EXPANDING.
            m.setCurrent().accept(null);
            // The same intent as before; only the missing seed changes the outcome.
            handle(m, expand);
            assertEquals(m.screen(), List.of("ERROR ERROR_EXPANDING"), sent());
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrFails() throws Exception {
        for (Manager m : MANAGERS) {
            // A list with tracks, so the failure below can only come from the null seed.
            m.setCurrent().accept(screenList(m, false));
            handle(m, intent(m, "SAVE", m.file()));
            assertEquals(m.screen(), List.of("PLAYLIST_SAVED " + m.file()), sent());
            assertEquals(PlaylistStatus.SAVED, m.status().apply(context));

            m.setCurrent().accept(null);
            handle(m, intent(m, "SAVE", m.file()));
            assertEquals(m.screen(), List.of("ERROR ERROR_SAVING"), sent());
            assertEquals(PlaylistStatus.ERROR_SAVING, m.status().apply(context));
        }
    }

    /** CANCEL reaches the service (onStartCommand) before it handles intent. */
    private void cancelThenHandle(Manager m, Intent intent) {
        // Created but not yet handling, so the CANCEL below reaches this instance first.
        IntentServiceController<? extends IntentService> service =
                Robolectric.buildIntentService(m.type(), intent).create();
        // CANCEL goes straight to onStartCommand of the very instance that then handles the work,
        // with flags 0 and startId 1.
        service.get().onStartCommand(new Intent(m.action("CANCEL"), null, context, m.type()), 0, 1);
        service.handleIntent();
    }

    @Test
    public void cancelStopsLoadAndExpandOfTheSameService() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist shell = screenList(m, true);
            // A readable file exists, so without the cancel this LOAD would end in
            // PLAYLIST_LOADED.
            new Playlist.PlaylistStorage(shell).save(context, m.file());
            cancelThenHandle(m, intent(m, "LOAD", m.file()));
            assertEquals(m.screen(), List.of("ERROR CANCELLED_LOADING"), sent());
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status().apply(context));

            m.setCurrent().accept(shell);
            // No file name or array ids are given; the cancel must win before either matters.
            cancelThenHandle(m, intent(m, "EXPAND", ""));
            assertEquals(m.screen(), List.of("ERROR CANCELLED_EXPANDING"), sent());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status().apply(context));
        }
    }
}
