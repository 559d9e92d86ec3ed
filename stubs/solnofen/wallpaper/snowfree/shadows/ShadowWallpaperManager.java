/*
 * Stand-in for the system's wallpaper service, in place of Robolectric's own WallpaperManager
 * shadow, which cannot load on SDK 35. It keeps the size the launcher suggests and answers it
 * as the desired minimum; 0 until one is suggested, as a system that gives no hint.
 */
package solnofen.wallpaper.snowfree.shadows;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {

	private int desiredWidth;
	private int desiredHeight;

	@Implementation
	protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
		desiredWidth = minimumWidth;
		desiredHeight = minimumHeight;
	}

	@Implementation
	protected int getDesiredMinimumWidth() {
		return desiredWidth;
	}

	@Implementation
	protected int getDesiredMinimumHeight() {
		return desiredHeight;
	}
}
