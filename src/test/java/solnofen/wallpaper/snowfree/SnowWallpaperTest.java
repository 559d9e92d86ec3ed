package solnofen.wallpaper.snowfree;

import android.app.WallpaperManager;
import android.preference.ListPreference;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

	@Test
	public void windPickedInSettingsReachesRunningEngine() {
		WallpaperHost host = new WallpaperHost();
		host.show();
		int width = host.wallpaper.getResources().getDisplayMetrics().widthPixels;
		// on the last page the layers' right edge is the screen's
		host.engine.onOffsetsChanged(1, 0, 0.5f, 0, 0, 0);

		SnowWallpaperSettings settings = Robolectric.buildActivity(SnowWallpaperSettings.class).setup().get();
		ListPreference wind = (ListPreference) settings.findPreference("wind_direction");
		wind.setValue("right to left");
		assertTrue(flakeEntersAt(host, width));

		host.engine.onOffsetsChanged(0, 0, 0.5f, 0, 0, 0);
		wind.setValue("left to right");
		assertTrue(flakeEntersAt(host, 0));
	}

	/**
	 * Runs frames until a flake enters at the given screen x: drawn within 3 px of it, below the
	 * top rows where flakes start, with no flake in the frame before that could have moved there.
	 */
	private static boolean flakeEntersAt(WallpaperHost host, int x) {
		List<int[]> before = WallpaperHost.flakes(host.frames(1));
		for (int i = 0; i < 100; i++) {
			List<int[]> now = WallpaperHost.flakes(host.frames(1));
			for (int[] flake : now) {
				if (Math.abs(flake[0] - x) <= 3 && flake[1] > 3 && !movedFrom(before, flake)) {
					return true;
				}
			}
			before = now;
		}
		return false;
	}

	/** A flake moves at most 3 px sideways and 3 px down a frame; the canvas cuts positions to whole pixels. */
	private static boolean movedFrom(List<int[]> before, int[] flake) {
		for (int[] earlier : before) {
			int down = flake[1] - earlier[1];
			if (Math.abs(flake[0] - earlier[0]) <= 4 && down >= 0 && down <= 4) {
				return true;
			}
		}
		return false;
	}
}
