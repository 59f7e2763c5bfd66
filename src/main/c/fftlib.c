/*
 * fftlib.c - libfftlib, the native engine of the WeldaTro piano tuner: the JNI side of
 * com.galdario.weldatro.FFTLib (plain C99, libm and pthreads). This file holds listening (analysis
 * window, tone tracking, phase, cents, change flags, calibration channels, automatic note and
 * partial, over-pull reading, inharmonicity measurement), the spectrum graph and the licence
 * slots; fftmodel.c holds the IH constants and the tuning model (their units are given there).
 *
 * Contract with the Java side:
 * - setAudioBlockAddress(buf, rate): buf is the direct ShortBuffer over TuningState.audioBuffer.
 *   The engine keeps its address and capacity (returned, in samples; -1 if not direct) and reads
 *   it in the buffer's own byte order. rate = actual (calibrated) sample rate, Hz;
 *   SetNote(100, rate, 0) changes it later.
 * - processAudioBuffer(len, sr): the capture thread has just written len new mono 16-bit samples,
 *   taken at the nominal rate sr (22050), to buf[0..len-1]; they are analysed at rate * sr / 22050.
 *   The engine keeps the last 8192 samples as its window (Hann + FFT, bin = rate / 8192 Hz) and
 *   looks for the tone within 100 cents of the target. It returns the phase advance of that tone
 *   over these len samples against an oscillator at the target frequency, in 1/65536 turn
 *   (positive = sharp, 0 in tune or no tone; not wrapped). Each block it also writes
 *   TuningState.centsDeviation (cents from the target, -99999 = no tone) and, when a measurement
 *   changes state, TuningState.pendingMeasure (2 = note heard, listening; 3 = complete).
 * - Target: SetNote(key, f, partial) and CalcDemodParms(f), f = frequency listened for (the target
 *   partial, Hz). The engine reads TuningState.overpullMode (1 = pre-measuring), centsOffset
 *   (calibration readings allow for offset changes not yet sent as a new target) and
 *   spectrumTraceWidth (0/1/2 = 1/3/5 pixel trace).
 * - GetPitch(63): change flags raised since the last call, cleared by reading; silence raises none.
 *   4 calibration tone lost, 8|0x10 calibration tone steady 16 more blocks, 0x20 new calibration
 *   reading, 0x40 another note detected (71), 0x80 NIST tone detected (70), 0x100 over-pull reading
 *   ready (IHform(1014), cents from target), 0x200 another partial suggested (72).
 * - GetPitch: 0..10 licence read-back; 61/62 calibration on/off; 64 stable-tone count (changes when
 *   the tone is gained, lost or changes key); 65 calibration reading, 1/100 cent; 66 key of the
 *   tone (-1 none); 67/69 fixed reference / NIST 500-600 Hz tones; 70 NIST tone heard (500, 600 or
 *   0); 71 detected key (-1 none); 72 suggested partial (-1 none); 73 model reset for a new tuning.
 *   Automatic note and partial (CPcomm 100 on, 101 direction 1 up/2 down/3 both/4 all, 103 keys
 *   below which the partial is suggested, 104 highest partial; applied by SetAutoNoteParms) and the
 *   over-pull reading rest while calibrating.
 * - The licence slots store what they are given, but no read-back ever equals the device key and
 *   nothing makes the verification state 1: the licence check never passes.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

#define FN(name) Java_com_galdario_weldatro_FFTLib_##name
#define N 8192
#define HMAX (2 * N)
#define NONE (-99999.0f)
#define THR 1e-3 /* tone threshold: 1/1000 of full scale (-60 dB) */
#define PI 3.14159265358979323846

int modelReset(void);
int modelStretch(void);
float modelIH(int k);

static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;
static jshort *abuf;
static int acap, aswap, hcount;
static double rate = 22050, fs = 22050;
static float hist[HMAX], mag[N / 2], re[N], im[N], win[N], cosT[N / 2], sinT[N / 2];

static double ft;
static int key = -1, partial = 1, present, toneBlocks, flags;
static float offAtTarget;
static int calOn, nistMode, stableCnt, calReading, detKey = -1, nist, nistCand, nistCount;
static int autoParm[5], autoOn, autoDir, apBelow, apTop = 8;
static int autoCand = -1, autoCount, autoDone, autoNote = -1, partSug = -1, partDone, partBlocks;
static float opSum, opReading = NONE;
static int opN, opDone;
static int mstate, capN, capKey = -1, capPartial = 1;
static float cap[HMAX], ihOff[17], ihAmp[17];
static double capFt, capFs;
static uint32_t genInc;
static float genRate, gcentre;
static int gw, gh, gzoom, glo, ghi, gcolor, flashRect, flashNarrow, flashCount;
static int lic[11], dev[11], rcode, lastDay, dirty, seqNo;

/* ---- TuningState fields ---- */

static jfieldID stateField(JNIEnv *e, jclass *c, const char *name, const char *sig)
{
	jfieldID f = NULL;
	*c = (*e)->FindClass(e, "com/galdario/weldatro/TuningState");
	if (*c)
		f = (*e)->GetStaticFieldID(e, *c, name, sig);
	if (!f)
		(*e)->ExceptionClear(e);
	return f;
}

static int getStateInt(JNIEnv *e, const char *name, int dflt)
{
	jclass c;
	jfieldID f = stateField(e, &c, name, "I");
	int v = f ? (*e)->GetStaticIntField(e, c, f) : dflt;
	if (c) (*e)->DeleteLocalRef(e, c);
	return v;
}

static float getStateFloat(JNIEnv *e, const char *name, float dflt)
{
	jclass c;
	jfieldID f = stateField(e, &c, name, "F");
	float v = f ? (*e)->GetStaticFloatField(e, c, f) : dflt;
	if (c) (*e)->DeleteLocalRef(e, c);
	return v;
}

static void setStateInt(JNIEnv *e, const char *name, int v)
{
	jclass c;
	jfieldID f = stateField(e, &c, name, "I");
	if (f) (*e)->SetStaticIntField(e, c, f, v);
	if (c) (*e)->DeleteLocalRef(e, c);
}

static void setStateFloat(JNIEnv *e, const char *name, float v)
{
	jclass c;
	jfieldID f = stateField(e, &c, name, "F");
	if (f) (*e)->SetStaticFloatField(e, c, f, v);
	if (c) (*e)->DeleteLocalRef(e, c);
}

/* ---- spectrum analysis ---- */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	for (int i = 0; i < N / 2; i++) {
		cosT[i] = (float)cos(2 * PI * i / N);
		sinT[i] = (float)sin(2 * PI * i / N);
	}
	for (int i = 0; i < N; i++)
		win[i] = (float)(0.5 - 0.5 * cos(2 * PI * i / N));
	return JNI_VERSION_1_6;
}

/* Amplitude spectrum of the N samples at x, as a fraction of full scale per sine, into m */
static void spectrum(const float *x, float *m)
{
	for (int i = 0; i < N; i++) {
		re[i] = x[i] * win[i] / 32768.0f;
		im[i] = 0;
	}
	for (int i = 1, j = 0; i < N; i++) {
		int b = N >> 1;
		for (; j & b; b >>= 1)
			j ^= b;
		j |= b;
		if (i < j) { float t = re[i]; re[i] = re[j]; re[j] = t; }
	}
	for (int len = 2; len <= N; len <<= 1)
		for (int i = 0, st = N / len; i < N; i += len)
			for (int k = 0; k < len / 2; k++) {
				int a = i + k, b = a + len / 2;
				float wr = cosT[k * st], wi = -sinT[k * st];
				float xr = re[b] * wr - im[b] * wi, xi = re[b] * wi + im[b] * wr;
				re[b] = re[a] - xr; im[b] = im[a] - xi;
				re[a] += xr; im[a] += xi;
			}
	for (int k = 0; k < N / 2; k++)
		m[k] = 4.0f / N * sqrtf(re[k] * re[k] + im[k] * im[k]);
}

/* Highest peak of m within f +- half Hz: interpolated frequency and amplitude; 0 if none */
static int peakNear(const float *m, double hz, double f, double half, double *fp, double *ap)
{
	int lo = (int)((f - half) / hz), hi = (int)((f + half) / hz) + 1, k = -1;
	if (lo < 1) lo = 1;
	if (hi > N / 2 - 2) hi = N / 2 - 2;
	for (int i = lo; i <= hi; i++)
		if (k < 0 || m[i] > m[k]) k = i;
	if (k < 0 || m[k] <= 0 || m[k] < m[k - 1] || m[k] < m[k + 1])
		return 0;
	double a = log(m[k - 1] + 1e-12), b = log(m[k]), c = log(m[k + 1] + 1e-12);
	double den = a - 2 * b + c, d = den < 0 ? 0.5 * (a - c) / den : 0;
	*fp = (k + d) * hz;
	*ap = exp(b - 0.25 * (a - c) * d);
	return 1;
}

/* Frequency near fd from how fd's phase turns between nw Hann windows hop samples apart at x */
static double refine(const float *x, int hop, int nw, double fd, double r)
{
	double pr = 0, pi = 0, lr = 0, li = 0, step = 2 * PI * fd / r, dr = cos(step), di = -sin(step);
	for (int j = 0; j < nw; j++) {
		double th = step * j * hop, cr = cos(th), ci = -sin(th), xr = 0, xi = 0;
		for (int n = 0; n < N; n++) {
			double v = x[j * hop + n] * win[n], t = cr * dr - ci * di;
			xr += v * cr;
			xi += v * ci;
			ci = cr * di + ci * dr;
			cr = t;
		}
		if (j) { pr += xr * lr + xi * li; pi += xi * lr - xr * li; }
		lr = xr; li = xi;
	}
	return fd + atan2(pi, pr) / (2 * PI) * r / hop;
}

/* ---- jobs run on each analysed block ---- */

static void calibrationJob(int was, double f, double cents, float offNow)
{
	double hz = fs / N, fp, a5 = 0, a6 = 0;
	if (present) {
		int dk = (int)lround(48 + 12 * log2(f / 440.0));
		if (!was || dk != detKey) stableCnt++;
		detKey = dk;
		calReading = (int)lround(100 * (cents - (offNow - offAtTarget)));
		flags |= toneBlocks % 16 == 0 ? 0x38 : 0x20;
	} else if (was) {
		stableCnt++;
		detKey = -1;
		flags |= 4;
	}
	if (!nistMode) return;
	peakNear(mag, hz, 500, 3 * hz, &fp, &a5);
	peakNear(mag, hz, 600, 3 * hz, &fp, &a6);
	int cand = a5 >= THR && a5 > 3 * a6 ? 500 : a6 >= THR && a6 > 3 * a5 ? 600 : 0;
	nistCount = cand == nistCand ? nistCount + 1 : 1;
	nistCand = cand;
	if (cand && nistCount == 4 && fabs(cand - ft) > 1) {
		nist = cand;
		flags |= 0x80;
	}
}

static void noteJobs(double cents, int overpull)
{
	double hz = fs / N, f1 = ft / partial, fp, a, amp = 0;
	int top = (int)(25 / hz);
	for (int i = top; i < N / 2 - 1 && i * hz < 5000; i++)
		if (mag[i] > mag[top]) top = i;
	if (mag[top] < THR) { autoDone = 0; autoCount = 0; }
	if (autoOn && key >= 0 && !autoDone) {
		int cand = -1;
		if (autoDir == 4 && mag[top] >= THR) {
			double h = top * hz / f1;
			int off = (int)lround(12 * log2(top * hz / ft));
			long hn = lround(h);
			if (off && !(hn >= 1 && fabs(1200 * log2(h / hn)) < 40) && key + off >= 0 && key + off < 88)
				cand = key + off;
		} else if (autoDir != 4) {
			double best = 0;
			if (!peakNear(mag, hz, ft, fmax(2 * hz, ft * 0.0234), &fp, &amp)) amp = 0;
			for (int d = -1; d <= 1; d += 2)
				if ((autoDir == 3 || (autoDir == 1) == (d > 0)) && key + d >= 0 && key + d < 88
						&& peakNear(mag, hz, ft * pow(2, d / 12.0), fmax(2 * hz, ft * 0.0234), &fp, &a)
						&& a >= THR && a > 4 * amp && a > best) {
					best = a;
					cand = key + d;
				}
		}
		autoCount = cand >= 0 && cand == autoCand ? autoCount + 1 : 1;
		autoCand = cand;
		if (cand >= 0 && autoCount >= 3) {
			autoNote = cand;
			autoDone = 1;
			flags |= 0x40;
		}
	}
	if (apBelow > key && key >= 0 && !partDone) {
		int bestN = 0;
		double bestA = 0;
		for (int n = 1; n <= apTop && n * f1 < fs * 0.45; n++)
			if (peakNear(mag, hz, n * f1, fmax(2 * hz, n * f1 * 0.03), &fp, &a) && a > bestA) {
				bestA = a;
				bestN = n;
			}
		partBlocks = bestA >= THR ? partBlocks + 1 : 0;
		if (partBlocks >= 4) {
			partDone = 1;
			if (bestN != partial) {
				partSug = bestN;
				flags |= 0x200;
			}
		}
	}
	if (overpull == 1 && key >= 0 && !opDone) {
		if (present && toneBlocks > 4) { opSum += (float)cents; opN++; }
		if (!present) { opSum = 0; opN = 0; }
		if (opN >= 8) {
			opReading = opSum / opN;
			opDone = 1;
			flags |= 0x100;
		}
	}
}

static void startCapture(void)
{
	capN = 0;
	capKey = key;
	capPartial = partial;
	capFt = ft;
	capFs = fs;
}

/* Measurement: returns the new pending measure value, or -1 */
static int measureJob(int len)
{
	int pend = -1;
	if (mstate == 1 && present) {
		mstate = 2;
		startCapture();
		pend = 2;
	}
	if (mstate == 2) {
		int n = len < HMAX - capN ? len : HMAX - capN;
		memcpy(cap + capN, hist + HMAX - len, n * sizeof(float));
		capN += n;
		if (capN == HMAX) {
			mstate = 3;
			pend = 3;
		}
	}
	return pend;
}

float listenOverpull(void)
{
	return opDone ? opReading : NONE;
}

/* ---- listening entry points ---- */

JNIEXPORT jint JNICALL FN(setAudioBlockAddress)(JNIEnv *e, jobject o, jobject buf, jfloat sf)
{
	jshort *a = (*e)->GetDirectBufferAddress(e, buf);
	jlong n = (*e)->GetDirectBufferCapacity(e, buf);
	jclass bc = (*e)->GetObjectClass(e, buf), oc = (*e)->FindClass(e, "java/nio/ByteOrder");
	jobject ord = (*e)->CallObjectMethod(e, buf, (*e)->GetMethodID(e, bc, "order", "()Ljava/nio/ByteOrder;"));
	jobject nat = (*e)->CallStaticObjectMethod(e, oc,
			(*e)->GetStaticMethodID(e, oc, "nativeOrder", "()Ljava/nio/ByteOrder;"));
	pthread_mutex_lock(&mx);
	abuf = a;
	acap = a ? (int)n : 0;
	aswap = !(*e)->IsSameObject(e, ord, nat);
	if (sf > 0) rate = sf;
	pthread_mutex_unlock(&mx);
	return a ? (jint)n : -1;
}

JNIEXPORT jint JNICALL FN(processAudioBuffer)(JNIEnv *e, jobject o, jint len, jint sr)
{
	int adv = 0, pend = -1, was, overpull;
	double f = 0, amp = 0, cents = NONE, fd;
	float offNow;
	if (!abuf || len <= 0)
		return 0;
	overpull = getStateInt(e, "overpullMode", 0);
	offNow = getStateFloat(e, "centsOffset", 0);
	pthread_mutex_lock(&mx);
	if (len > acap) len = acap;
	if (len > N) len = N;
	fs = rate * (sr > 0 ? sr : 22050) / 22050.0;
	memmove(hist, hist + len, (HMAX - len) * sizeof(float));
	for (int i = 0; i < len; i++) {
		uint16_t v = (uint16_t)abuf[i];
		if (aswap) v = (uint16_t)(v << 8 | v >> 8);
		hist[HMAX - len + i] = (int16_t)v;
	}
	hcount = hcount + len > HMAX ? HMAX : hcount + len;
	was = present;
	present = 0;
	if (hcount >= N + len) {
		double hz = fs / N;
		spectrum(hist + HMAX - N, mag);
		if (ft > 0 && ft < fs * 0.45 && peakNear(mag, hz, ft, fmax(3 * hz, ft * 0.0595), &fd, &amp)
				&& amp >= THR) {
			present = 1;
			f = refine(hist + HMAX - N - len, len, 2, fd, fs);
			cents = 1200 * log2(f / ft);
			adv = (int)lround((f - ft) * len / fs * 65536.0);
		}
		toneBlocks = present ? toneBlocks + 1 : 0;
		if (calOn) calibrationJob(was, f, cents, offNow);
		if (!calOn) noteJobs(cents, overpull);
		pend = measureJob(len);
	}
	pthread_mutex_unlock(&mx);
	setStateFloat(e, "centsDeviation", (float)cents);
	if (pend >= 0)
		setStateInt(e, "pendingMeasure", pend);
	return adv;
}

JNIEXPORT void JNICALL FN(CalcDemodParms)(JNIEnv *e, jobject o, jfloat ff)
{
	float off = getStateFloat(e, "centsOffset", 0);
	pthread_mutex_lock(&mx);
	ft = ff;
	offAtTarget = off;
	pthread_mutex_unlock(&mx);
}

/* n 0..87: the current key, its target frequency pr and partial pp; n 100: pr = sample rate */
JNIEXPORT void JNICALL FN(SetNote)(JNIEnv *e, jobject o, jint n, jfloat pr, jint pp)
{
	float off = getStateFloat(e, "centsOffset", 0);
	int p = pp > 0 ? pp : 1;
	pthread_mutex_lock(&mx);
	if (n == 100 && pr > 0)
		rate = pr;
	if (n >= 0 && n < 88) {
		if (n != key || p != partial) {
			key = n;
			partial = p;
			autoDone = partDone = opDone = autoCount = partBlocks = opN = 0;
			opSum = 0;
			opReading = NONE;
			autoNote = partSug = -1;
		}
		if (pr > 0) {
			ft = pr;
			offAtTarget = off;
		}
	}
	pthread_mutex_unlock(&mx);
}

/* The tone generator's phase step, in 1/2^32 turn per sample */
JNIEXPORT void JNICALL FN(CalcPhaseIncrement)(JNIEnv *e, jobject o, jfloat ff, jfloat sr)
{
	pthread_mutex_lock(&mx);
	genInc = sr > 0 && ff > 0 && ff < sr ? (uint32_t)(ff / sr * 4294967296.0) : 0;
	genRate = sr;
	pthread_mutex_unlock(&mx);
}

/* 0 off, 1 wait for the note, 2 listening; returns the state before */
JNIEXPORT jint JNICALL FN(SetMeasureState)(JNIEnv *e, jobject o, jint s)
{
	int prev, changed;
	pthread_mutex_lock(&mx);
	prev = mstate;
	changed = s != mstate && !(s == 2 && mstate == 3);
	if (changed) {
		mstate = s;
		if (s == 2) startCapture();
	}
	pthread_mutex_unlock(&mx);
	if (changed)
		setStateInt(e, "pendingMeasure", s);
	return prev;
}

static void fitIH(const double *fn, const int *found, double *f0, double *B)
{
	double sw = 0, sx = 0, sy = 0, sxx = 0, sxy = 0;
	int cnt = 0, last = 0;
	for (int n = 1; n <= 16; n++)
		if (found[n]) {
			double w = n * n, x = n * n, y = fn[n] / n * fn[n] / n;
			sw += w; sx += w * x; sy += w * y; sxx += w * x * x; sxy += w * x * y;
			cnt++;
			last = n;
		}
	if (cnt >= 2) {
		double b = (sw * sxy - sx * sy) / (sw * sxx - sx * sx), a = (sy - b * sx) / sw;
		if (a > 0) { *f0 = sqrt(a); *B = b / a; }
	} else if (cnt == 1)
		*f0 = fn[last] / (last * sqrt(1 + *B * last * last));
}

/*
 * Partials 1..16 of the measured note (the 16384 samples captured in state 2): offsets in cents
 * from n f0 and amplitudes in % of the strongest; returns the IH constant 600 log2(1 + B) of the
 * fit f_n = n f0 sqrt(1 + B n^2), or -99999 with fewer than 3 partials. A partial is a peak near
 * its predicted place that stands at least 10 times above the spectrum 3..6 bins either side of it
 * (beyond its main lobe): noise has peaks everywhere, but none that clear.
 */
JNIEXPORT jfloat JNICALL FN(AnalyzeForIH)(JNIEnv *e, jobject o)
{
	static float pw[N / 2], m[N / 2];
	double fn[17] = {0}, an[17] = {0}, peak = 0, amax = 0, hz, f0, B;
	int found[17] = {0}, nf = 0;
	float con = NONE;
	pthread_mutex_lock(&mx);
	for (int n = 0; n <= 16; n++) { ihOff[n] = NONE; ihAmp[n] = 0; }
	if (capN == HMAX && capFt > 0) {
		hz = capFs / N;
		memset(pw, 0, sizeof pw);
		for (int j = 0; j < 3; j++) {
			spectrum(cap + j * N / 2, m);
			for (int k = 0; k < N / 2; k++) pw[k] += m[k] * m[k] / 3;
		}
		for (int k = 0; k < N / 2; k++) {
			pw[k] = sqrtf(pw[k]);
			if (pw[k] > peak) peak = pw[k];
		}
		B = pow(2, modelIH(capKey) / 600.0) - 1;
		f0 = capFt / (capPartial * sqrt(1 + B * capPartial * capPartial));
		for (int n = 1; n <= 16; n++) {
			double Bp = B > 0 ? B : 0, pred = n * f0 * sqrt(1 + Bp * n * n), fp, around = 0;
			if (pred > capFs * 0.45) break;
			if (!peakNear(pw, hz, pred, fmax(2 * hz, 0.25 * f0), &fp, &an[n]))
				continue;
			for (int d = 3, k = (int)lround(fp / hz); d <= 6; d++)
				around += (pw[k - d] + pw[k + d]) / 8;
			if (an[n] < 0.003 * peak || an[n] < 1e-4 || an[n] < 10 * around)
				continue;
			fn[n] = refine(cap, N / 2, 3, fp, capFs);
			found[n] = 1;
			nf++;
			if (an[n] > amax) amax = an[n];
			fitIH(fn, found, &f0, &B);
		}
		for (int n = 1; n <= 16; n++) {
			ihAmp[n] = amax > 0 ? (float)(100 * an[n] / amax) : 0;
			if (found[n] && nf >= 3) ihOff[n] = (float)(1200 * log2(fn[n] / (n * f0)));
		}
		if (nf >= 3) con = (float)(600 * log2(1 + B));
	}
	pthread_mutex_unlock(&mx);
	return con;
}

JNIEXPORT jfloat JNICALL FN(GetOneIHResultOffset)(JNIEnv *e, jobject o, jint kk)
{
	return kk >= 1 && kk <= 16 ? ihOff[kk] : NONE;
}

JNIEXPORT jfloat JNICALL FN(GetOneIHResultAmp)(JNIEnv *e, jobject o, jint kk)
{
	return kk >= 1 && kk <= 16 ? ihAmp[kk] : 0;
}

JNIEXPORT void JNICALL FN(SetAutoNoteParms)(JNIEnv *e, jobject o)
{
	pthread_mutex_lock(&mx);
	autoOn = autoParm[0] != 0;
	autoDir = autoParm[1];
	apBelow = autoParm[3];
	apTop = autoParm[4];
	autoDone = partDone = autoCount = partBlocks = 0;
	pthread_mutex_unlock(&mx);
}

/* ---- licence slots ---- */

/* Slot i of the read-back: a one-way digest of the stored licence laid over the device id, its
 * first slot always differing from the device's, so the packed value never equals the key. */
static int readBack(int i)
{
	uint64_t x = 0x243F6A8885A308D3u, y;
	for (int j = 0; j < 11; j++) {
		x = (x ^ (uint64_t)lic[j]) * 0x9E3779B97F4A7C15u;
		x ^= x >> 29;
		x += x * x;
	}
	y = x * 0xBF58476D1CE4E5B9u;
	y += y * y;
	int d = (int)((i < 10 ? x >> (6 * i) : y >> 40) & 63);
	return dev[i] ^ (i == 0 ? d | 1 : d);
}

static int oct5(void) { return (rcode & 0xFF) << 12 | (lastDay & 0xFFF); }

static int licenceComm(int w)
{
	switch (w) {
	case 1: return lastDay;
	case 3: return rcode == 8 ? 2 : rcode == 10 ? 4 : 0;
	case 5: return dirty;
	case 6: return oct5();
	case 10: { int d = dirty; dirty = 0; return d; }
	default: return (++seqNo << 4) | (w & 15);
	}
}

JNIEXPORT jint JNICALL FN(CPcomm)(JNIEnv *e, jobject o, jint r, jint w)
{
	int v = -1;
	pthread_mutex_lock(&mx);
	if (r >= 0 && r <= 10) v = readBack(r);
	else if (r >= 11 && r <= 21) v = lic[r - 11] = w & 63;
	else if (r >= 22 && r <= 32) v = dev[r - 22] = w & 63;
	else if (r >= 100 && r <= 104) { v = autoParm[r - 100]; autoParm[r - 100] = w; }
	else if (r == 105) {
		v = hcount;
		memset(hist, 0, sizeof hist);
		hcount = present = toneBlocks = flags = autoCount = partBlocks = opN = nistCount = 0;
		opSum = 0;
		genInc = 0;
	}
	else if (r == 106) v = rcode >= 0 && rcode <= 10 ? rcode : 6;
	else if (r == 108) { v = rcode = w; dirty = 1; }
	else if (r == 120) v = licenceComm(w);
	else if (r == 121) { lastDay = w & 0xFFF; rcode = (w >> 12) & 0xFF; dirty = 0; v = oct5(); }
	else if (r == 122) { v = lastDay = w & 0xFFF; dirty = 1; }
	else if (r == 123) { v = rcode; rcode = 0; dirty = 1; }
	else if (r == 125) v = modelStretch();
	pthread_mutex_unlock(&mx);
	return v;
}

JNIEXPORT jint JNICALL FN(GetPitch)(JNIEnv *e, jobject o, jint k)
{
	int v = -1;
	pthread_mutex_lock(&mx);
	switch (k) {
	case 61: case 62: v = calOn; calOn = k == 61; stableCnt++; detKey = -1; break;
	case 63: v = flags; flags = 0; break;
	case 64: v = stableCnt; break;
	case 65: v = calReading; break;
	case 66: v = detKey; break;
	case 67: case 69: v = nistMode; nistMode = k == 69; nist = nistCount = 0; break;
	case 70: v = nist; break;
	case 71: v = autoNote; break;
	case 72: v = partSug; break;
	case 73: v = modelReset(); break;
	default: if (k >= 0 && k <= 10) v = readBack(k);
	}
	pthread_mutex_unlock(&mx);
	return v;
}

/* ---- spectrum graph ---- */

/* setupSpectrumGraph's arguments as SpectrumDisplayV passes them */
JNIEXPORT void JNICALL FN(setupSpectrumGraph)(JNIEnv *e, jobject o, jint width, jint height, jint zoom,
		jfloat centreHz, jfloat lowHz, jfloat highHz, jint lowBin, jint highBin, jint note, jint colour)
{
	pthread_mutex_lock(&mx);
	gw = width; gh = height; gzoom = zoom; gcentre = centreHz;
	glo = lowBin; ghi = highBin; gcolor = colour;
	pthread_mutex_unlock(&mx);
}

JNIEXPORT void JNICALL FN(flashTallyRect)(JNIEnv *e, jobject o, jint rect, jint maxRect)
{
	pthread_mutex_lock(&mx);
	flashRect = rect;
	flashNarrow = maxRect;
	flashCount = rect >= 1 && rect <= 4 ? 6 : 0;
	pthread_mutex_unlock(&mx);
}

/* Pixel x <-> bin, laid out as SpectrumDisplayV draws its grid (zoom 4, 5: three scales) */
typedef struct { int s0, s1; double lo, slo, shi, kl, km, kr; } Map;

static Map mapFor(void)
{
	Map m;
	double rc = gcentre / (rate / N);
	m.lo = glo;
	if (gzoom < 4) {
		m.s0 = 0; m.s1 = gw; m.slo = glo; m.shi = ghi;
		m.kl = m.km = m.kr = gw / (double)(ghi - glo);
	} else {
		int q = gw / 4;
		m.s0 = gw * 3 / 8; m.s1 = m.s0 + q;
		m.slo = rc * 0.9942404; m.shi = rc * 1.005793;
		m.km = q / (m.shi - m.slo);
		m.kl = m.s0 / (m.slo - glo);
		m.kr = (gw - m.s1) / (ghi - m.shi);
	}
	return m;
}

static double binAt(const Map *m, double x)
{
	return x < m->s0 ? m->lo + x / m->kl : x < m->s1 ? m->slo + (x - m->s0) / m->km : m->shi + (x - m->s1) / m->kr;
}

static double xAt(const Map *m, double b)
{
	return b < m->slo ? (b - m->lo) * m->kl : b < m->shi ? m->s0 + (b - m->slo) * m->km : m->s1 + (b - m->shi) * m->kr;
}

static void fill(jint *px, int w, int x0, int x1, int y0, int y1, int c, int h)
{
	for (int y = y0 < 0 ? 0 : y0; y <= y1 && y < h; y++)
		for (int x = x0 < 0 ? 0 : x0; x <= x1 && x < w; x++)
			px[y * w + x] = c;
}

/* Draws the spectrum (0 to -90 dB of full scale) onto the grid already in bmp; returns the
 * frequency of the highest displayed peak above -60 dB, 0 if none */
JNIEXPORT jfloat JNICALL FN(drawSpectrumGraph)(JNIEnv *e, jobject o, jobject bmp)
{
	static float db[N / 2];
	jclass bc = (*e)->GetObjectClass(e, bmp);
	jmethodID gp = (*e)->GetMethodID(e, bc, "getPixels", "([IIIIIII)V");
	jmethodID sp = (*e)->GetMethodID(e, bc, "setPixels", "([IIIIIII)V");
	int w = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, bc, "getWidth", "()I"));
	int h = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, bc, "getHeight", "()I"));
	int tw = 2 * getStateInt(e, "spectrumTraceWidth", 0) + 1, have, fr = 0, narrow = 0, pw, ph, col, best = -1;
	float peakHz = 0;
	double gen, hz;
	Map m;
	pthread_mutex_lock(&mx);
	have = hcount >= N;
	for (int k = 0; k < N / 2; k++) db[k] = 20 * log10f(mag[k] + 1e-9f);
	m = mapFor();
	pw = gw < w ? gw : w;
	ph = gh < h ? gh : h;
	col = gcolor;
	hz = rate / N;
	gen = genInc / 4294967296.0 * genRate / hz;
	if (flashCount > 0) { fr = flashRect; narrow = flashNarrow; flashCount--; }
	for (int k = glo; have && k <= ghi && k < N / 2 - 1; k++)
		if (k > 0 && db[k] > -60 && (best < 0 || db[k] > db[best])) best = k;
	pthread_mutex_unlock(&mx);
	if (w <= 0 || h <= 0 || ph <= 1) return 0;
	jintArray arr = (*e)->NewIntArray(e, w * h);
	(*e)->CallVoidMethod(e, bmp, gp, arr, 0, w, 0, 0, w, h);
	jint *px = (*e)->GetIntArrayElements(e, arr, NULL);
	for (int x = 0, prev = -1; have && x < pw; x++) {
		double b0 = binAt(&m, x), b1 = binAt(&m, x + 1), v = -200;
		if (b1 - b0 < 1) { /* parabola through the three bins nearest b0 */
			int k = (int)floor(b0 + 0.5);
			double d = b0 - k;
			if (k < 1 || k >= N / 2 - 1) continue;
			v = db[k] + 0.5 * d * (db[k + 1] - db[k - 1]) + 0.5 * d * d * (db[k - 1] - 2 * db[k] + db[k + 1]);
		} else
			for (int k = (int)floor(b0); k < (int)ceil(b1); k++)
				if (k >= 0 && k < N / 2 && db[k] > v) v = db[k];
		int y = (int)lround((ph - 1) * (1 + v / 90.0));
		y = ph - 1 - (y < 0 ? 0 : y > ph - 1 ? ph - 1 : y);
		fill(px, w, x - tw / 2, x + tw / 2, (prev < 0 || y < prev ? y : prev) - tw / 2,
				(prev > y ? prev : y) + tw / 2, col, ph);
		prev = y;
	}
	if (best > 0) {
		double a = db[best - 1], b = db[best], c = db[best + 1], den = a - 2 * b + c;
		peakHz = (float)((best + (den < 0 ? 0.5 * (a - c) / den : 0)) * hz);
	}
	if (!have && gen > 0) {
		int x = (int)lround(xAt(&m, gen));
		fill(px, w, x - tw / 2, x + tw / 2, 0, ph - 1, col, ph);
	}
	if (fr) {
		int q = fr == 2 ? 0 : fr == 3 ? 1 : fr == 4 ? 2 : 3, x0, x1, y0 = 0, y1 = h;
		if (narrow) { x0 = q * w / 4; x1 = (q + 1) * w / 4; }
		else {
			x0 = q < 2 ? 0 : w / 2; x1 = x0 ? w : w / 2;
			y0 = q == 1 || q == 2 ? h / 2 : 0; y1 = y0 ? h : h / 2;
		}
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				px[y * w + x] = (jint)(0xFF000000u | ((((uint32_t)px[y * w + x] >> 1) & 0x7F7F7Fu) + 0x7F7F00u));
	}
	(*e)->ReleaseIntArrayElements(e, arr, px, 0);
	(*e)->CallVoidMethod(e, bmp, sp, arr, 0, w, 0, 0, w, h);
	(*e)->DeleteLocalRef(e, arr);
	return peakHz;
}
