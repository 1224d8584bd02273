// Stand-in for the entry point of an outside SDK that the app ships beside this screen; no registry
// serves it. ReleaseDataActivity.onCreate calls it with the activity; here it does nothing.
package com.gntc.io.interfac;

import android.app.Activity;

public class Main {

    public static void ey(Activity activity) {
    }
}
