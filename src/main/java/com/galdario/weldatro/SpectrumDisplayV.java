package com.galdario.weldatro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Draws the spectrum panel in two layers. gridBitmap holds the axes, ticks and captions and is
 * rebuilt by drawSpectrum. bitmap is refilled from it on every onDraw before the graph is added.
 */
public class SpectrumDisplayV extends View {
    private static float hzPerPixel;
    private final Paint paint = new Paint();
    private int widthPx = 11;
    private int heightPx = 50;
    private Canvas drawCanvas;
    private Canvas bitmapCanvas; // used by onDraw only
    private Bitmap bitmap;
    private float stretchScale; // pixels per bin, right scale
    private float textSize = 50;
    private float lowFreqLimit = 300, highFreqLimit = 500;
    private Bitmap gridBitmap; // grid and related lines
    private static SpectrumDisplayV shown; // the panel last sized, redrawn by refresh


public SpectrumDisplayV(Context c, AttributeSet a) {
    super(c,a);

}


public static void updateScale() {

    // Width of one bin in Hz, shared by all instances: at 44100 Hz, 44100/8192 ≈ 5.38 Hz. Must run
    // before drawSpectrum, since every bin limit divides by it.
    hzPerPixel = Main.sampleRateActual/8192.0f;  // scale is dependent on sample rate

}


/**
 * Rescales to the current sample rate and redraws the panel.
 */
public static void refresh() {
    updateScale();
    if (shown != null) {
        shown.drawSpectrum();
        shown.invalidate();
    }
}


private void resizeBitmaps(int width, int height) { // Called from onSizeChanged

    shown = this;

    widthPx = width;   // panel size in pixels
    heightPx = height;

    // Old bitmaps are released before replacement; otherwise each size change would hold two extra
    // full-panel ARGB_8888 bitmaps.
    if (bitmap != null)
        bitmap.recycle();  // recover no-longer-needed memory

    if (gridBitmap != null)
        gridBitmap.recycle();  // recover no-longer-needed memory

    bitmapCanvas = new Canvas();
    bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
    bitmapCanvas.setBitmap(bitmap);

    drawCanvas = new Canvas();
    gridBitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);  // create an empty bitmap the size of the panel
    drawCanvas.setBitmap(gridBitmap); // designate the bitmap as the Canvas' underlying byte[], associating them

    // Rebuilds the grid at once so the next onDraw never copies a blank gridBitmap.
    drawSpectrum();

}

public void drawSpectrum() {  

    if (drawCanvas == null) // not sized yet

        return;

    boolean dark = Main.darkMode;

    int gridcolor = 0xffcc4040;
    int stretchlinecolor = 0xff40cc40;
    int dullcolor = 0xffc0c0ff;
    int frozencolor = 0xff332211;
    int bgcolor = 0xff000000;
    int fgcolor = 0xffffffff;


    if (!dark) { // day-time colors
        gridcolor = 0xffff5050;
        stretchlinecolor = 0xff80ff80;
        dullcolor = 0xff8080ff;
        frozencolor = 0xffd8c8a0;
        bgcolor = 0xffffffff;
        fgcolor = 0xff000000;
    }

    drawCanvas.drawColor(TuningState.frozen ? frozencolor : bgcolor); // shows change, in case nothing is being displayed

    // 2^(130/1200) ≈ 1.077982. The wide view is stretched to keep this point visible, and zooms 2
    // and 5 end here.
    float stretch1 = (float)(TuningState.stretchFactor*1.077982); // +130 cents
    // Zooms 1 and 4 share a range, as do 2 and 5; 4 and 5 differ only in using the three-part
    // scale below.
    switch(TuningState.spectrumZoom) {
        case 0:
            lowFreqLimit = (float)(TuningState.baseHz * .5);
            highFreqLimit = (float)(TuningState.baseHz *13.0);
            if (stretch1 > highFreqLimit)
                highFreqLimit = stretch1;

            break;

        case 1:
        case 4:
            lowFreqLimit = (float)(TuningState.stretchFactor*.86055); // -260 cents
            highFreqLimit = (float)(TuningState.stretchFactor*1.162); // +260 cents
            break;

        case 2:
        case 5: lowFreqLimit = (float)(TuningState.stretchFactor*.927659); // -130 cents
            highFreqLimit = stretch1;
            break;

        case 3: lowFreqLimit = (float)(TuningState.stretchFactor*.97153); // -50 cents
            highFreqLimit = (float)(TuningState.stretchFactor*1.0293); // +50 cents
            break;
    }

    // Limits become whole bins, clamped in this order: at least bin 10, at least 8 bins wide,
    // below bin 4096 (half of 8192, so below half the sample rate). If the 4095 cap broke the
    // width, the low end is pulled back to keep 4 bins. E.g. low 4100 gives high 4108, capped to
    // 4095, so low becomes 4091.
    int displayLimitLow = (int)(lowFreqLimit / hzPerPixel);
    int displayLimitHigh = (int)(highFreqLimit / hzPerPixel);

    if (displayLimitLow < 10)
        displayLimitLow = 10;

    if (displayLimitHigh < displayLimitLow + 8)
        displayLimitHigh = displayLimitLow + 8;

    if (displayLimitHigh >= 4096)
        displayLimitHigh = 4095;

    if (displayLimitLow > displayLimitHigh - 4)
        displayLimitLow = displayLimitHigh - 4;

    float lowBin = displayLimitLow;
    float rightBin = displayLimitHigh;

    // Recomputed from the whole bins so tick frequencies and pixel positions use the same range.
    lowFreqLimit = lowBin * hzPerPixel;
    highFreqLimit = hzPerPixel * rightBin; // correct to an integer displayLimit

    float rcntreHz = TuningState.stretchFactor / hzPerPixel;   // centre, in bins

    float stretchlo = rcntreHz*(0.9942404f);  // -10 cents
    float stretchhi = rcntreHz*(1.005793f);   // +10 cents
    float Hzperlinearpixel;  // pixels per bin of the middle scale
    float scaleOrigin;       // bin at the left end of the middle scale
    float lowScale;          // pixels per bin of the left scale
    int scaleStart;          // left end of the middle scale, in pixels
    int scaleEnd;            // right end of the middle scale, in pixels

    boolean multipleScales; // turn on three-part presentation

    if (TuningState.spectrumZoom < 4) {  // linear scale

        scaleEnd = widthPx;
        // E.g. 800 px over bins 100 to 300 gives 4 px per bin.
        Hzperlinearpixel = (float) scaleEnd / (displayLimitHigh - displayLimitLow);
        scaleOrigin = lowBin;
        lowScale = Hzperlinearpixel;
        scaleStart = 0;
        multipleScales = false;

    } else { // left, middle and right scales

        // With 800 px: 0 to 300 px maps lowBin up to -10 cents, 300 to 500 px maps ±10 cents, and
        // 500 to 800 px maps +10 cents up to rightBin.
        int quarter = widthPx/4;
        scaleStart = widthPx*3/8;
        scaleEnd = scaleStart + quarter;
        Hzperlinearpixel = quarter/(stretchhi-stretchlo);
        // Uses the clamped upper bin, so it must precede the reassignment of rightBin. After that,
        // stretchhi is the origin of the right scale.
        stretchScale = (widthPx-scaleEnd)/(rightBin-stretchhi);
        lowScale = scaleStart/(stretchlo-lowBin);
        scaleOrigin = stretchlo;
        rightBin = stretchhi;
        multipleScales = true;

    }

    int centrepxl = (int)((rcntreHz-scaleOrigin)*Hzperlinearpixel) + scaleStart;
    int stretchloPixel = (int)((stretchlo-scaleOrigin)*Hzperlinearpixel) + scaleStart;
    int stretchhiPixel = (int)((stretchhi-scaleOrigin)*Hzperlinearpixel) + scaleStart;
    float plus100 = rcntreHz*(1.059463f); // +100 cents
    // Works for both layouts: in linear mode lowScale equals Hzperlinearpixel and the scale starts
    // at lowBin at pixel 0.
    int minus100px = (int)((rcntreHz*(0.9438743f)-lowBin)*lowScale);
    int plus100px;
    int minus200px;
    int plus200px;

    if (multipleScales) {
        plus100px = (int)((plus100-rightBin)*stretchScale) + scaleEnd;
        minus200px = (int)((rcntreHz*(0.8908987f)-lowBin)*lowScale);
        plus200px = (int)(stretchScale*(rcntreHz*(1.122462f)-rightBin)) + scaleEnd;
    } else {
        plus100px = (int)((plus100-lowBin)*Hzperlinearpixel);
        // Only read when multipleScales is true, so these values are never drawn.
        plus200px = 100;
        minus200px = 50;
    }

    paint.setColor(fgcolor);

    paint.setStyle(Paint.Style.FILL);

    paint.setTextSize(textSize);

    int FontBaseLine = (int)paint.descent();
    int fontSpacing = (int)paint.getFontSpacing();

    // Reserves one font line at the bottom for the axis numbers; all vertical lines stop at
    // ytoplabel.
    int ytoplabel = heightPx-fontSpacing; // from bottom of panel, margin for text
    // Minor ticks rise 5% of the plot height; medium and labelled ticks rise 20%.
    float ylinetop = 0.95f*ytoplabel;  // short tick at top
    float ymtgline = 0.8f*ytoplabel;  // more of a line up top

    drawCanvas.drawLine(0, ytoplabel, widthPx, ytoplabel, paint);   // an underline for the x-axis numbering

    // draw important vertical lines

    paint.setStrokeWidth(3);
    paint.setColor(gridcolor);
    if (centrepxl > 0 && centrepxl < widthPx)
        drawCanvas.drawLine(centrepxl,0,centrepxl,ytoplabel,paint);

    paint.setColor(stretchlinecolor);
    if (TuningState.spectrumZoom >= 2) {
        drawCanvas.drawLine(stretchloPixel, 0, stretchloPixel, ytoplabel, paint);
        drawCanvas.drawLine(stretchhiPixel, 0, stretchhiPixel, ytoplabel, paint);
    }

    if (minus100px > 0 && minus100px < widthPx)  // guard against out of range line drawing
        drawCanvas.drawLine(minus100px,0,minus100px,ytoplabel,paint);

    if (plus100px > 0 && plus100px < widthPx)
        drawCanvas.drawLine(plus100px, 0, plus100px, ytoplabel, paint);

    if (multipleScales) {

        if (minus200px > 0 && minus200px < widthPx)  // guard against out of range line drawing
            drawCanvas.drawLine(minus200px, 0, minus200px, ytoplabel, paint);

        if (plus200px > 0 && plus200px < widthPx)  // guard against out of range line drawing
            drawCanvas.drawLine(plus200px, 0, plus200px, ytoplabel, paint);

    }

    paint.setStrokeWidth(0);



    paint.setTextAlign(Paint.Align.CENTER);

    if (!multipleScales) { // linear scale, ticks depend on zoom factor

        float freqpixels = Hzperlinearpixel; // linear scale
        // E.g. 1000 Hz shown, text size 50 and width 1000 px give 205 Hz, so a 250 Hz label
        // spacing is picked.
        float delta = (displayLimitHigh-displayLimitLow)*hzPerPixel*(textSize*(4.1f))/widthPx; // Hz covered by about four characters
        int deltainter = (int)delta; // integer format version

        // The three tables are indexed together and must keep the same length. index stops at 11,
        // so 5000 Hz is the widest spacing.
        int cases[] = {1,  2,   5,  10,   25,  50,  100,  250,  500,  1000, 2500, 5000}; //  Hz distances between labels
        int intrmd[] = {2, 2,   5,  2,    1,   5,   2,    1,    5,    2   , 1   , 5}; //  medium ticks per label interval
        int mainspacing[] = {10,10, 10, 10,   5,   10,  10,   5,    10,   10,   5,  10}; // minor intervals per label interval
        int index = 0;

        // Stops at the first spacing not smaller than delta.
        while(index < 11 && deltainter > cases[index])
            index++;

        int stops = mainspacing[index];
        // E.g. spacing 10: stops 10 gives 1 Hz minor ticks, smallinterval 5 puts medium ticks
        // every 5 Hz, and labels fall every 10 Hz. Spacing 25 gives 5 Hz minor ticks and no medium
        // ones.
        int smallinterval = stops/intrmd[index];

        float deltaf = (float)cases[index]/stops; // hz per minor interval
        int startFreq = -(int)(-lowFreqLimit/deltaf); // round up to next deltaf

        int i = startFreq;

        // i counts minor intervals, so i % stops == 0 lands exactly on multiples of the label
        // spacing.
        while (i*deltaf < highFreqLimit) {
            float lastf = (deltaf)*i; // next table frequency in the displayed range
            int pixel = (int)((lastf/hzPerPixel-lowBin)*freqpixels);
            float ylineend;
            if (i%stops == 0) {  // major interval
                String centerfrequency;
                centerfrequency = String.format(Locale.US, "%3.0f",lastf);
                paint.setColor(fgcolor);
                paint.setAntiAlias(true);
                drawCanvas.drawText(centerfrequency, pixel, (heightPx-FontBaseLine) , paint);
                paint.setAntiAlias(false);
            }

            ylineend = (i % smallinterval != 0) ? ylinetop : ymtgline;
            paint.setColor(dullcolor);
            drawCanvas.drawLine(pixel,ytoplabel,pixel,ylineend,paint);
            i++;
        }

    } else { // for non-linear panels
        paint.setColor(fgcolor);
        paint.setAntiAlias(true);

        // Cents labels are centred on the lines they name.
        drawCanvas.drawText("-10", stretchloPixel, (heightPx-FontBaseLine) , paint);  // label 10
        drawCanvas.drawText("+10", stretchhiPixel, (heightPx-FontBaseLine) , paint);
        drawCanvas.drawText("-100", minus100px, (heightPx-FontBaseLine) , paint);
        drawCanvas.drawText("+100", plus100px, (heightPx-FontBaseLine) , paint);

        // ±200 labels appear only at zoom 4, whose ±260-cent range can contain them.
        if (TuningState.spectrumZoom == 4) {
            drawCanvas.drawText("-200", minus200px, (heightPx - FontBaseLine), paint);
            drawCanvas.drawText("+200", plus200px, (heightPx - FontBaseLine), paint);
        }

        paint.setAntiAlias(false);
    }

    paint.setTextAlign(Paint.Align.LEFT);

    String align = "";
    switch(TuningState.spectrumZoom) {
        // Out-of-range zoom values get the wide caption.
        default:
        case 0: align = MyApp.appContext.getString(R.string.Spectrum_wide); break;
        case 1: align = MyApp.appContext.getString(R.string.Spectrum_260); break;
        case 2: align = MyApp.appContext.getString(R.string.Spectrum_130); break;
        case 3: align =  MyApp.appContext.getString(R.string.Spectrum_50); break;
        case 4: align = MyApp.appContext.getString(R.string.Spectrum_260mid); break;
        case 5: align = MyApp.appContext.getString(R.string.Spectrum_130mid); break;
    }

    paint.setColor(fgcolor);
    paint.setAntiAlias(true);
    drawCanvas.drawText(align,0,textSize, paint);

    float textline = textSize*2; // second text line

    FFTLib fftEngine = Main.fftEngine;

    // A zero reply from CPcomm shows "(no stretch)" instead of the interval ratios.
    if (fftEngine.CPcomm(125, 0) == 0)

        drawCanvas.drawText("(no stretch)",0,textline, paint);

    else {
        // Three-part tuning takes three caption lines; textline advances one text size per line.
        if (Sel3part.threePartEnabled) {
            align = String.format(Locale.US, "Bass:%1d:%1d", Sel3part.bassNrtr, Sel3part.bassDnmr);
            drawCanvas.drawText(align, 0, textline, paint);
            textline += textSize;
            align = String.format(Locale.US, "Mid:%1d:%1d", Sel3part.middleNrtr, Sel3part.middleDnmr);
            drawCanvas.drawText(align, 0, textline, paint);
            textline += textSize;
            align = String.format(Locale.US, "Treb:%1d:%1d", Sel3part.trebleNrtr, Sel3part.trebleDnmr);
        } else
            align = String.format(Locale.US, "(Bass:%1d:%1d  Treb:%1d:%1d)", Tedit.ratioHigh[TuningState.bassInterval], Tedit.ratioLow[TuningState.bassInterval],
                    Tedit.ratioHighSub[TuningState.trebleInterval], Tedit.ratioLowSub[TuningState.trebleInterval]);

        drawCanvas.drawText(align, 0, textline, paint);
    }

    paint.setAntiAlias(false);  // for speed

    int n1 = TuningState.currentNote;

    // Never goes below 0, so note 0 stays at 0.
    if(TuningState.spectrumZoom == 0 && n1 > 0) n1--; // wide view uses the note one lower

    // Gets ytoplabel, not heightPx, as the height, plus the corrected Hz and bin limits used for
    // the grid.
    fftEngine.setupSpectrumGraph(widthPx, ytoplabel, TuningState.spectrumZoom, TuningState.stretchFactor,
            lowFreqLimit, highFreqLimit,
            displayLimitLow, displayLimitHigh, n1, fgcolor);

}

@Override
protected void onDraw(Canvas canvas) {

    super.onDraw(canvas);

    // Copying the grid first wipes the previous frame's graph from bitmap.
    bitmapCanvas.drawBitmap(gridBitmap, 0, 0, null); // draw the grid on the panel

        // While frozen the graph is not redrawn, and spectrumCache keeps its last value.
        if (!TuningState.frozen)
            TuningState.spectrumCache = Main.fftEngine.drawSpectrumGraph(bitmap);  // get bitmap with data on grid background

    canvas.drawBitmap(bitmap, 0, 0, null);

}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        resizeBitmaps(w, h);  // create bitmaps same size as view, plus Canvas conveniences

    }

    public void setTextHeight(int h) {

        // Truncated to whole pixels: h = 61 gives 40.
        float TextYpt = (int)(h*0.66667f);

        if (TextYpt != textSize) {
            textSize = TextYpt;
            // Before the first size change drawSpectrum returns at once, so only textSize is kept.
            drawSpectrum(); // if it changes be sure to update
        }
    }

}
