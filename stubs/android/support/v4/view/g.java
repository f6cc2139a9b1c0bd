// Stand-in for the support library's menu item helper (not served here): b(item) shows an
// indeterminate progress view in place of the item, a(item) takes it away again.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    public static void b(MenuItem item) {
        item.setActionView(com.bramemex.viavallenmp3.R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
