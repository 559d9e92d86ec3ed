/*
 * Models one snowflake as a bitmap with a float position that moves by a fixed velocity on each
 * step, plus the bounds at which it counts as finished. Callers call moveNext once per frame, read
 * the position and bitmap to draw it, and drop it once isEnd turns true.
 */
package solnofen.wallpaper.snowfree;

import android.graphics.Bitmap;

public class Snow {

	private Bitmap bitmap;
	private float x = 0;
	private float y = 0;
	private float velocityX;
	private float velocityY;
	private int width;
	private int height;
	private int fullWidth;
	private int fullHeight;
	private boolean end = false;

	public Snow(Bitmap bitmap, int x, int y, float velocityX, float velocityY, int fullWidth, int fullHeight) {
		this.bitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		this.x = x;
		this.y = y;
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The flake is flagged as ended once x or y reaches its bound. A flake moving left never
	 * reaches fullWidth, so for it only the y bound ends it.
	 */
	public void moveNext() {
		x += velocityX;
		y += velocityY;
		if (x >= fullWidth) {
			end = true;
		}
		if (y >= fullHeight) {
			end = true;
		}
	}

	public boolean isEnd() {
		return end;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

}
