/*
 * Stand-in for the ads SDK's banner view, which no registry serves. The ad service is not
 * rebuilt: this view shows nothing and loadAd fetches no ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(final AdRequest request) {
	}
}
