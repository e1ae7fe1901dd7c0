/*
 * Launches the screen named by -Dscreen with a launcher intent and prints its title, rows and
 * control bar. It also gives the screens' tests helpers that stand in for the system. bindServices
 * creates AudioService and AudioCacheService once and registers their binders with the shadow
 * application, so a screen's bindService gets those instances. runStartedServices then delivers
 * the queued service intents, sending those for bound classes to the same instances through the
 * shared `bound` map. That map is why bindServices must run before a screen starts; click and
 * contextMenu act on a view and then call runStartedServices.
 */
package com.sydetro.avicii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.IBinder;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start command, not one of the tests: starts the screen named by -Dscreen as the launcher
 * would and prints what it shows.
 * mvn -q test -Dtest=ScreenRunner -Dscreen=Audio515869
 * Its helpers run the app's services as the system would, for the screens' tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenRunner {

	final Application app = RuntimeEnvironment.getApplication();
	/** The running services the screens bind. */
	final Map<Class<?>, Service> bound = new HashMap<>();

	/** Builds the services the screens bind and answers their bindService calls with them. */
	ScreenRunner bindServices() {
		// Only these two classes are bound; every other started service is built per intent.
		for (final Class<? extends Service> cls : new Class[]{AudioService.class, AudioCacheService.class}) {
			// Created once and kept, so each later start intent reaches this instance and its
			// state.
			final Service service = Robolectric.buildService(cls).create().get();
			bound.put(cls, service);
			final Intent intent = new Intent("com.sydetro.avicii.AudioCache.action.START", null, app, cls);
			final IBinder binder = service.onBind(intent);
			// The cache service is bound with its START intent, the playback service with several.
			if (cls == AudioCacheService.class) {
				// Registering by intent answers only a bindService whose intent equals this one;
				// registering by component answers every binding of the class, whatever its
				// action.
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
						intent.getComponent(), binder);
			} else {
				shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
			}
		}
		// Returns this so a test can chain it onto construction.
		return this;
	}

	/**
	 * Delivers every started service intent until none is left: an IntentService handles it, a
	 * bound service gets it in its running instance, any other in a new one. Robolectric lists the
	 * bindService intents among them too; those carry START, which both bound services ignore.
	 */
	void runStartedServices() throws Exception {
		// Idle first so work already posted to the main looper can queue its service starts.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		// getNextStartedService takes intents in order; the loop runs on because handling one may
		// start others.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			final Class<?> cls = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(cls)) {
				// Each intent gets a fresh IntentService that handles it synchronously.
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create()
						.handleIntent();
			} else if (bound.containsKey(cls)) {
				bound.get(cls).onStartCommand(intent, 0, 1);
			} else {
				// startCommand(0, 1) passes flags 0 and startId 1, as for a first start.
				Robolectric.buildService((Class<? extends Service>) cls, intent).create().startCommand(0, 1);
			}
			// Idle after each intent so its broadcasts and posts land before the next one is
			// delivered.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static Intent launcherIntent(final String screen) {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), "com.sydetro.avicii." + screen);
	}

	/** The screen's title, its rows (the current one marked *) and the control bar's texts. */
	static String describe(final Activity activity) {
		final StringBuilder out = new StringBuilder("Title: " + activity.getTitle() + "\n");
		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		final RecyclerView.Adapter adapter = recycler.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
			// Builds and binds a fresh holder of view type 0 for every position, so rows off
			// screen are described too.
			final RecyclerView.ViewHolder row = adapter.createViewHolder(recycler, 0);
			adapter.bindViewHolder(row, i);
			final TextView title = row.itemView.findViewById(R.id.row_title);
			// The current row is recognised by its title being the DEFAULT_BOLD typeface instance.
			out.append(title.getTypeface() == Typeface.DEFAULT_BOLD ? "* " : "  ")
					.append(title.getText()).append(" - ")
					.append(((TextView) row.itemView.findViewById(R.id.row_description)).getText())
					.append('\n');
		}
		// Prints which button is shown: "play" when the play button is visible, otherwise "pause".
		return out.append("Control bar: [")
				.append(activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause")
				.append("] ").append(text(activity, R.id.track_title))
				.append("  ").append(text(activity, R.id.time_current))
				.append(" / ").append(text(activity, R.id.time_total)).toString();
	}

	// What the screens' tests do on a screen, as its user and the system would.

	void click(final Activity screen, final int id) throws Exception {
		screen.findViewById(id).performClick();
		runStartedServices();
	}

	static View row(final Activity screen, final int index) {
		final RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Only rows the recycler has laid out have a holder, so the index must be one of those.
		return recycler.findViewHolderForAdapterPosition(index).itemView;
	}

	/** Opens a row's context menu and selects the entry of the given group. */
	void contextMenu(final Activity screen, final int index, final int group) throws Exception {
		// A ContextMenuBuilder collects the menu without showing any window.
		final ContextMenu menu = new ContextMenuBuilder(screen);
		row(screen, index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Every entry of the group is selected, in menu order.
			if (menu.getItem(i).getGroupId() == group) {
				screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
			}
		}
		runStartedServices();
	}

	static Menu optionsMenu(final Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	/**
	 * Waits for the screen's background tasks (they run one after another), then runs their
	 * results; the progress dialog (3) is removed by then.
	 */
	static void finishTasks(final Activity screen) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// A task on the serial executor runs only after every earlier one, so its countdown means
		// those have finished their background work; ten seconds without it fails the test.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Runs the results that finished tasks posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getDialogById(3));
	}

	/**
	 * Closes the info dialog (2) with OK. Robolectric prepares a managed dialog only when it
	 * creates it, where Android prepares it on every showDialog, so it is removed for the next
	 * lookup.
	 */
	static void closeTrackInfo(final Activity screen) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		// Lets the click's dismissal run before the dialog is removed.
		shadowOf(Looper.getMainLooper()).idle();
		screen.removeDialog(2);
	}

	/** The text of a view of the latest dialog; null when it is hidden. */
	static String dialogText(final int id) {
		final View view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	static String sharedText(final Activity screen) {
		// Takes the next started activity, which must be the share intent.
		final Intent intent = shadowOf(screen.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static CharSequence text(final Activity activity, final int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}

	@Test
	public void start() throws Exception {
		bindServices();
		try (LoopbackServer server = new LoopbackServer()) {
			// Audio515869 when no screen property is given.
			final Intent intent = launcherIntent(System.getProperty("screen", "Audio515869"));
			final Class<? extends Activity> cls = (Class<? extends Activity>)
					Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through creation to a resumed, visible state.
			final Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// Delivers the services the screen started during setup before it is described.
			runStartedServices();
			System.out.println(describe(activity));
		}
	}
}
