package solnofen.wallpaper.snowfree;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as Android's wallpaper picker plays it: binds SnowWallpaper, creates its engine,
 * attaches a surface and runs the main looper's clock.
 */
class WallpaperHost {

	final SnowWallpaper wallpaper = Robolectric.setupService(SnowWallpaper.class);
	final WallpaperService.Engine engine = wallpaper.onCreateEngine();
	private final Canvas canvas;

	WallpaperHost() {
		// the surface is attached: from now on the engine's holder hands out the surface's canvas
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		canvas = engine.getSurfaceHolder().lockCanvas();
		engine.getSurfaceHolder().unlockCanvasAndPost(canvas);
	}

	/** Sends surface changed at the display's size, then visible. */
	void show() {
		DisplayMetrics metrics = wallpaper.getResources().getDisplayMetrics();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, metrics.widthPixels,
				metrics.heightPixels);
		engine.onVisibilityChanged(true);
	}

	/** Lets the main looper's clock run for the given frames; returns what the last one drew. */
	List<String> frames(int count) {
		for (int i = 0; i < count; i++) {
			shadowOf(canvas).resetCanvasHistory();
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		}
		return drawn();
	}

	/** What was drawn since the last frame began, one line a draw. */
	List<String> drawn() {
		String description = shadowOf(canvas).getDescription();
		return description.isEmpty() ? List.of() : Arrays.asList(description.split("\n"));
	}

	/** The x and y of each flake in a frame; the canvas leaves out a position of 0, 0. */
	static List<int[]> flakes(List<String> frame) {
		List<int[]> flakes = new ArrayList<int[]>();
		for (String line : frame) {
			Matcher m = FLAKE.matcher(line);
			if (m.find()) {
				flakes.add(m.group(1) == null ? new int[] {0, 0}
						: new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
			}
		}
		return flakes;
	}

	private static final Pattern FLAKE = Pattern.compile("drawable/snow_\\w+(?: at \\((-?\\d+),(-?\\d+)\\))?$");
}
