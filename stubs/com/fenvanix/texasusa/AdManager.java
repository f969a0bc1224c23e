// Stand-in for the ad network: shows no ad.
package com.fenvanix.texasusa;

import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {
	/** Would fill contentAdLayout with a content ad; leaves it as it is */
	public static void loadContentAd(Context context, LinearLayout contentAdLayout) {
	}

	public static void refreshAds() {
	}
}
