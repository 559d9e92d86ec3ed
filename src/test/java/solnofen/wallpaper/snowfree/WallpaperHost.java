package solnofen.wallpaper.snowfree;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

	/** Sends the home screen's scroll position, 0 the first page and 1 the last. */
	void scroll(float xOffset) {
		engine.onOffsetsChanged(xOffset, 0, 0.25f, 0, 0, 0);
	}

	/** Opens the settings as the picker's Settings button does and picks a wind direction there. */
	void pickWind(String value) {
		SnowWallpaperSettings settings = Robolectric.buildActivity(SnowWallpaperSettings.class).setup().get();
		((ListPreference) settings.findPreference("wind_direction")).setValue(value);
	}

	/** Turns the screen to the given orientation, then tells the service. */
	void rotate(String orientation) {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		wallpaper.onConfigurationChanged(wallpaper.getResources().getConfiguration());
	}

	/** Lets the main looper's clock run for the given frames; returns what the last one drew. */
	List<String> frames(int count) {
		for (int i = 0; i < count; i++) {
			drawn();
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		}
		return drawn();
	}

	/** What was drawn since the last call, one line a draw. */
	List<String> drawn() {
		String description = shadowOf(canvas).getDescription();
		shadowOf(canvas).resetCanvasHistory();
		return description.isEmpty() ? List.of() : Arrays.asList(description.split("\n"));
	}

	/** The x and y of each flake of the given kind in a frame; the canvas leaves out a position of 0, 0. */
	static List<int[]> flakes(List<String> frame, String kind) {
		Pattern flake = Pattern.compile("drawable/" + kind + "\\w*(?: at \\((-?\\d+),(-?\\d+)\\))?$");
		List<int[]> flakes = new ArrayList<int[]>();
		for (String line : frame) {
			Matcher m = flake.matcher(line);
			if (m.find()) {
				flakes.add(m.group(1) == null ? new int[] {0, 0}
						: new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
			}
		}
		return flakes;
	}
}
