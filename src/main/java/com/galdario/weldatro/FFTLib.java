/*
 * Declares the Java entry points into the native fftlib library. Every method body lives in native
 * code, so this class only fixes the names, parameter types and return types the library must
 * match. The static initializer loads the library when the class is first initialized, before any
 * of these methods can be called. All of them are instance methods, so callers need an FFTLib
 * object. A failed load, or a call whose native symbol is missing, raises UnsatisfiedLinkError.
 */
package com.galdario.weldatro;

import android.graphics.Bitmap;

import java.nio.ShortBuffer;

public class FFTLib {
    // Native methods implemented by the 'fftlib' native library,
    // which is packaged with this application.

    public native void         CalcPhaseIncrement(float ff, float sr);

    public native float        AnalyzeForIH();
    public native void         AddIHConstant(int pn, float c);
    public native void         ClearIHConstant(int pn);
    public native int          GetIHConstantExists(int pn);
    public native float        GetIHConstantValue(int pn);
    public native float        IHform(int kk);
    public native float        GetOneIHResultOffset(int kk);
    public native float        GetOneIHResultAmp(int kk);
    public native int          processAudioBuffer(int len, int sr);
    public native int          IncrBK(int i, float limit);
    public native void         setupSpectrumGraph(int width, int height, int bins, float lowFreq, float highFreq, float scale, int left, int top, int right, int bottom);
    public native float        drawSpectrumGraph(Bitmap graphBitmap);
    public native void         flashTallyRect( int rect, int maxRect);
    public native void         SetNote(int n, float pr, int pp);
    public native int          CPcomm(int r, int w);
    public native int          GetPitch(int max2chk);
    public native float        TStretchForPartial(int p, int n);
    public native float        ModelCents( int p);
    public native void         SetAutoNoteParms();
    public native int          SetMeasureState(int newstate);
    public native void         SetAdjustmentParms( int ne, int sr, int kh, float kc, int ze, int zn);
    public native void         DoAdjust(int nAdj, float kr, float ki, float qe, float kcn);
    public native void         CalcDemodParms(float ff);
    public native void         Set3partParms(int harm, int n, int seg, int bump, int dnbump);
    public native int          setAudioBlockAddress(ShortBuffer 	buf, float scalefactor);

    // Load the library for Shared Library "libfftlib.so"

    static { System.loadLibrary("fftlib"); }
}
