/*
 * Draws one octave and highlights the key whose semitone equals PickNote.note. onSizeChanged
 * stores key width and height in static fields that onDraw lays the keys out from, so every
 * instance uses the size of the one last resized.
 */
package com.galdario.weldatro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One octave of keys for PickNote, C to B, with PickNote.note (0 = C) highlighted. Black keys
 * cover the top 58% and sit on the boundaries between white keys.
 */
public class PickNoteV extends View {

	public static float keyboardHeight;
	public static float keyWidth;
	private final Paint paint = new Paint();
	private final int[] whiteKeySteps = new int[]{0, 2, 4, 5, 7, 9, 11};
	/**
	 * Entry k is the black key right of white key k; -1 after E and B leaves those gaps.
	 */
	private final int[] blackKeySteps = new int[]{1, 3, -1, 6, 8, 10, -1};

	public PickNoteV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		// Seven white keys share the width, e.g. w = 700 gives 100 px each.
		keyWidth = w / 7.0f;
		keyboardHeight = h;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		for (int k = 0; k < 7; k++) {
			paint.setColor(whiteKeySteps[k] == PickNote.note ? 0xFF4080FF : Color.WHITE);
			canvas.drawRect(k * keyWidth, 0, (k + 1) * keyWidth, keyboardHeight, paint);
			paint.setColor(Color.BLACK);
			canvas.drawLine(k * keyWidth, 0, k * keyWidth, keyboardHeight, paint);
		}
		float blackHeight = keyboardHeight * .58f;
		// Black keys are drawn after the white ones so they cover them; each is 0.6 key widths
		// wide, e.g. centred on 100 it spans 70 to 130.
		for (int k = 0; k < 7; k++) {
			if (blackKeySteps[k] < 0) continue;
			float centre = (k + 1) * keyWidth;
			paint.setColor(blackKeySteps[k] == PickNote.note ? 0xFF0000A0 : Color.BLACK);
			canvas.drawRect(centre - keyWidth * .3f, 0, centre + keyWidth * .3f, blackHeight, paint);
		}
	}
}
