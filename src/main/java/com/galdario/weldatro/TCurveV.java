/*
 * Draws an 88-key chart: a labelled horizontal grid, a short segment at each key's value taken
 * from the Tedit host, optional shaded bars in adjust mode 1, and a text block when three-part
 * tuning is on. The range minDb..maxDb is shared state: updateRange widens it to fit every key,
 * and onDraw clamps it before mapping values to pixels. onDraw also sets pixelsPerDb and keyWidth
 * for other code to read. The view's Context must be a Tedit, because both methods cast it.
 */
package com.galdario.weldatro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TCurveV extends View {

    final private Paint paint = new Paint();
    private Canvas canvas;
    public float keyboardX1, keyboardX2, keyboardX3, keyboardX4, keyboardX5, keyboardX6;
    private float viewHeight, halfHeight;
    private float barLeft, barRight, barTop, barBottom;
    public float keyWidth = .3f;
    public float pixelsPerDb = 1.0f;
    public float minDb = -20, maxDb = 40; // displayed range

    // per key of the octave: 1 for a white key, 2 for a black key
    private static final int OCTAVE_KEY_PATTERN[] = {
        1,2,1, 1,2,1,2, 1,1,2,1,2
    };
    /**
     * Indexed by bar side 0 to 3: if entry side is true the bar keeps to the lower half;
     * otherwise, if entry side+4 is true, it keeps to the upper half.
     */
    final boolean arrowStates[] = {false,false,false,false, false,false,false,false};

public TCurveV(Context c, AttributeSet a) {
    super(c,a);

}

/**
 * Resets the bar to full height, then halves it. Canvas y grows downward, so barTop = halfHeight
 * leaves the lower half. side must be 0 to 3 so that side+4 stays in range.
 */
private void setBarBounds(int side) {

    barBottom = viewHeight;
    barTop = 0; // default layout

    if (arrowStates[side])
        barTop = halfHeight;
    else if (arrowStates[side+4])
        barBottom = halfHeight;

}

/**
 * Keeps the span between 5 and 120 around its centre, then slides the window up to a floor of -40
 * or down to a ceiling of 99 without changing the span. Example: 10..12 becomes 8.5..13.5. A span
 * of at most 120 means sliding down from 99 leaves minDb at -21 or above.
 */
private void clampRange() {

    float center = (maxDb + minDb)*0.5f;

    float range = maxDb - minDb;

    if (range < 5.0f) { // minimum span
        maxDb = center + 2.5f;
        minDb= center - 2.5f;
        range = maxDb - minDb;
    }

    if (range > 120.0f) { // maximum span
        maxDb = center + 60.0f;
        minDb = center - 60.0f;
        range = maxDb - minDb;
    }

    if (minDb < -40.0f) {
        minDb = -40.0f;
        maxDb = minDb + range;
    }

    if (maxDb > 99.0f) {
        maxDb = 99.0f;
        minDb = maxDb - range;
    }

}

private void drawBar() {

    canvas.drawRect(barLeft,barTop,barRight,barBottom,paint);

}

public static int pitchClassPattern(int key) {
    return OCTAVE_KEY_PATTERN[key%12];
}

public void updateRange() { // widen the range to include every key's value

    int i;

    Tedit caller = (Tedit)getContext();

    for (i = 0; i < 88; i++) {

        float keyval;

        if (Tedit.showFundamentals)
            keyval = caller.centsOffset[i];
        else
            keyval = caller.keyCents[i];

        // Only ever widens, with a margin of 1: a key at 45 with maxDb 40 sets maxDb to 46;
        // clampRange bounds the result later.
        if (keyval + 1 > maxDb)
            maxDb = keyval + 1;

        if (keyval - 1 < minDb)
            minDb = keyval - 1;

    }

}

@Override
protected void onDraw(Canvas can) {

    int keybit;
    Tedit caller = (Tedit)getContext();

    paint.setStrokeWidth(1);

    canvas = can;

    super.onDraw(canvas);

    float panelHeight = getHeight();
    float panelWidth = getWidth();

    viewHeight = panelHeight;
    halfHeight = viewHeight*.5f;

    // Clamped before pfactor is computed, so the span is at least 5 and the division below is
    // never by zero.
    clampRange();

    float dx1 = panelWidth * 0.02f;
    keyboardX1 = panelWidth * 0.22f;
    keyboardX2 = panelWidth * 0.24f;
    keyboardX3 = panelWidth * 0.44f;
    keyboardX4 = panelWidth * 0.56f;
    keyboardX5 = panelWidth * 0.76f;
    keyboardX6 = panelWidth * 0.78f;
    float dx2 = panelWidth * 0.98f;

    barLeft = 0.0f; // left edge
    barTop = 0.0f;
    barRight = panelWidth;
    barBottom = panelHeight;

    int bgndcolor = 0xffaeaeae;
    int pcellcolor = 0xff337733;
    int back = 0xffb2d8b2;
    int mid1color = 0xffe3b491;
    int msgcolor = 0xff000000;

    canvas.drawColor(bgndcolor);

    if (Tedit.adjustMode == 1) {
        paint.setColor(back);
        if (Sel3part.threePartEnabled)
            paint.setColor(mid1color);

        // autoLevel 2 draws one bar over the whole panel using the defaults set above. Otherwise
        // the two inner slots are always drawn and the two outer ones only when autoLevel is 0.
        if (TuningState.autoLevel == 2)
            drawBar();
        else {
            barTop = 0;
            barBottom = viewHeight;
            barLeft = dx1;
            barRight = keyboardX1;

            if (TuningState.autoLevel == 0) {
                setBarBounds(0);
                drawBar();
            }
            barLeft = keyboardX2;
            barRight = keyboardX3;
            setBarBounds(1);
            drawBar();
            barLeft = keyboardX4;
            barRight = keyboardX5;
            setBarBounds(2);
            drawBar();
            barLeft = keyboardX6;
            barRight = dx2;

            if (TuningState.autoLevel == 0) {
                setBarBounds(3);
                drawBar();
            }
        }
    }

    float textheight = Main.scaledDensity*16;

    paint.setTextSize(textheight);


    float fontBaseline = textheight*.5f-3; // adjust to line up

            float y, pfactor, keywidth;
            int deltaDb, stepDb;
            String leftlabel;
            float xsharrow = panelWidth*0.60f; // left end of the label gap
            float xdigits = xsharrow+2.5f*textheight; // right end of the label gap

    paint.setColor(pcellcolor);

    pfactor = panelHeight/(maxDb-minDb);  // pixels per Db

    pixelsPerDb = pfactor;

    keywidth = panelWidth/88.f;

    keyWidth = keywidth;

    if (Tedit.adjustMode == 2) {

        y = (Tedit.selectedKey + 0.5f) * keywidth;
        canvas.drawLine(y, 0, y, panelHeight, paint);
    }

    // Picks the smallest step of 1, 2, 5, 10 or 20 whose spacing reaches the text height, and
    // stops at 20 even if that is still tighter. Example: 600 px over a span of 60 gives 10 px per
    // unit; with 48 px text, 5 is kept.
    deltaDb = 1; // smallest level difference to consider

    if (deltaDb*pfactor < textheight)
        deltaDb = 2;

    if (deltaDb*pfactor < textheight)
        deltaDb = 5;

    if (deltaDb*pfactor < textheight)
        deltaDb = 10;

    if (deltaDb*pfactor <textheight)
        deltaDb = 20;

    // Truncating toward zero and then going down one step gives a multiple of the step at or below
    // minDb: -23 with step 5 gives -25, and 12 gives 5.
    stepDb = (int) (minDb/deltaDb);
    stepDb -= 1;
    stepDb *= deltaDb;


    while (true) {

        int level = stepDb;
        stepDb += deltaDb;
        y = panelHeight - (level-(minDb))*pfactor;

        if (y >= panelHeight)
            continue; // skip anything off the bottom

        // Levels rise one step per pass, so y falls. Once y is within 2 pixels of the top, the
        // grid is complete, and the text and key segments are drawn before returning.
        if (y < 2) {
            // grid done; draw text and curves
            if (Sel3part.threePartEnabled && Tedit.adjustMode != 2) {  // 3part info, if any
                paint.setColor(msgcolor);

                float yMeas = textheight/2.0f;

                float lineheight = textheight*1.2f;

                int realMidLoc = Sel3part.findPresetIndex(Sel3part.middleNrtr, Sel3part.middleDnmr);
                int loc1 = Sel3part.middleLocation;
                int loc0 = Sel3part.SPANS[realMidLoc] + loc1;

                canvas.drawText("3-part tuning in effect", yMeas, textheight, paint);
                float textY = textheight + lineheight;
                canvas.drawText(String.format("Bass Interval: %1d:%1d", Sel3part.bassNrtr, Sel3part.bassDnmr), yMeas, textY, paint);
                textY += lineheight;
                canvas.drawText(String.format("Middle Interval: %1d:%1d (%s-%s)",
                            Sel3part.middleNrtr, Sel3part.middleDnmr, TuningState.noteName(loc1), TuningState.noteName(loc0)), yMeas, textY, paint);
                canvas.drawText(String.format("Treble Interval: %1d:%1d", Sel3part.trebleNrtr, Sel3part.trebleDnmr), yMeas, textY + lineheight, paint);
            }

            paint.setStrokeWidth(3);
            paint.setAntiAlias(false);  // no smoothing for execution speed

            // The post-decrement runs passes 2, 1 and 0, so the red segments are drawn first and
            // the black and then the white segments are drawn over them.
            int loop = 3; // red, black, white

            while(loop-- > 0) {

                keybit = 1 << loop;

                if (loop == 0)
                    paint.setColor(0xffffffff); // white keys
                else if (loop == 1)
                    paint.setColor(0xff000000); // black keys
                else {
                    paint.setColor(0xffff0000); // red

                }

                for (int testkey = 0; testkey < 88; testkey++) {
                    float testlineX = TuningState.noteOffsets[testkey];
                    boolean active = (pitchClassPattern(testkey)&keybit) != 0;
                    float testlineY;
                    if (Tedit.showFundamentals)
                        testlineY = caller.centsOffset[testkey];
                    else
                        testlineY = caller.keyCents[testkey];
                    // keybit 4 matches no pattern entry, so the red pass instead marks keys with a
                    // nonzero noteOffsets value and raises them by that offset.
                    if (loop == 2) {
                        active = (testlineX != 0);
                        testlineY += testlineX;
                    }
                    if (active) {
                        float startx = testkey*keyWidth;
                        float starty = panelHeight - (testlineY - (minDb))*pfactor;
                        if (starty > 0 && starty < panelHeight - 1)
                            canvas.drawLine(startx, starty, startx + keyWidth, starty, paint); // horiz. line
                    }
                }
            }

            return;

        }

        paint.setAntiAlias(false);

        canvas.drawLine(0, y, xsharrow,  y, paint);  // grid line left of the label
        canvas.drawLine(xdigits, y, panelWidth, y, paint);  // grid line right of the label

        paint.setAntiAlias(true);

        // Positive levels get an explicit plus sign; zero and negative levels are right-aligned in
        // four characters.
        if (level > 0)
            leftlabel = String.format(" +%2d", level);
        else
            leftlabel = String.format("%4d", level);

        canvas.drawText(leftlabel,xsharrow,y+fontBaseline,paint);

    }

}

}
