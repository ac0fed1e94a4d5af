package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.content.Context;

/**
 * The app's titles. This app has one, its label, at index 0.
 */
final class AppTitle {
    private AppTitle() {
    }

    static int getDefaultIndex(Context context) {
        return 0;
    }

    /**
     * The title at index; an index with no title of its own gives the label.
     */
    static String getTitle(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
