// Stand-in for a clipboard-manager screen: a plain Activity that shows its title from the manifest.
package com.catchingnow.tinyclipboardmanager;

import android.app.Activity;

public class ActivityMainDialog extends Activity {
}
