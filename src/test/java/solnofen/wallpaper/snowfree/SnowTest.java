package solnofen.wallpaper.snowfree;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SnowTest {

	@Test
	public void endsAtFullWidthOrHeightAndWithNegativeXSpeedOnlyAtHeight() {
		Bitmap flake = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		assertEquals(2, movesToEnd(new Snow(flake, 8, 0, 1, 1, 10, 100)));
		// enters at the full width, as a flake from the right does, and passes x 0 before y ends it
		assertEquals(20, movesToEnd(new Snow(flake, 10, 0, -1, 1, 10, 20)));
	}

	private static int movesToEnd(Snow snow) {
		int moves = 0;
		while (!snow.isEnd()) {
			snow.moveNext();
			moves++;
		}
		return moves;
	}
}
