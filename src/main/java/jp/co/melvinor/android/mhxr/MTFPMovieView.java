/*
 * Draws subtitle text on a transparent TextureView placed over a movie, rotating and scaling it to
 * match the video's orientation. When the surface becomes available, the view is hidden, cleared
 * once and an event is sent to native code. After that, callers fill preallocated slots with
 * setSubtitle, set the orientation and center offset, and call update to redraw every non-empty
 * slot in one locked-canvas pass. The player is used only for the video dimensions that drive the
 * scale.
 */
package jp.co.melvinor.android.mhxr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.view.TextureView;

public class MTFPMovieView extends TextureView {
	private static final String logTag = "MTFPMovieView";
	private MTFPMoviePlayer player;
	/**
	 * One preallocated slot; mColor is always opaque ARGB, and mAlignment uses the column/row
	 * encoding described in update.
	 */
	class Subtitle {
		public int		mX;
		public int		mY;
		public String 	mString;
		public String 	mFontName;
		public float	mFontSize;
		public int		mColor;
		public boolean	mShadow;
		public int		mAlignment;
	}
	private Subtitle[] subtitles;
	private int subtitleCount;
	/**
	 * Quarter-turn index read by update: 1, 2 and 3 rotate by 90, 180 and 270 degrees, while 0 and
	 * any other value draw unrotated.
	 */
	private int orientation;
	private int centerOffsetX;
	private int centerOffsetY;
	
	public MTFPMovieView(Context context, MTFPMoviePlayer player, int maxSubtitleCount) {
		super(context);
		this.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
				MtDebug.info(MTFPMovieView.logTag, "MovieView texture available.");
				MTFPMovieView.this.setVisibility(INVISIBLE);
				MTFPMovieView.this.setOpaque(false);
				
				// dummy draw
				Canvas canvas = MTFPMovieView.this.lockCanvas();
				// CLEAR mode posts a fully transparent first frame, so the non-opaque view shows
				// nothing until update draws.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				MTFPMovieView.this.unlockCanvasAndPost(canvas);
				
				// event notify to sdk's core.
				MTFPEvent newEvent = new MTFPEvent("MTFPMovieViewTextureAvailable", 1);
				// The event declares one parameter slot, and it is left null.
				newEvent.setParameter(0, null);
				MTFPJNI.notifyEvent(newEvent);
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// Returning true lets TextureView release the SurfaceTexture itself.
				return true;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}

		});
		
		this.player = player;
		
		// Every slot is created up front, so update can iterate without null checks and
		// setSubtitle only overwrites fields.
		subtitles = new Subtitle[maxSubtitleCount];
		for (int i = 0; i < maxSubtitleCount; i++)
			subtitles[i] = new Subtitle();
		subtitleCount = maxSubtitleCount;
		orientation = 0;
		centerOffsetX = 0;
		centerOffsetY = 0;
	}
	
	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setSubtitle(int index, String string,
						int x, int y,
						String fontName, int fontSize,
						int colorR, int colorG, int colorB,
						boolean shadow, int alignment) {
		// An index at or above the slot count is logged and ignored.
		if (index < subtitleCount) {
			subtitles[index].mString = string;
			subtitles[index].mX = x;
			subtitles[index].mY = y;
			subtitles[index].mFontName = fontName;
			subtitles[index].mFontSize = fontSize;
			// Alpha is forced to 255; each channel is passed to Color.argb as given.
			subtitles[index].mColor = Color.argb(255, colorR, colorG, colorB);
			subtitles[index].mShadow = shadow;
			subtitles[index].mAlignment = alignment;
		} else {
			MtDebug.info(logTag, "Invalid subtitle's index.");
		}
	}
	
	public void setSubtitleCenter(int x, int y) {
		centerOffsetX = x;
		centerOffsetY = y;
	}

	/**
	 * Chooses the video size as seen after rotation, fits it in the view with one uniform scale,
	 * and redraws all subtitles through that transform.
	 */
	public void update() {

		float fViewWidth = this.getWidth();
		float fViewHeight = this.getHeight();
		float fVideoWidth;
		float fVideoHeight;

		float rate1, rate2;
		float rotate;
		switch (orientation) {
		case 1:
			fVideoWidth = player.getVideoHeight();
			fVideoHeight = player.getVideoWidth();
			// For 90 and 270 degrees, the video's width and height are swapped, so the ratios
			// compare the view against the rotated frame.
			rate1 = fViewWidth / fVideoWidth;
			rate2 = fViewHeight / fVideoHeight;
			rotate = 90.f;
			break;
		case 2:
			fVideoWidth = player.getVideoWidth();
			fVideoHeight = player.getVideoHeight();
			rate1 = fViewHeight / fVideoHeight;
			rate2 = fViewWidth / fVideoWidth;
			rotate = 180.f;
			break;
		case 3:
			fVideoWidth = player.getVideoHeight();
			fVideoHeight = player.getVideoWidth();
			rate1 = fViewWidth / fVideoWidth;
			rate2 = fViewHeight / fVideoHeight;
			rotate = 270.f;
			break;
		case 0:
		default:
			fVideoWidth = player.getVideoWidth();
			fVideoHeight = player.getVideoHeight();
			rate1 = fViewHeight / fVideoHeight;
			rate2 = fViewWidth / fVideoWidth;
			rotate = 0.f;
			break;
		}
		float rate;
		// The smaller ratio keeps the whole frame inside the view; for example, a 1920x1080 view
		// and a 1280x1080 video at orientation 0 give rate1 1.0 and rate2 1.5, so rate is 1.0.
		if (rate2 < rate1)
			rate = rate2;
		else
			rate = rate1;

		Canvas canvas = this.lockCanvas();
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		Matrix matrix = new Matrix();
		// Subtitle coordinates are taken relative to the view center plus the offset; because
		// rotation and scale are then applied about the center, a point p ends at center + rate *
		// R(p + offset), so the offset is rotated and scaled too.
		matrix.setTranslate(fViewWidth / 2 + centerOffsetX, fViewHeight / 2 + centerOffsetY);
		matrix.postRotate(rotate, fViewWidth / 2, fViewHeight / 2);
		matrix.postScale(rate, rate, fViewWidth / 2, fViewHeight / 2);
		canvas.setMatrix(matrix);
		
		Paint paint = new Paint();
		Rect bounds = new Rect();
		// Slots with a null or empty string are skipped.
		for (Subtitle subtitle : subtitles) {
			if (subtitle.mString != null && subtitle.mString.length() > 0) {
				paint.setTypeface(Typeface.create(subtitle.mFontName, Typeface.NORMAL));
				paint.setTextSize(subtitle.mFontSize);
				paint.getTextBounds(subtitle.mString, 0, subtitle.mString.length(), bounds);
				float x = subtitle.mX, y = subtitle.mY;
				// alignment = column (0 left, 1 center, 2 right) + 3 * row (0 top, 1 middle, 2 bottom)
				switch (subtitle.mAlignment) {
				case 0:
				case 3:
				case 6:
					break;
				case 1:
				case 4:
				case 7:
					// bounds is measured from the text origin, so subtracting centerX or width
					// moves the ink's center or right edge to x.
					x -= bounds.centerX();
					break;
				case 2:
				case 5:
				case 8:
					x -= bounds.width();
					break;
				}
				switch (subtitle.mAlignment) {
				case 0:
				case 1:
				case 2:
					// ascent is negative, so subtracting it lowers the baseline until the text top
					// is at y; for example, ascent -30 puts the baseline at y + 30. Middle rows
					// move half that, and bottom rows keep the baseline at y.
					y -= paint.ascent();
					break;
				case 3:
				case 4:
				case 5:
					y -= paint.ascent() / 2;
					break;
				case 6:
				case 7:
				case 8:
					break;
				}
				// The black copy is drawn first, one unit down and right, so the colored text
				// covers it; that unit is in subtitle coordinates and is rotated and scaled by the
				// matrix.
				if (subtitle.mShadow) {
					paint.setARGB(0xff, 0x00, 0x00, 0x00);
					canvas.drawText(subtitle.mString, x + 1, y + 1, paint);
				}
				paint.setColor(subtitle.mColor);
				canvas.drawText(subtitle.mString, x, y, paint);
			}
		}
		this.unlockCanvasAndPost(canvas);
	}
}
