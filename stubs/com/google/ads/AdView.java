/*
 * Stand-in for the old AdMob SDK's banner view, which no registry serves: an empty View that the
 * screens add to their adlayout, measured at a banner's size (the width it is given, 50 dp high).
 * loadAd shows no ad.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int banner = (int) (50 * getResources().getDisplayMetrics().density + 0.5f);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(banner, heightMeasureSpec));
	}

	public void loadAd(AdRequest request) {
	}
}
