// Plain stand-in for the ad service, which is not rebuilt here: it shows no ad and leaves the
// ad slot empty.
package com.bramemex.viavallenmp3;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager {
    public static void showAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refreshAd() {
    }
}
