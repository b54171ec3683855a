// Stand-in for Play Core's MissingSplitsManager: no required split is missing, so the app is never disabled.
package com.google.android.play.core.missingsplits;

public class MissingSplitsManager {

    public boolean disableAppIfMissingRequiredSplits() {
        return false;
    }
}
