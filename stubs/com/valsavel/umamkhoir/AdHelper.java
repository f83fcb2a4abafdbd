// Stand-in for the ad service: this build shows no ads.
package com.valsavel.umamkhoir;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. Shows no ads; the ad layout is emptied and hidden.
 */
public final class AdHelper {

	private AdHelper() {
	}

	public static void loadInto(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	public static void refresh() {
	}
}
