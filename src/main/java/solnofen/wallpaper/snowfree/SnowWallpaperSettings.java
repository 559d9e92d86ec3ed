package solnofen.wallpaper.snowfree;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings the wallpaper picker opens; they are written to the preferences that SnowEngine
 * listens to.
 */
public class SnowWallpaperSettings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		getPreferenceManager().setSharedPreferencesName(SnowWallpaper.PREF_NAME);
		addPreferencesFromResource(R.xml.snow_settings);
	}
}
