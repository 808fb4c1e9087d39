// Stand-in for Firebase Analytics, which no registry here serves: MainActivity only asks for an
// instance, and this one records and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }
}
