/*
 * Draws a phase indicator strip. An offscreen bitmap holds a plain background with blue stripes
 * along the top and bottom edges, and each draw copies that bitmap and then paints two indicator
 * bars, half the view width apart, whose position follows Main.phaseAccumulator. The indicator
 * colour is static and shared by every instance, so updateColor must run whenever the display mode
 * or blanking changes. advancePhase is the per-tick entry point: it refreshes the background, sets
 * the phase and requests a redraw.
 */
package com.galdario.weldatro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class PhaseDisplayV extends View {
	
	private final Paint paint = new Paint();
	private float indicatorWidth, halfWidth;
	/**
	 * Static, so setBlanked and resetPhase can change it without an instance; the light gray value
	 * doubles as the hidden marker that onDraw checks.
	 */
	private static int indicatorColor;
	private float height, width;
	// light gray unit background
	private int backgroundColor = 0xFFCCCCCC;
	private float phase = 0f;
	private Canvas canvas;
	private Bitmap bitmap;
	private int textHeight = 50;
	private static boolean blanked = false;
	
	public PhaseDisplayV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The bitmap only exists once onSizeChanged has run.
		canvas.drawBitmap(bitmap, 0, 0, null);

		// light gray means the indicator is hidden
		if (indicatorColor != 0xFFCCCCCC) {
			paint.setColor(indicatorColor);
			canvas.drawRect(phase, 0, phase + indicatorWidth, height, paint);
			canvas.drawRect(phase + halfWidth, 0,
					phase + halfWidth + indicatorWidth, height, paint);
			// With w=800 (halfWidth 400, bar 100) and phase 350, the second bar spans 750 to 850
			// and is clipped, so this draws the overflowing 0 to 50 at the left edge.
			if ((phase - halfWidth + indicatorWidth) > 0)
				canvas.drawRect(0, 0, phase - halfWidth + indicatorWidth,
						height, paint);

		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);

		// Must come first, because it sets width and height and redraws the stripes that the
		// fields below depend on.
		resizeBuffer(w, h);
		halfWidth = (float) w * 0.5f;
		indicatorWidth = (float) w * 0.125f;
		height = (float) h;

		paint.setStyle(Paint.Style.FILL);
		updateColor();
		setBackgroundColor(0xFFCCCCCC);
	}
	
	private void drawStripes() {
		if (canvas == null) return;
		
		canvas.drawColor(backgroundColor);
		paint.setColor(Color.BLUE);
		
		// Stripes fill the top and bottom 12% of the height; each stripe is 4% of the width and is
		// followed by an equal gap.
		float pixelFactor = height * .12f;
		float stripeWidth = width * .04f;
		float xPos = 0;

		while (xPos < width) {
			canvas.drawRect(xPos, 0, xPos + stripeWidth, pixelFactor, paint);
			canvas.drawRect(xPos, height - pixelFactor, xPos + stripeWidth,
					height, paint);
			xPos += stripeWidth + stripeWidth;
		}
	}

	private void resizeBuffer(int newXBuffer, int newYBuffer) {
		width = newXBuffer;
		height = newYBuffer;
		if (bitmap != null)
			bitmap.recycle();
		canvas = new Canvas();
		bitmap = Bitmap.createBitmap(newXBuffer, newYBuffer,
				Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);

		drawStripes();

	}
	
	public static void updateColor() {
		indicatorColor = (TuningState.phaseDisplayMode == 2) ? 0xFF000000
				: 0xFF778899;
		// Mode 0 or blanking overrides the mode 2 black with light gray, which hides the bars.
		if ((TuningState.phaseDisplayMode == 0) || blanked)
			indicatorColor = 0xFFCCCCCC;
	}
	
	public static void setBlanked(boolean yesno) {
		blanked = yesno;
		updateColor();
	}
	
	// Brings the bars back to phase 0 and applies the current display mode.
	public static void resetPhase() {
		Main.phaseAccumulator = 0;
		updateColor();
	}

	// Called on every display tick: follows the auto-note state and Main's phase.
	public void advancePhase() {
		updateBackground();
		// Only the low 16 bits count as one cycle; 0x8000 gives 0.5, which moves the bars a
		// quarter of the view width.
		setPhaseTo((Main.phaseAccumulator & 0xffff) / 65536.0F);
		invalidate();
	}

	public void updateBackground() {
		int newBackgroundColor = ((TuningState.autoEnabled != 0) || (TuningState.autoMode == 2)) ? 0xFFF0F090
				: 0xFFCCCCCC;
		
		// The bitmap is repainted only when the colour actually changes, not on every tick.
		if (newBackgroundColor != backgroundColor) {
			backgroundColor = newBackgroundColor;
			drawStripes();
		}
	}
	
	public void setPhaseTo(float val) {
		phase = val * halfWidth;
	}
	
	public void setTextHeight(int textSize){
		// The size is scaled to two thirds, and stripes are redrawn only when the scaled value
		// differs.
		textSize = (int) (textSize * 0.66667f); 
		if (textSize != textHeight){
			textHeight = textSize;
			drawStripes();
		}
	}
}
