// Stand-in for the first activity of the host app that this screen is put in front of; the
// manifest's releasedatanextactivity meta-data names it. It shows an empty screen.
package com.example.host;

import android.app.Activity;

public class MainActivity extends Activity {
}
