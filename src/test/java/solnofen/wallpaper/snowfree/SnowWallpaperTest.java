package solnofen.wallpaper.snowfree;

import android.app.WallpaperManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SnowWallpaperTest {

	private static final String BACKGROUND = "Bitmap for resource:solnofen.wallpaper.snowfree:drawable/daytime scaled to ";

	@Test
	public void startsAtLauncherSizeAndAnimatesWhileVisible() {
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).suggestDesiredDimensions(700, 500);
		WallpaperHost host = new WallpaperHost();
		host.show();

		List<String> frame = null;
		for (int i = 0; i < 25; i++) {
			frame = host.frames(1);
			assertEquals(BACKGROUND + "700 x 500", frame.get(0));
		}
		// flakes enter at the top (y up to 3) or at the left (x up to 3): one beyond both has moved
		boolean moved = false;
		for (int[] flake : WallpaperHost.flakes(frame)) {
			moved |= flake[0] > 3 && flake[1] > 3;
		}
		assertTrue(moved);

		host.engine.onVisibilityChanged(false);
		assertEquals(List.of(), host.frames(5));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void withoutLauncherSizeFallsBackToDensity() {
		WallpaperHost host = new WallpaperHost();
		host.show();

		assertEquals(BACKGROUND + "960 x 800", host.frames(1).get(0));
	}
}
