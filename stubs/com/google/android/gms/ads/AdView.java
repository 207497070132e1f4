// Stand-in for the Google ad service's banner view, which no registry here serves.
// This build has no ad unit, so getAdUnitId() answers null and loadAd shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public String getAdUnitId() {
		return null;
	}

	public void loadAd(AdRequest adRequest) {
	}
}
