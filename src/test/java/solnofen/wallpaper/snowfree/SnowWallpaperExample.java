package solnofen.wallpaper.snowfree;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the wallpaper as its host does and prints, after each step, what the last frame drew.
 * Run by the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SnowWallpaperExample {

	@Test
	public void run() {
		WallpaperHost host = new WallpaperHost();
		host.show();
		print("surface changed, visible", host.frames(1));
		host.scroll(0);
		print("home screen on its first page", host.frames(1));
		host.scroll(1);
		print("home screen on its last page", host.frames(1));
		host.pickWind("right to left");
		print("wind picked in the settings: right to left, 2 s later", host.frames(50));
		print("30 s later", host.frames(750));
		host.rotate("land");
		print("screen rotated", host.frames(1));
		host.engine.onVisibilityChanged(false);
		print("hidden", host.frames(1));
		host.engine.onDestroy();
		print("destroyed", host.frames(1));
	}

	private static void print(String step, List<String> frame) {
		System.out.println("== " + step + ": " + (frame.isEmpty() ? "no frame" : frame.size() + " bitmaps"));
		frame.forEach(System.out::println);
	}
}
