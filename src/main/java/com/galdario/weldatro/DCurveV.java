package com.galdario.weldatro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Adjustment cents curve....
 */
public class DCurveV extends View {

	/**
	 * Create a CurveV in the same Context as parent
	 */
	public DCurveV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	//Painting and drawing things we need only 1
	private final Paint paint =new Paint();


	//Lowest and highest cents shown on the graph
	public float minValue = -6.0f;
	public float maxValue = 6.0f;

	//Pixels per cent, set on each draw
	public float pixelsPerUnit = 1.0f;

	//Spread the adjustment values over a reasonably constrained spread
	private void clampRange() {
		// The centre is kept when the span is forced into 1..10 cents. For example, -0.2..0.4
		// becomes -0.4..0.6.
		float mid = 0.5f* (maxValue + minValue);

		if (maxValue - minValue < 1.0f) { // show at least 1 cent
			maxValue = mid + 0.5f;
			minValue = mid - 0.5f;
		}
		if (maxValue - minValue > 10.0f) { // show at most 10 cents
			maxValue = mid + 5.0f;
			minValue = mid - 5.0f;
		}

		// The span is measured after the width limits, so shifting back inside ±20 keeps it. For
		// example, -22..-16 has a span of 6 and becomes -20..-14.
		float range = maxValue - minValue;
		if (minValue < -20.0f) {
			minValue = -20.0f;
			maxValue = -20.0f + range;
		}
		if (maxValue > +20.0f) {
			maxValue = +20.0f;
			minValue = +20.0f - range;
		}
	}

	/**
	 * Draw the curve
	 * @param c canvas to draw on
	 */
	@Override
	protected void onDraw(Canvas c) {
		// This view must be hosted by a Tedit activity; adjustedCents is read from it for keys
		// 0..87.
		Tedit parent = (Tedit)getContext();

		paint.setStrokeWidth(1.0f);
		super.onDraw(c);

		//Painting and drawing variables
		float height = this.getHeight();
		float width = this.getWidth();

		clampRange(); //provide a reasonable range
		//Text size scaled for the display
		float ppc = 16.0f * Main.scaledDensity;
		paint.setTextSize(ppc);
		final float allowanceForRegularTypeHeight = 3.0f;
		float centsY = ppc*0.5f - allowanceForRegularTypeHeight;
		float x1 = 0.6f*width; //hard coded horizontal position
		float x2 = x1 + 2.5f*ppc; //hard coded horizontal position

		// clampRange leaves a span of at least 1 cent, so this never divides by zero.
		pixelsPerUnit = height / (maxValue - minValue);
		//Widen the grid step until grid lines are at least 10 text heights apart
		float dpc = pixelsPerUnit;
		// The step stops at 50 even if the lines would still be closer than the threshold.
		int grid = 1;
		if (grid*dpc<10.0f*ppc)
			grid = 2;
		if (grid*dpc<10.0f*ppc)
			grid = 5;
		if (grid*dpc<10.0f*ppc)
			grid = 10;
		if (grid*dpc<10.0f*ppc)
			grid = 20;
		if (grid*dpc<10.0f*ppc)
			grid = 50;

		// Start one step below minValue so the first line falls at or under the bottom edge. For
		// example, min -3.0 with grid 5 gives (-6-1)*5 = -35 decicents (-3.5 cents).
		int startDecicents = (int)(minValue*10 / grid) -1;
		startDecicents *= grid;

		//background
		int color = (Tedit.expScaling)?0xffe6bbbb:0xff9090c0;
		c.drawColor(color);

		paint.setColor(0xff333366);

		float cents = startDecicents * 0.1f;
		float cy = height - (cents - minValue) * dpc;
		while (true) {
			if (cy < height) {
				// cy shrinks on every step because grid and dpc are positive, so this break always
				// ends the loop.
				if (cy < 2) break; //Next grid line would be off the top
				paint.setAntiAlias(false);
				c.drawLine(0, cy, x1, cy, paint);
				c.drawLine(x2, cy, width, cy, paint);
				paint.setAntiAlias(true);
				// Only positive values get a leading "+"; zero and negatives do not.
				String centsStr = (startDecicents > 0)?" +%2.1f":"%2.1f";
				c.drawText(String.format(centsStr,cents),x1, cy + centsY, paint);
			} //lines below the bottom are skipped
			startDecicents += grid;
			cents = startDecicents * 0.1f;
			cy = height - (cents - minValue) * dpc;
		} ///while we need to draw a line at top

		if (Tedit.expScaling) {
			paint.setColor(0xff000000);
			c.drawText("Beats", ppc/2, ppc, paint);
		}

		// The width is split into 88 key columns; key kn spans kn*dx to (kn+1)*dx.
		float dx = width / 88;
		paint.setAntiAlias(false);


		//draw a big deal tan highlight on the basekey just to inform the tuner of
		//	what is the current basekey under adjustment

		//Highlight basekey if not zero
		if (Tedit.baseKey != 0) {//Highlight  basekey with a tan column
			color = 0xffffc030;
			paint.setColor(color);
			paint.setStrokeWidth(6.0f);
			float x = dx * Tedit.baseKey;
			c.drawLine(x,0,x,height,paint);
		}//draw a big deal tan highlight on the basekey

		//draw a blue marker line at key 41
		int xbase = 41;
		int xlow = xbase;
		float x = dx * xlow ;
		paint.setStrokeWidth(1.0f);
		color = 0xff4040ff;
		paint.setColor(color);
		c.drawLine(x, 0.0f, x, height, paint);

		paint.setStrokeWidth(3.0f);
		// Pass 0 draws white for notes with bit 0 of the pattern, pass 1 draws black for bit 1. A
		// note with both bits ends up black.
		for (int pass = 0;pass < 2; pass += 1) {
			int passIndex = 1<<pass;
			if (pass == 0)
				paint.setColor(0xffffffff);
			else
				paint.setColor(0xff000000);

			for (int kn = 0;kn < 88; kn += 1) {
				int m = TCurveV.pitchClassPattern(kn);
				if ((m & passIndex) == 0) continue;

				x = kn * dx;
				cy = height - (parent.adjustedCents[kn] - minValue) * dpc;
				// Markers touching the top or bottom edge are left out rather than clipped.
				if (cy <= 0) continue; //note cursor partially off the top
				if (cy >= height-1) continue; //note cursor partially off the bottom
				c.drawLine(x, cy, x+dx, cy, paint);
			} //loop for every note
		} /// pass thru two pass colors for the curve
	}
}
