package solnofen.wallpaper.snowfree;

import android.app.WallpaperManager;
import android.content.Context;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
		for (int[] flake : WallpaperHost.flakes(frame, "snow_")) {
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
		host.scroll(1);

		host.pickWind("right to left");
		assertTrue(flakeEntersAt(host, width));

		host.scroll(0);
		host.pickWind("left to right");
		assertTrue(flakeEntersAt(host, 0));
	}

	@Test
	public void lightsComeOnceNightIsDeepAtTheDayNightPace() {
		// an alpha step takes alphaCountMax + 1 frames: 3 fast, 9 slow, 6 normal
		assertLightsFrom("fast", 3);
		assertLightsFrom("slow", 9);
		assertLightsFrom("unknown", 6);
	}

	/**
	 * Night is deep once nightAlpha passes 100, after 101 steps; the lights switch on 20 frames
	 * later, or 21 after that for each time all three stayed off; show() drew the first 2 frames.
	 */
	private static void assertLightsFrom(String dayNight, int framesPerStep) {
		RuntimeEnvironment.getApplication().getSharedPreferences(SnowWallpaper.PREF_NAME, Context.MODE_PRIVATE)
				.edit().putString("day_night", dayNight).commit();
		WallpaperHost host = new WallpaperHost();
		host.show();
		int first = 101 * framesPerStep + 20 - 2;
		int frames = 0;
		List<String> lights = List.of();
		while (lights.isEmpty() && frames < first + 2 * 21) {
			lights = lights(host.frames(1));
			frames++;
		}
		host.engine.onDestroy();
		assertTrue(dayNight + ": lights from frame " + frames, frames >= first && !lights.isEmpty());
		// a fifth of 640 by 533, two fifths in
		assertTrue(lights.get(0).endsWith(" scaled to 128 x 106 at (256,213)"));
	}

	private static List<String> lights(List<String> frame) {
		return frame.stream().filter(line -> line.contains("drawable/light")).toList();
	}

	@Test
	public void layersScrollByTheirWidthLessTheScreen() {
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).suggestDesiredDimensions(700, 500);
		WallpaperHost host = new WallpaperHost();
		host.show();
		List<String> before = host.frames(400);
		host.scroll(0.25f);
		List<String> after = host.drawn();

		// a quarter of 700 - 320, of 700 + 100 - 320 for small flakes and of 700 + 200 - 320 for big ones
		assertEquals(BACKGROUND + "700 x 500 at (-95,0)", after.get(0));
		assertLayerShifted(before, after, "snow_tiny", 120);
		assertLayerShifted(before, after, "snow_big", 145);
	}

	/** Each flake of the layer that was on screen before the scroll (not new at the top) is found shifted. */
	private static void assertLayerShifted(List<String> before, List<String> after, String kind, int shift) {
		List<int[]> earlier = WallpaperHost.flakes(before, kind);
		int found = 0;
		for (int[] flake : WallpaperHost.flakes(after, kind)) {
			if (flake[1] > 3 && flake[0] + shift < 320 - 4) {
				assertTrue(kind + " at " + flake[0] + "," + flake[1], movedFrom(earlier, flake, shift));
				found++;
			}
		}
		assertTrue(found > 0);
	}

	@Test
	@Config(qualifiers = "land")
	public void afterRotationNoFlakeIsDrawnBeyondTheNewWidth() {
		WallpaperHost host = new WallpaperHost();
		host.show();
		assertTrue(maxFlakeX(host.frames(50)) > 320);

		host.rotate("port");
		assertTrue(maxFlakeX(host.frames(1)) <= 320);
	}

	private static int maxFlakeX(List<String> frame) {
		int max = 0;
		for (int[] flake : WallpaperHost.flakes(frame, "snow_")) {
			max = Math.max(max, flake[0]);
		}
		return max;
	}

	@Test
	public void stopEndsFramesAndSettingsNoLongerReachTheEngine() {
		WallpaperHost host = new WallpaperHost();
		host.show();
		host.frames(5);
		Map<?, ?> listeners = ReflectionHelpers.getField(
				host.wallpaper.getSharedPreferences(SnowWallpaper.PREF_NAME, Context.MODE_PRIVATE), "mListeners");
		assertTrue(listeners.containsKey(host.engine));

		host.engine.onDestroy();
		assertEquals(List.of(), host.frames(5));
		assertFalse(listeners.containsKey(host.engine));
	}

	/**
	 * Runs frames until a flake enters at the given screen x: drawn within 3 px of it, below the
	 * top rows where flakes start, with no flake in the frame before that could have moved there.
	 */
	private static boolean flakeEntersAt(WallpaperHost host, int x) {
		List<int[]> before = WallpaperHost.flakes(host.frames(1), "snow_");
		for (int i = 0; i < 100; i++) {
			List<int[]> now = WallpaperHost.flakes(host.frames(1), "snow_");
			for (int[] flake : now) {
				if (Math.abs(flake[0] - x) <= 3 && flake[1] > 3 && !movedFrom(before, flake, 0)) {
					return true;
				}
			}
			before = now;
		}
		return false;
	}

	/**
	 * Whether a flake drawn before could have moved to this one, its layer shifted left by shift
	 * meanwhile: a flake moves at most 3 px sideways and 3 px down a frame; the canvas cuts
	 * positions to whole pixels.
	 */
	private static boolean movedFrom(List<int[]> before, int[] flake, int shift) {
		for (int[] earlier : before) {
			int down = flake[1] - earlier[1];
			if (Math.abs(flake[0] + shift - earlier[0]) <= 4 && down >= 0 && down <= 4) {
				return true;
			}
		}
		return false;
	}
}
