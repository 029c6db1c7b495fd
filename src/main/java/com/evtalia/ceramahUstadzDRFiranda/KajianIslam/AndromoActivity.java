/*
 * Gives every player screen the same start-up and teardown. onCreate applies the no-action-bar
 * theme, lets the subclass set its layout, and then either installs R.id.toolbar as the support
 * action bar or hides it; it also posts delayedAdLoad to the handler. onPostCreate runs after the
 * subclass has built its views and hands the toolbar colour to onToolbarSwatchReady. onDestroy
 * removes the pending post. Up navigation rests on getSupportParentActivityIntent, which
 * ParentReachability also consults.
 */
package com.evtalia.ceramahUstadzDRFiranda.KajianIslam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the player screens. onCreate sets the theme, lets the screen set its content view, and
 * puts the content's Toolbar (R.id.toolbar) in the action bar's place with an Up arrow to the
 * first parent named by getParentClassNamesArray() that this app has.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	// the ad is loaded again this long after the screen is created
	private static final long AD_LOAD_DELAY_MS = 2000L;
	
	/**
	 * Built while the activity is constructed, so it uses that thread's looper and delayedAdLoad
	 * runs on the activity's thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Kept as one instance so that onDestroy can remove exactly the callback that onCreate posted.
	 */
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public void run()
		{
			onDelayedAdLoad();
		}
	};
	
	/**
	 * Answers whether a screen offers Up. The key names the navigation style asking; this app has
	 * only the toolbar's Up arrow, so every key gets the same answer.
	 */
	public static class ParentReachability
	{
		public boolean isReachable(Activity activity, String key)
		{
			// A null intent means no listed parent class resolves in this app, so the screen has
			// no Up.
			return activity instanceof AndromoActivity
				&& ((AndromoActivity) activity).getSupportParentActivityIntent() != null;
		}
	}
	
	/** Sets the screen's layout (called from onCreate). */
	protected abstract void setContentView();
	
	protected abstract boolean isToolbarEnabled();
	
	protected abstract String getActivityTitleForAnalytics();
	
	protected abstract String getActivityTypeForAnalytics();
	
	protected abstract boolean getHandleCustomWindowColor();
	
	public abstract String[] getParentClassNamesArray();
	
	protected abstract boolean isDetailActivity();
	
	protected abstract boolean isParentReachable();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate and before any inflation; otherwise the
		// window would keep an action bar of its own, and setSupportActionBar would not accept the
		// toolbar.
		setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);
		
		setContentView();
		
		// Looked up only after setContentView(), because the layout does not exist before that; a
		// layout without a toolbar skips the whole block.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			if (isToolbarEnabled())
			{
				setSupportActionBar(toolbar);
				// The Up arrow is shown only when the subclass reports a reachable parent.
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
				toolbar.setVisibility(View.GONE);
		}
		
		handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
	}
	
	/**
	 * The screen's onCreate has inflated its controls by now. The toolbar's colour is the theme's
	 * colorPrimary; -1 (none) for the icon colour lets the screen take it from toolbar_theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		
		// For example, with the toolbar disabled the call is onToolbarSwatchReady(-1, -1), so the
		// screen gets no colours at all.
		onToolbarSwatchReady(isToolbarEnabled()
			? DisplayUtils.getThemeColor(this, R.attr.colorPrimary) : -1, -1);
	}
	
	@Override
	protected void onDestroy()
	{
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}
	
	/** Colours for the screen's controls; -1 means none. */
	protected void onToolbarSwatchReady(int toolbarColor, int iconColor)
	{
	}
	
	/** Called some time after the screen was created. */
	public void onDelayedAdLoad()
	{
	}
	
	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}
	
	/**
	 * Ends the screens' onCreateOptionsMenu(Menu) once they have inflated their menu. The base
	 * adds no items of its own, so addBaseItems changes nothing; true shows the menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}
	
	/** Up goes to the first parent screen that this app has (AppCompat's onSupportNavigateUp). */
	@Override
	public Intent getSupportParentActivityIntent()
	{
		// Names are tried in order; for {A, B} where only B is declared in the manifest,
		// resolveActivity returns null for A and B's intent is returned.
		for (String className : getParentClassNamesArray())
		{
			Intent intent = new Intent().setClassName(this, className);
			if (getPackageManager().resolveActivity(intent, 0) != null)
				return intent;
		}
		// Null when the array is empty or no name resolves, so AppCompat has no screen to go Up
		// to.
		return null;
	}
}
