/*
 * Finds the launcher activity of the app's own package through the package manager, builds it with
 * that intent as a launcher would, and prints the title, each list row and the player bar to
 * standard output. It asserts nothing; the printed lines are for reading.
 */
package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start in its host: opens the launcher activity as the launcher would, lets it settle
 * and prints what the screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first match of the package-scoped MAIN and LAUNCHER query is used; with no match,
        // get(0) throws and the run fails.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        // The class is loaded by name and narrowed to Activity, so a name that is not an activity
        // fails here with ClassCastException.
        Class<? extends Activity> screen =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        AndroidHost host = new AndroidHost();
        Activity activity = host.loaded(Robolectric.buildActivity(screen, launch).setup().get());
        System.out.println("Title:  " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + rowText(list.getChildAt(i)));
        }
        System.out.println("Status: " + text(activity, R.id.track_title));
        System.out.println("Time:   " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
    }

    /**
     * Joins the title, description and state texts with " | ", skipping any that are hidden or
     * empty; a row with a title and a visible state but no description prints as "title | state".
     */
    private static String rowText(android.view.View row) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.row_title, R.id.row_description, R.id.row_state}) {
            TextView view = row.findViewById(id);
            if (view.getVisibility() == android.view.View.VISIBLE && view.getText().length() > 0) {
                text.append(text.length() > 0 ? " | " : "").append(view.getText());
            }
        }
        return text.toString();
    }

    /**
     * Returns the text of a TextView on the screen; the id must belong to a TextView, or the cast
     * fails.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
