// Stand-in for androidx.appcompat's AppCompatActivity, which no registry reachable here serves:
// the Cordova host activity that the plugin casts to. It is a plain Activity and holds nothing more.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
