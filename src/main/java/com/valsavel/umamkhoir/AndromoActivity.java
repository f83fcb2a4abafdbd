/*
 * Gives every screen one shared lifecycle around the abstract questions its subclass answers.
 * Control runs from onCreate (layout, status bar color, toolbar) to onPostCreate (toolbar colors
 * handed to the subclass) to onResume (screen-view log, then the deferred load posted once to the
 * main handler). These steps share the toolbar field, which is null when the layout has no toolbar
 * or the subclass disables it; a null field turns off the color callback. ParentHelper finds the
 * activity that up navigation starts.
 */
package com.valsavel.umamkhoir;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

/**
 * Base of the app's screens. onCreate lets the subclass set its content view, then installs the
 * layout's toolbar (id toolbar) as the action bar. After onCreate the toolbar colors are handed to
 * onToolbarSwatchReady, and after the first onResume onDelayedAdLoad runs once.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	private static final String TAG = "AndromoActivity";

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Never reset, so the deferred load is posted at most once per activity instance, even though
	 * onResume runs again after every pause.
	 */
	private boolean delayedAdLoadPosted;
	private Toolbar toolbar;

	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Calls setContentView with the subclass's layout.
	 */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * True colors the status bar with the theme's colorPrimaryDark.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Class names relative to the package; the first one, other than this activity, that is
	 * declared in the manifest is the parent reached by up navigation.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * A detail screen's up button returns to the screen that opened it.
	 */
	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * vibrantSwatch is the toolbar's color and themeAccent the theme's accent, each Color.WHITE
	 * when the theme gives none.
	 */
	protected abstract void onToolbarSwatchReady(int vibrantSwatch, int themeAccent);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must be set before the toolbar is looked up below, or findViewById
		// finds nothing.
		setContentView();

		// setStatusBarColor exists only from Lollipop on, and the window paints that color only
		// with the draw-backgrounds flag set.
		if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
		}

		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					// The up arrow shows when the screen returns to its opener or when a parent is
					// reachable.
					actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
				}
			} else {
				toolbar.setVisibility(View.GONE);
				// Cleared so that onPostCreate treats a disabled toolbar like a missing one and
				// skips onToolbarSwatchReady.
				toolbar = null;
			}
		}
	}

	/**
	 * Runs after the subclass's onCreate, so the views it inflated there exist.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (toolbar != null) {
			onToolbarSwatchReady(colorOrWhite(ThemeUtils.getPrimaryColor(this)),
					colorOrWhite(ThemeUtils.getAttrColor(this, R.attr.colorAccent)));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " / "
				+ getActivityTitleForAnalytics());

		if (!delayedAdLoadPosted) {
			delayedAdLoadPosted = true;
			// Posting instead of calling makes the load run after the lifecycle callbacks now in
			// progress have returned.
			handler.post(delayedAdLoad);
		}
	}

	@Override
	protected void onDestroy() {
		// A load still queued when the activity is destroyed is dropped, so it never runs on a
		// dead screen.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Called once, after the first onResume, so ads load after the screen is up.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		}
	}

	/**
	 * Finishes a menu the subclass has inflated into. Its only caller sets its own icons and
	 * passes tintIcons false, so the icons are left as they are.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
		return true;
	}

	/**
	 * Up goes back to the opening screen for a detail screen, otherwise to the parent activity.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (!isDetailActivity()) {
				ComponentName parent = ParentHelper.findParent(this);
				if (parent != null) {
					Intent intent = new Intent();
					intent.setComponent(parent);
					// CLEAR_TOP with SINGLE_TOP goes back to an existing parent instance in the
					// task and removes the screens above it, instead of stacking a new copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
			// Runs on every up press: a detail screen simply closes back to its opener, and a
			// screen whose parent is not found also just closes.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static int colorOrWhite(int color) {
		// Replaces only a 0 color: 0 becomes 0xFFFFFFFF (Color.WHITE), while 0xFF2196F3 passes
		// through unchanged.
		return color != 0 ? color : Color.WHITE;
	}

	/**
	 * Tells whether an activity has a parent screen to go up to.
	 */
	public static class ParentHelper {

		/**
		 * In the "material" navigation style a parent is reached with the toolbar's up button.
		 * True when the style is "material" and one of the activity's parent class names is an
		 * activity of this package other than the activity itself.
		 */
		public boolean isReachable(Activity activity, String navigationStyle) {
			return "material".equals(navigationStyle) && findParent(activity) != null;
		}

		static ComponentName findParent(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
			if (classNames == null) {
				return null;
			}
			String packageName = activity.getPackageName();
			String thisClassName = activity.getClass().getName();
			PackageManager packageManager = activity.getPackageManager();
			for (String className : classNames) {
				String fullName = packageName + "." + className;
				// Skipping the activity's own class keeps up navigation from reopening the screen
				// it was pressed on.
				if (fullName.equals(thisClassName)) {
					continue;
				}
				ComponentName component = new ComponentName(packageName, fullName);
				try {
					// getActivityInfo throws for a component the manifest does not declare, so the
					// first declared name wins and later names are tried only after a miss.
					packageManager.getActivityInfo(component, 0);
					return component;
				} catch (PackageManager.NameNotFoundException e) {
					// not an activity of this package
				}
			}
			return null;
		}
	}
}
