package com.bramemex.viavallenmp3;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android prepares a managed dialog each time showDialog shows it; Robolectric's ShadowActivity
 * prepares it only when it makes it. This shadow, named in robolectric.properties, prepares an
 * existing dialog again before it shows, as Android does.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // A null dialog means this is the first show: super makes and prepares it, so preparing
        // here as well would do it twice.
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected, so it is called by reflection on the real activity so
            // that the app's override runs.
            ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
