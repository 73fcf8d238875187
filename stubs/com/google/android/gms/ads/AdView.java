/*
 * Stand-in for the ad service's banner view: a plain grey strip as high as its AdSize. It loads and
 * shows no ads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {
	private AdSize adSize = AdSize.BANNER;

	public AdView( Context context ) {
		super( context );
		setBackgroundColor( Color.LTGRAY );
	}

	public void setAdUnitId( String adUnitId ) {
	}

	public void setAdSize( AdSize adSize ) {
		this.adSize = adSize;
	}

	public void loadAd( AdRequest adRequest ) {
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		int height = (int) ( adSize.height * getResources().getDisplayMetrics().density );
		setMeasuredDimension( getDefaultSize( 0, widthMeasureSpec ), height );
	}
}
