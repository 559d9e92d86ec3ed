/*
 * Live wallpaper that paints a scaled daytime background, then a black overlay whose alpha cycles
 * slowly between day and night, then flickering lights while it is dark, then snowflakes spawned
 * along the top or the windward side. The engine draws a frame when the surface, offsets or
 * visibility change, and while visible it reposts itself every 40 ms through the shared handler.
 * The layers are painted in a fixed order, so later layers cover earlier ones, and the light and
 * snow steps read the nightAlpha updated earlier in the same frame. Preferences set the day/night
 * pacing and the wind direction; the wallpaper offset scrolls the background and both snow layers
 * by different amounts.
 */
package solnofen.wallpaper.snowfree;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.Random;

public class SnowWallpaper extends WallpaperService {
	
	private SnowEngine engine = null;
	/**
	 * Screen width, read at engine creation and on every configuration change; it is used as the
	 * visible width for scrolling and for culling flakes.
	 */
	private int width;
	
	static final String PREF_NAME = "snowfall";
	
	/**
	 * Shared by the engine's frame loop: drawFrame posts mDrawFrame here and removes it again.
	 */
	private final Handler mHandler = new Handler();

	@Override
	public Engine onCreateEngine() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		width = d.getWidth();
		engine = new SnowEngine();
		return engine;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		width = d.getWidth();
	}

	class SnowEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Horizontal scroll amounts for the background and for the big and small snow layers, all
		 * set in onOffsetsChanged.
		 */
		private float leftX = 0;
		private float leftBigSnowX = 0;
		private float leftSmallSnowX = 0;
		private Bitmap snowBig1 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_big_1);

		private Bitmap snowBig2 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_big_2);

		private Bitmap snowBig3 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_big_3);

		private Bitmap snowBig4 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_big_4);

		private Bitmap snowBig5 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_big_5);

		private Bitmap snowBig6 = BitmapFactory.decodeResource(getResources(), R.drawable.snow_big_6);

		private Bitmap snowTiny = BitmapFactory.decodeResource(getResources(), R.drawable.snow_tiny);

		/**
		 * Direction of the night cycle: true while darkening or holding at full dark. It also
		 * picks which chance of a light being on applies.
		 */
		private boolean increase = true;

		private final Paint nightPaint = new Paint();
		private final Paint light1Paint = new Paint();
		private final Paint light2Paint = new Paint();
		private final Paint light3Paint = new Paint();
		private final Paint snowPaint = new Paint();

		/**
		 * Overlay alpha, kept between 0 and 155 by drawNight.
		 */
		private int nightAlpha = 0;
		private int snowAlpha = 255;

		/**
		 * Frames counted either toward the next single alpha step or through a hold at full dark
		 * or full light.
		 */
		private int alphaCount = 0;
		
		private boolean optLeft = true;
		
		/**
		 * Each snow layer spans the background width plus these pixels; its spawn range, end bound
		 * and scroll range all use this wider span.
		 */
		private static final int WIDTH_BIG_SNOW_INCREMENT = 200;
		private static final int WIDTH_SMALL_SNOW_INCREMENT = 100;
		/**
		 * Per-slot spawn chances for each frame: the X range applies to top slots and the Y range
		 * to side slots.
		 */
		private static final float PRO_SNOW_X_MIN = 0.2f;
		private static final float PRO_SNOW_X_MAX = 0.6f;
		private static final float PRO_SNOW_Y_MIN = 0.05f;
		private static final float PRO_SNOW_Y_MAX = 0.25f;

		private LinkedList<Snow> snowBigList = new LinkedList<Snow>();
		private LinkedList<Snow> snowSmallList = new LinkedList<Snow>();

		private Random random = new Random();

		private final Runnable mDrawFrame = new Runnable() {
			public void run() {
				drawFrame();
			}
		};
		private boolean mVisible;

		/**
		 * Frames held at full dark or full light before the cycle reverses; set from preferences.
		 */
		private int alphaStableCountMax = 900;

		/**
		 * Frames waited before each one-unit alpha change; set from preferences.
		 */
		private int alphaCountMax = 5;

		private boolean light1On = false;

		private boolean light2On = false;

		private boolean light3On = false;

		/**
		 * Chance that each light is on at a re-roll while darkening, against proSmallLightOn while
		 * brightening.
		 */
		private float proBigLightOn = 0.8f;

		private float proSmallLightOn = 0.05f;

		private int lightOnCount = 0;

		private int lightPowerCount = 0;

		/**
		 * Four-phase snow intensity cycle (rising, heavy hold, falling, light hold). Exactly one
		 * of these counters is positive at a time, and the cycle starts in the rising phase.
		 */
		private int increaseSnowCount = 1;

		private int decreaseSnowCount = 0;

		private int heavyStableSnowCount = 0;

		private int lightStableSnowCount = 0;

		private float proSnowX = PRO_SNOW_X_MIN;
		private float proSnowY = PRO_SNOW_Y_MIN;
		/**
		 * Chance that a spawned flake is big rather than tiny.
		 */
		private float proSnowBig = 0.5f;
		
		private int desiredWidth; 
		private int desiredHeight; 
		
		private Bitmap daytime;
		private Bitmap light1;
		private Bitmap light2;
		private Bitmap light3;
		
		private float lightLeft;
		private float lightTop;
		
		private int bgWidth;
		
		private int bgHeight;
		
		private SharedPreferences mPrefs;

		public SnowEngine() {
			
			// catch default wallpaper width and height
			WallpaperManager wpMngr = WallpaperManager.getInstance(SnowWallpaper.this.getApplicationContext());
			desiredWidth = wpMngr.getDesiredMinimumWidth();
			desiredHeight = wpMngr.getDesiredMinimumHeight(); 
			if (desiredWidth <= 0 || desiredHeight <= 0) {
				// failed to get default desired width and height, fall back to aspect ratio 1.2
				float density = getResources().getDisplayMetrics().density;
				// Example: with density 2 this gives 1280 by 1067 (640 / 1.2 * 2 + 0.5 = 1067.17,
				// truncated).
				desiredWidth = (int)(640 * density + 0.5);
				desiredHeight = (int)((640 / 1.2)* density + 0.5);
			} 
			
			// background is scaled to the desired width and height
			Bitmap daytime = BitmapFactory.decodeResource(getResources(), R.drawable.daytime);
			if (daytime.getWidth() == desiredWidth && daytime.getHeight() == desiredHeight) {
				// bitmap is optimal, just use it
				this.daytime = daytime;
			} else {
				// need scale
				this.daytime = Bitmap.createScaledBitmap(daytime, desiredWidth, desiredHeight, false);
				// Only the unscaled source is recycled; the field holds the scaled copy.
				daytime.recycle();
			}
			bgWidth = this.daytime.getWidth();
			bgHeight = this.daytime.getHeight();
			
			Bitmap light1 = BitmapFactory.decodeResource(getResources(), R.drawable.light1);
			// The three lights are scaled to a fifth of the desired size, and drawLight stacks
			// them at the same spot.
			this.light1 = Bitmap.createScaledBitmap(light1, desiredWidth / 5, desiredHeight / 5, false);
			light1.recycle();
			Bitmap light2 = BitmapFactory.decodeResource(getResources(), R.drawable.light2);
			this.light2 = Bitmap.createScaledBitmap(light2, desiredWidth / 5, desiredHeight / 5, false);
			light2.recycle();
			Bitmap light3 = BitmapFactory.decodeResource(getResources(), R.drawable.light3);
			this.light3 = Bitmap.createScaledBitmap(light3, desiredWidth / 5, desiredHeight / 5, false);
			light3.recycle();
			
			// Integer arithmetic: bgWidth * 2 is divided by 5 with truncation before the result is
			// stored as a float.
			lightLeft = bgWidth * 2 / 5;
			lightTop = bgHeight * 2 / 5;
			
			nightPaint.setColor(Color.BLACK);
			
			mPrefs = SnowWallpaper.this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Called once with a null key to load the initial settings; the method ignores the key
			// and rereads both values.
			onSharedPreferenceChanged(mPrefs, null);
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// Showing the wallpaper draws at once, which restarts the loop. Hiding it removes the
			// pending frame, and with mVisible false drawFrame stops reposting.
			mVisible = visible;
			if (visible) {
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawFrame);
			}
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			drawFrame();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// The loop is stopped before recycling, because a queued frame would otherwise draw
			// from recycled bitmaps.
			mVisible = false;
			mHandler.removeCallbacks(mDrawFrame);
			
			if (daytime != null) {
				daytime.recycle();
			}
			
			if (light1 != null) {
				light1.recycle();
			}
			
			if (light2 != null) {
				light2.recycle();
			}
			
			if (light3 != null) {
				light3.recycle();
			}
			
			snowBig1.recycle();
			snowBig2.recycle();
			snowBig3.recycle();
			snowBig4.recycle();
			snowBig5.recycle();
			snowBig6.recycle();
			snowTiny.recycle();
			
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			// xOffset runs from 0 to 1. Example: with bgWidth 1280 and width 720, leftX spans
			// 0–560, the big layer 0–760 and the small layer 0–660, so the layers shift by
			// different amounts.
			leftX = (bgWidth - width) * xOffset;
			leftBigSnowX = (bgWidth + WIDTH_BIG_SNOW_INCREMENT - width) * xOffset;
			leftSmallSnowX = (bgWidth + WIDTH_SMALL_SNOW_INCREMENT - width) * xOffset;

			drawFrame();
		}

		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Example: "slow" holds for 1500 frames and takes 9 frames per alpha step. Any unknown
			// value falls through to normal, and any wind value other than "left to right" selects
			// right to left.
			String dayNight = prefs.getString("day_night", "normal");
			if (dayNight.equals("slow")) {
				// very slow
				alphaStableCountMax = 3000 / 2;
				alphaCountMax = 8;
			} else if (dayNight.equals("fast")) {
				// very fast
				alphaStableCountMax = 600 / 2;
				alphaCountMax = 2;
			} else {
				// normal
				alphaStableCountMax = 1800 / 2;
				alphaCountMax = 5;
			}
			
			String windDirection = prefs.getString("wind_direction", "left to right");
			if (windDirection.equals("left to right")) {
				optLeft = true;
			} else {
				optLeft = false;				
			}
			
		}

		void drawFrame() {
			// If lockCanvas returns null nothing is drawn, but the next frame is still scheduled.
			// The canvas is unlocked only when it was actually locked.
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawDaytime(c);
					drawNight(c);
					drawLight(c);
					drawSnows(c);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}

			// Reschedule the next redraw
			mHandler.removeCallbacks(mDrawFrame);
			// Removing the callback before posting keeps at most one frame pending, even when
			// several callbacks call drawFrame. 1000 / 25 = 40 ms, about 25 frames per second.
			if (mVisible) {
				mHandler.postDelayed(mDrawFrame, 1000 / 25);
			}
		}

		private void drawDaytime(Canvas c) {
			// The background is shifted left by the scroll amount and never moves vertically.
			c.drawBitmap(daytime, -leftX, 0, null);
		}

		private void drawNight(Canvas c) {
			// Example at normal pace (alphaCountMax 5): alphaCount counts 0 to 5, and the next
			// frame changes alpha by 1, so each step takes 6 frames and reaching 155 takes 930
			// frames. The hold then runs alphaCountMax + 1 frames (901) before reversing.
			if (increase) {
				if (nightAlpha < 155) {
					if (alphaCount < alphaCountMax) {
						alphaCount++;
					} else {
						nightAlpha++;
						alphaCount = 0;
					}
				} else {
					if (alphaCount < alphaStableCountMax) {
						alphaCount++;
					} else {
						alphaCount = 0;
						increase = false;
					}
				}
			} else {
				if (nightAlpha > 0) {
					if (alphaCount < alphaCountMax) {
						alphaCount++;
					} else {
						nightAlpha--;
						alphaCount = 0;
					}
				} else {
					if (alphaCount < alphaStableCountMax) {
						alphaCount++;
					} else {
						alphaCount = 0;
						increase = true;
					}
				}
			}

			nightPaint.setAlpha(nightAlpha);
			// Drawing black at this alpha across the whole canvas darkens everything painted
			// before it.
			c.drawPaint(nightPaint);
		}

		private void drawLight(Canvas c) {
			// Lights appear only once the overlay is fairly dark.
			if (nightAlpha > 100) {
				// power of light
				if (lightPowerCount < 3) {
					// increase power
					lightPowerCount++;
				} else {
					// reset power count
					lightPowerCount = 0;
					// Reached on every fourth frame (counts 0 to 3). One randomly chosen light
					// gets an alpha from 176 to 255. Until a light is first picked, its paint
					// keeps the default full alpha.
					int index = random.nextInt(3);
					if (index == 0) {
						light1Paint.setAlpha(255 - random.nextInt(80));
					} else if (index == 1) {
						light2Paint.setAlpha(255 - random.nextInt(80));
					} else {
						light3Paint.setAlpha(255 - random.nextInt(80));
					}
				}

				// turn on off light
				if (lightOnCount < 20) {
					// not yet time to change, keep counting
					lightOnCount++;
				} else {
					// time to changing state of lights
					lightOnCount = 0;
					// Reached on every 21st frame, when each light is re-rolled on its own: 0.8
					// chance while darkening, 0.05 while brightening.
					if (increase) {
						// random turn on off lights
						if (random.nextFloat() < proBigLightOn) {
							light1On = true;
						} else {
							light1On = false;
						}
						if (random.nextFloat() < proBigLightOn) {
							light2On = true;
						} else {
							light2On = false;
						}
						if (random.nextFloat() < proBigLightOn) {
							light3On = true;
						} else {
							light3On = false;
						}
					} else {
						// random turn on off lights
						if (random.nextFloat() < proSmallLightOn) {
							light1On = true;
						} else {
							light1On = false;
						}
						if (random.nextFloat() < proSmallLightOn) {
							light2On = true;
						} else {
							light2On = false;
						}
						if (random.nextFloat() < proSmallLightOn) {
							light3On = true;
						} else {
							light3On = false;
						}
					}
				}

				// draw lights on
				if (light1On) {
					// All three lights share one position, which moves with the background scroll,
					// so any that are lit overlap.
					c.drawBitmap(light1, -leftX + lightLeft, lightTop, light1Paint);
				}
				if (light2On) {
					c.drawBitmap(light2, -leftX + lightLeft, lightTop, light2Paint);
				}
				if (light3On) {
					c.drawBitmap(light3, -leftX + lightLeft, lightTop, light3Paint);
				}
			}
		}

		private void drawSnows(Canvas c) {
			// alpha
			snowAlpha = 255 - nightAlpha / 2;
			snowPaint.setAlpha(snowAlpha);
			
			// proX
			if (increaseSnowCount > 0) {
				// increase snows
				increaseSnowCount++;
				// Every 10 frames, proSnowX rises by 0.01 and proSnowY by 0.005. From 0.2 to 0.6
				// takes about 40 steps, roughly 400 frames, and proSnowY is then pinned to its
				// maximum.
				if (increaseSnowCount % 10 == 0) {
					proSnowX += 0.01f;
					proSnowY += 0.005f;
					if (proSnowX >= PRO_SNOW_X_MAX) {
						// time to stable
						increaseSnowCount = 0;
						heavyStableSnowCount = 1;
						proSnowY = PRO_SNOW_Y_MAX;
					}
				}
			} else if (heavyStableSnowCount > 0) {
				// stable snows
				heavyStableSnowCount++;
				// The counter goes from 1 to 800, so the heavy phase holds for 799 frames.
				if (heavyStableSnowCount >= 800) {
					// time to decrease
					heavyStableSnowCount = 0;
					decreaseSnowCount = 1;
				}
			} else if (decreaseSnowCount > 0) {
				// decrease snows
				decreaseSnowCount++;
				if (decreaseSnowCount % 10 == 0) {
					proSnowX -= 0.01f;
					proSnowY -= 0.005f;
					// The mirror of the rising phase: on reaching the minimum, proSnowY is pinned
					// to its minimum and the light hold begins.
					if (proSnowX <= PRO_SNOW_X_MIN) {
						// time to stable
						decreaseSnowCount = 0;
						lightStableSnowCount = 1;
						proSnowY = PRO_SNOW_Y_MIN;
					}
				}
			} else if (lightStableSnowCount > 0) {
				// stable light snows
				lightStableSnowCount++;
				if (lightStableSnowCount >= 800) {
					// time to increase
					lightStableSnowCount = 0;
					increaseSnowCount = 1;
				}
			}
			
			// generate and add new snows
			boolean top = random.nextBoolean();
			// On each frame a coin flip chooses between spawning along the top and spawning along
			// the side.
			if (top) {
				// snows at top of screen
				for (int i = 0; i < 10; i++) {
					// Ten equal slots span the layer width, and each slot spawns one flake with
					// chance proSnowX. Example: bgWidth 1280 gives big-flake slots of 148 px, so
					// startX ranges from 0 to 1479.
					if (random.nextFloat() < proSnowX) {
						// ok, snow should be falling
						if (random.nextFloat() < proSnowBig) {
							// snow big
							int piece = (bgWidth + WIDTH_BIG_SNOW_INCREMENT) / 10;
							int startX = random.nextInt(piece) + i * piece;
							snowBigList.add(getBigSnow(startX, 0));
						} else {
							// snow tiny
							int piece = (bgWidth + WIDTH_SMALL_SNOW_INCREMENT) / 10;
							int startX = random.nextInt(piece) + i * piece;
							snowSmallList.add(getTinySnow(startX, 0));
						}
					}
				}
			} else {
				// snows at the sides of screen
				int piece = bgHeight / 7;
				for (int i = 0; i < 7; i++) {
					if (random.nextFloat() < proSnowY) {
						float proBig = random.nextFloat();
						// ok, snow should be showing
						int startY = random.nextInt(piece) + i * piece;
						if (proBig < proSnowBig) {
							if (optLeft) {
								snowBigList.add(getBigSnow(0, startY));
							} else {
								snowBigList.add(getBigSnow(bgWidth + WIDTH_BIG_SNOW_INCREMENT, startY));
							}
						} else {
							if (optLeft) {
								snowSmallList.add(getTinySnow(0, startY));
							} else {
								snowSmallList.add(getTinySnow(bgWidth + WIDTH_SMALL_SNOW_INCREMENT, startY));
							}
						}
					}
				}
			}
			
			// render small snows
			for (Snow snow : snowSmallList) {
				// Positions are converted to screen x by subtracting the layer scroll. Off-screen
				// flakes skip drawing but keep moving; y is not culled.
				snow.moveNext();
				float x = snow.getX() - leftSmallSnowX;
				float y = snow.getY();
				if (x >= 0 && x <= width) {
					c.drawBitmap(snow.getBitmap(), x, y, snowPaint);
				}
			}
			// remove ended small snows
			for (int i = 0; i < snowSmallList.size();) {
				Snow snow = snowSmallList.get(i);
				if (snow.isEnd()) {
					snowSmallList.remove(i);
				} else {
					i++;
				}
			}

			// render big snows
			for (Snow snow : snowBigList) {
				snow.moveNext();
				float x = snow.getX() - leftBigSnowX;
				float y = snow.getY();
				if (x >= 0 && x <= width) {
					c.drawBitmap(snow.getBitmap(), x, y, snowPaint);
				}
			}
			// remove ended big snows
			for (int i = 0; i < snowBigList.size();) {
				Snow snow = snowBigList.get(i);
				if (snow.isEnd()) {
					snowBigList.remove(i);
				} else {
					i++;
				}
			}
		}

		private Snow getTinySnow(int x, int y) {
			// Horizontal speed is 0 to 2.5 px per frame, negated for right-to-left wind. Vertical
			// speed is one of three fixed values.
			float velocityX = random.nextFloat() * 2.5f;
			if (!optLeft) {
				velocityX = - velocityX;
			}
			
			float velocityY;
			int velocityYIndex = random.nextInt(3);
			if (velocityYIndex == 0) {
				// slow
				velocityY = 1.3f;
			} else if (velocityYIndex == 1) {
				// normal
				velocityY = 1.5f;
			} else {
				// fast
				velocityY = 2.0f;
			}
			
			// Each flake ends somewhere between 70% and 100% of bgHeight. Example: bgHeight 1067
			// gives 746 + nextInt(320), which is 746 to 1065.
			int h = (int) (bgHeight * 0.7 + random.nextInt((int) (bgHeight * 0.3)));
			return new Snow(snowTiny, x, y, velocityX, velocityY, bgWidth + WIDTH_SMALL_SNOW_INCREMENT, h);
		}

		private Snow getBigSnow(int x, int y) {
			// Big flakes move faster than tiny ones: horizontal 0 to 3 px per frame, vertical 2,
			// 2.5 or 3, with one of six bitmaps chosen uniformly.
			float velocityX = random.nextFloat() * 3f;
			if (!optLeft) {
				velocityX = - velocityX;
			}
			
			float velocityY;
			int velocityYIndex = random.nextInt(3);
			if (velocityYIndex == 0) {
				// slow
				velocityY = 2.0f;
			} else if (velocityYIndex == 1) {
				// normal
				velocityY = 2.5f;
			} else {
				// fast
				velocityY = 3f;
			}

			Bitmap bm;
			int index = random.nextInt(6);
			if (index == 0) {
				bm = snowBig1;
			} else if (index == 1) {
				bm = snowBig2;
			} else if (index == 2) {
				bm = snowBig3;
			} else if (index == 3) {
				bm = snowBig4;
			} else if (index == 4) {
				bm = snowBig5;
			} else {
				bm = snowBig6;
			}

			// Big flakes end lower, between 85% and 100% of bgHeight.
			int h = (int) (bgHeight * 0.85 + random.nextInt((int) (bgHeight * 0.15)));
			return new Snow(bm, x, y, velocityX, velocityY, bgWidth + WIDTH_BIG_SNOW_INCREMENT, h);
		}
	}
}
