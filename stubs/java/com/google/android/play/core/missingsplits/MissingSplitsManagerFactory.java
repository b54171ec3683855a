// Stand-in for Play Core's missing-splits check: this app is not split, so nothing is ever missing.
package com.google.android.play.core.missingsplits;

import android.content.Context;

public class MissingSplitsManagerFactory {

    public static MissingSplitsManager create(Context context) {
        return new MissingSplitsManager();
    }
}
