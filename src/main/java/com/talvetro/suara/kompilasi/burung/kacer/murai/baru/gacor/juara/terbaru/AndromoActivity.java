package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view and the action bar, tells the screen its
 * toolbar colours, and loads its ad a moment after it shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler delayedAdHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether a screen has a parent screen that Up can return to.
     */
    public static class ParentActivityChecker {
        /**
         * True when one of the screen's parent class names, for the given navigation style,
         * names an activity of this app other than the screen itself.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                String className = name.startsWith(".") ? activity.getPackageName() + name : name;
                try {
                    Class<?> parent = Class.forName(className);
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "No parent class " + className + " for " + navigationStyle);
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // A detail screen always offers Up; a list screen only when a parent exists.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's background is the theme's primary colour; its text colour comes from the
        // toolbar theme, so none is passed.
        int swatchColor = isToolbarEnabled() ? ThemeUtils.getColor(this, R.attr.colorPrimary) : 0;
        onToolbarSwatchReady(swatchColor != 0 ? swatchColor : -1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "Screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onResume() {
        super.onResume();
        delayedAdHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        delayedAdHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called once the toolbar's colours are known; -1 stands for a colour that is not.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * Ends the screen's menu set-up. hasSearch tells whether the screen offers a search action;
     * this app's screen offers none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hasSearch) {
        return super.onCreateOptionsMenu(menu);
    }
}
