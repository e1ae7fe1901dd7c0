package com.sydetro.avicii;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it lays out the screen through its setContentView() hook, sets up the
 * toolbar, offers Up to a reachable parent screen and hands the toolbar colours to
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent, the first of its parent class names that is another
	 * activity declared in this package, can be reached with Up.
	 */
	public static class ParentChecker {

		/**
		 * navigationStyle names the screen's navigation style; the only one used here is
		 * "material", the toolbar's Up button.
		 */
		public boolean check(final AndromoActivity activity, final String navigationStyle) {
			return findParent(activity) != null;
		}
	}

	static ComponentName findParent(final AndromoActivity activity) {
		final String[] classNames = activity.getParentClassNamesArray();
		if (classNames == null) {
			return null;
		}
		for (final String className : classNames) {
			if (className.equals(activity.getClass().getName())) {
				continue;
			}
			final ComponentName parent = new ComponentName(activity, className);
			try {
				activity.getPackageManager().getActivityInfo(parent, 0);
				return parent;
			} catch (PackageManager.NameNotFoundException e) {
				// Not declared here; the next name may be
			}
		}
		return null;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/**
	 * Sets the screen's layout; called from onCreate before the toolbar is looked up.
	 */
	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called when a deferred ad load is due. No ad SDK defers loads here, so nothing calls it.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * Receives the toolbar colour (swatchRgb) and its text colour (bodyRgb); -1 means none is
	 * known.
	 */
	protected abstract void onToolbarSwatchReady(int swatchRgb, int bodyRgb);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ConnectivityUtils.setContext(getApplicationContext());

		setContentView();

		if (isToolbarEnabled()) {
			final Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The screen has built its views by now, so it can colour them.
		final Toolbar toolbar = findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null) {
			final Drawable background = toolbar.getBackground();
			if (background instanceof ColorDrawable) {
				onToolbarSwatchReady(((ColorDrawable) background).getColor(), -1);
			}
		}
	}

	protected void setToolbarTitle(final int resId) {
		setTitle(resId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu after it has inflated its own menu. The flag is passed
	 * as false by every screen and changes nothing.
	 */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu,
										  final boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			final Intent intent = new Intent().setComponent(findParent(this));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
