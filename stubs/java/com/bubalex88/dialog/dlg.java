// Stand-in for an outside dialog library of unknown purpose (not served here): shows nothing.
package com.bubalex88.dialog;

import android.app.Activity;

public class dlg {
    public static void Show(Activity activity) {
    }
}
