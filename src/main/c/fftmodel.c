/*
 * fftmodel.c - libfftlib, native engine of the WeldaTro piano tuner: the tuning-model half
 * (inharmonicity constants, the stretch model, interval adjustment). fftlib.c holds the listening
 * half. Keys are 0..87 (0 = A0, 48 = A4). Called from the UI thread only.
 *
 * Units:
 * - IH constant C of a key (AddIHConstant, GetIHConstantValue, IHform(0..87), AnalyzeForIH):
 *   cents by which the key's first partial lies above the ideal harmonic base f0 of the
 *   inharmonic series f_n = n f0 sqrt(1 + B n^2), i.e. C = 600 log2(1 + B) ~ 865.6 B.
 *   Partial n then lies about C (n^2 - 1) cents above n times the fundamental; this is the
 *   scale Tedit multiplies by its partial table (partial 2: 3 C). Real pianos: ~0.05..30.
 * - ModelCents(k): target of key k's fundamental, cents from equal temperament, A4 = 0.
 * - TStretchForPartial(p, k): ModelCents(k) + c(p) IHform(k), the cents of partial p of key k
 *   above p times key k's equal-tempered frequency; c(p) is Tedit's partial table.
 * - Template (DoAdjust(0, fa, ra, fb, rb), IHform(1008..1011)): default IH curve used where no
 *   constants are measured. At frequency fa (fb, Hz) the 8th partial lies at ratio ra (rb) to
 *   8 times the fundamental, so C = 1200 log2(r) / 63 there; log C is linear in log f between and
 *   beyond the two anchors. All zero = no template.
 * - IHform(1012): split key: the upper of two adjacent measured keys (the largest jump when
 *   several); 0 = none. Measured constants are not interpolated across the split.
 *
 * The model: IH[k] is the template corrected by the measured constants (log ratio interpolated
 * between measured keys, held beyond them). Each section's curve is the least-squares solution
 * of its interval equation from every key - the chosen interval (lower key partial zn against
 * upper key partial ze, spanning kh keys, plus the bias kc) shall be off by the deviation d(i)
 * cents - with a small curvature penalty and A4 at 0. ModelCents follows the bass curve below
 * the break at 40.5 and the treble curve above it (as Tedit's interval check); over the 12 keys
 * around the break each key's step is taken from both in a share that changes evenly, so the
 * curve bends smoothly. d(i) = 0 in full-automatic mode; else bass d(i) = z1 + z0 max(0, 20 - i), treble
 * d(i) = z2 + z3 max(0, i - 68) (i the upper key), with the zones set by IncrBK (in
 * semi-automatic mode z0, z3 are fitted so the outermost interval is pure). 3-part tuning uses
 * Sel3part's presets, all pure: the middle curve over its one interval from the middle location
 * (as TCurveV and Sel3part name it, e.g. A3-A4), the bass below, the treble above, each passed
 * to in the same way over the 12 keys next to that interval.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define NK 88
#define FN(name) Java_com_galdario_weldatro_FFTLib_##name

float listenOverpull(void);

static double ihSum[NK];
static int ihCount[NK];
static float tpl[4];
static int level[2] = {2, 2}, span[2] = {12, 12}, upperP[2] = {2, 1}, lowerP[2] = {4, 2};
static float bias[2];
static int tp3on, tp3[3], tp3loc = 36;
static float zone[4];
static float IH[NK], MC[NK];
static int splitKey, active;

static const float centsTable[16] = { 1.0f, 4.0f, 8.45f, 13.18f, 19.72f, 27.27f, 35.53f, 46.25f,
	57.12f, 69.43f, 83.22f, 96.6f, 109.8f, 125.4f, 139.5f, 156.1f };
static const int NUM[16] = { 2, 4, 6, 8, 10, 12, 4, 8, 12, 3, 6, 3, 6, 8, 9, 6 };
static const int DEN[16] = { 1, 2, 3, 4, 5, 6, 1, 2, 3, 1, 2, 2, 4, 1, 3, 1 };
static const int SPAN[16] = { 12, 12, 12, 12, 12, 12, 24, 24, 24, 19, 19, 7, 7, 36, 19, 31 };

static float cp(int p) { return centsTable[(p < 1 ? 1 : p > 16 ? 16 : p) - 1] - 1.0f; }
static double keyHz(int k) { return 440.0 * pow(2.0, (k - 48) / 12.0); }
static double clampC(double c) { return c < 0.001 ? 0.001 : c; }
static double measured(int k) { return ihSum[k] / ihCount[k]; }
float modelIH(int k) { return k >= 0 && k < NK ? IH[k] : 0; }

static int templateValid(void)
{
	return tpl[0] > 0 && tpl[2] > 0 && tpl[0] != tpl[2] && tpl[1] > 1 && tpl[3] > 1;
}

static double templateIH(int k)
{
	double la = log(1200.0 * log2(tpl[1]) / 63.0), lb = log(1200.0 * log2(tpl[3]) / 63.0);
	double t = (log(keyHz(k)) - log(tpl[0])) / (log(tpl[2]) - log(tpl[0]));
	return exp(la + t * (lb - la));
}

static void buildIH(void)
{
	int haveT = templateValid(), any = 0;
	double best = -1;
	splitKey = 0;
	for (int k = 0; k < NK; k++) {
		any |= ihCount[k] > 0;
		if (k > 0 && ihCount[k] && ihCount[k - 1]) {
			double j = fabs(log(clampC(measured(k)) / clampC(measured(k - 1))));
			if (j > best) { best = j; splitKey = k; }
		}
	}
	active = any || haveT;
	for (int k = 0; k < NK; k++) {
		double base = haveT ? templateIH(k) : 1.0;
		int sec = splitKey && k >= splitKey, lo = -1, hi = -1, inSec = 0;
		IH[k] = haveT ? (float)base : 0;
		if (!any)
			continue;
		for (int j = 0; j < NK; j++)
			inSec |= ihCount[j] && (splitKey && j >= splitKey) == sec;
		for (int j = 0; j < NK; j++) {
			if (!ihCount[j] || (inSec && (splitKey && j >= splitKey) != sec))
				continue;
			if (j <= k) lo = j;
			if (j >= k && hi < 0) hi = j;
		}
		double cl = lo >= 0 ? log(clampC(measured(lo)) / (haveT ? templateIH(lo) : 1.0)) : 0;
		double ch = hi >= 0 ? log(clampC(measured(hi)) / (haveT ? templateIH(hi) : 1.0)) : 0;
		double corr = lo < 0 ? ch : hi < 0 || hi == lo ? cl : cl + (ch - cl) * (k - lo) / (hi - lo);
		IH[k] = (float)(base * exp(corr));
	}
}

/* Effective zone parameter after the automatic part of the level */
static float zoneEff(int z)
{
	int lv = level[z >= 2];
	if (lv >= 2 || tp3on) return 0;
	if (lv == 1 && z == 0) return -zone[1] / 20.0f;
	if (lv == 1 && z == 3) return -zone[2] / 19.0f;
	return zone[z];
}

static double A[NK][NK], R[NK];

/* Adds the equation MC[hi] - MC[lo] + ch IH[hi] - cl IH[lo] + b = d */
static void addEq(int lo, int hi, float cl, float ch, float b, float d)
{
	double r = d - (ch * IH[hi] - cl * IH[lo] + b);
	A[hi][hi] += 1; A[lo][lo] += 1; A[hi][lo] -= 1; A[lo][hi] -= 1;
	R[hi] += r; R[lo] -= r;
}

/* Deviation wanted of section sec's interval from lower key i (2: a 3-part preset, pure) */
static float deviation(int sec, int i, int sp)
{
	if (sec == 0) return zoneEff(1) + zoneEff(0) * (i < 20 ? 20 - i : 0);
	if (sec == 1) return zoneEff(2) + zoneEff(3) * (i + sp > 68 ? i + sp - 68 : 0);
	return 0;
}

/* The curve of one section: its interval (span sp, partials cl below and ch above, bias b) as
 * wanted from every key, with a small curvature penalty and A4 at 0, into x */
static void solveSection(int sec, int sp, float cl, float ch, float b, double *x)
{
	const double ws = 0.2;
	memset(A, 0, sizeof A);
	memset(R, 0, sizeof R);
	for (int i = 0; i + sp < NK; i++)
		addEq(i, i + sp, cl, ch, b, deviation(sec, i, sp));
	for (int k = 1; k < NK - 1; k++) {
		int ix[3] = { k - 1, k, k + 1 };
		double c[3] = { ws, -2 * ws, ws };
		for (int a = 0; a < 3; a++)
			for (int b = 0; b < 3; b++)
				A[ix[a]][ix[b]] += c[a] * c[b];
	}
	A[48][48] += 1;
	/* Cholesky: A = L L^T, L stored in the lower triangle */
	for (int j = 0; j < NK; j++) {
		double s = A[j][j];
		for (int k = 0; k < j; k++) s -= A[j][k] * A[j][k];
		A[j][j] = sqrt(s);
		for (int i = j + 1; i < NK; i++) {
			double t = A[i][j];
			for (int k = 0; k < j; k++) t -= A[i][k] * A[j][k];
			A[i][j] = t / A[j][j];
		}
	}
	for (int i = 0; i < NK; i++) {
		double t = R[i];
		for (int k = 0; k < i; k++) t -= A[i][k] * R[k];
		R[i] = t / A[i][i];
	}
	for (int i = NK - 1; i >= 0; i--) {
		double t = R[i];
		for (int k = i + 1; k < NK; k++) t -= A[k][i] * R[k];
		R[i] = t / A[i][i];
	}
	for (int k = 0; k < NK; k++)
		x[k] = R[k] - R[48];
}

static void presetSection(int idx, double *x)
{
	solveSection(2, SPAN[idx], cp(NUM[idx]), cp(DEN[idx]),
			(float)(100.0 * SPAN[idx] - 1200.0 * log2((double)NUM[idx] / DEN[idx])), x);
}

/* Passes from curve lo to curve hi over the 12 keys centred on key b: each key's step up from
 * the one below is taken from both curves in the share that changes evenly across them */
static void join(double *lo, const double *hi, double b)
{
	double prev = lo[0];
	for (int k = 1; k < NK; k++) {
		double u = (k - 0.5 - b) / 12 + 0.5, step = lo[k] - prev;
		u = u < 0 ? 0 : u > 1 ? 1 : u;
		prev = lo[k];
		lo[k] = lo[k - 1] + step + u * (hi[k] - hi[k - 1] - step);
	}
}

static void solveModel(void)
{
	static double xb[NK], xm[NK], xt[NK];
	memset(MC, 0, sizeof MC);
	if (!active) return;
	if (tp3on) {
		presetSection(tp3[0], xb);
		presetSection(tp3[1], xm);
		presetSection(tp3[2], xt);
		join(xm, xt, tp3loc + SPAN[tp3[1]] + 5.5);
		join(xb, xm, tp3loc - 6.5);
	} else {
		solveSection(0, span[0], cp(lowerP[0]), cp(upperP[0]), bias[0], xb);
		solveSection(1, span[1], cp(lowerP[1]), cp(upperP[1]), bias[1], xt);
		join(xb, xt, 40.5);
	}
	for (int k = 0; k < NK; k++)
		MC[k] = (float)(xb[k] - xb[48]);
}

static void recompute(void) { buildIH(); solveModel(); }

/* GetPitch(73), a new tuning: manual zones and template back to none; returns how many were set */
int modelReset(void)
{
	int n = templateValid();
	for (int z = 0; z < 4; z++) { n += zone[z] != 0; zone[z] = 0; }
	memset(tpl, 0, sizeof tpl);
	recompute();
	return n;
}

/* CPcomm(125, 0): 1 while the model stretches the scale away from equal temperament */
int modelStretch(void)
{
	for (int k = 0; k < NK; k++)
		if (fabsf(MC[k]) > 0.01f) return 1;
	return 0;
}

JNIEXPORT void JNICALL FN(AddIHConstant)(JNIEnv *e, jobject o, jint pn, jfloat c)
{
	if (pn < 0 || pn >= NK) return;
	ihSum[pn] += c;
	ihCount[pn]++;
	recompute();
}

JNIEXPORT void JNICALL FN(ClearIHConstant)(JNIEnv *e, jobject o, jint pn)
{
	for (int k = 0; k < NK; k++)
		if (pn < 0 || k == pn) { ihSum[k] = 0; ihCount[k] = 0; }
	recompute();
}

JNIEXPORT jint JNICALL FN(GetIHConstantExists)(JNIEnv *e, jobject o, jint pn)
{
	return pn >= 0 && pn < NK ? ihCount[pn] : 0;
}

JNIEXPORT jfloat JNICALL FN(GetIHConstantValue)(JNIEnv *e, jobject o, jint pn)
{
	return pn >= 0 && pn < NK && ihCount[pn] ? (float)measured(pn) : -99999.0f;
}

JNIEXPORT jfloat JNICALL FN(IHform)(JNIEnv *e, jobject o, jint kk)
{
	if (kk >= 0 && kk < NK) return IH[kk];
	if (kk >= 1008 && kk <= 1011) return tpl[kk - 1008];
	if (kk == 1012) return (float)splitKey;
	if (kk == 1014) return listenOverpull();
	return -99999.0f;
}

JNIEXPORT jfloat JNICALL FN(ModelCents)(JNIEnv *e, jobject o, jint p)
{
	return p >= 0 && p < NK ? MC[p] : 0;
}

JNIEXPORT jfloat JNICALL FN(TStretchForPartial)(JNIEnv *e, jobject o, jint p, jint n)
{
	return n >= 0 && n < NK ? MC[n] + cp(p) * IH[n] : 0;
}

JNIEXPORT void JNICALL FN(SetAdjustmentParms)(JNIEnv *e, jobject o, jint ne, jint sr, jint kh,
		jfloat kc, jint ze, jint zn)
{
	if (sr < 0 || sr > 1) return;
	if (level[sr] == ne && span[sr] == kh && bias[sr] == kc && upperP[sr] == ze && lowerP[sr] == zn)
		return;
	level[sr] = ne; span[sr] = kh; bias[sr] = kc; upperP[sr] = ze; lowerP[sr] = zn;
	solveModel();
}

JNIEXPORT void JNICALL FN(Set3partParms)(JNIEnv *e, jobject o, jint harm, jint n, jint seg,
		jint bump, jint dnbump)
{
	int on = harm != 0, b = n & 15, m = seg & 15, t = bump & 15;
	if (on == tp3on && b == tp3[0] && m == tp3[1] && t == tp3[2] && dnbump == tp3loc)
		return;
	tp3on = on; tp3[0] = b; tp3[1] = m; tp3[2] = t; tp3loc = dnbump;
	solveModel();
}

/* nAdj 0: set the template (kr, ki, qe, kcn); 2: rerun the automatic fit with the current data */
JNIEXPORT void JNICALL FN(DoAdjust)(JNIEnv *e, jobject o, jint nAdj, jfloat kr, jfloat ki,
		jfloat qe, jfloat kcn)
{
	if (nAdj == 0) { tpl[0] = kr; tpl[1] = ki; tpl[2] = qe; tpl[3] = kcn; }
	if (nAdj == 0 || nAdj == 2) recompute();
}

/* Moves zone i's parameter by limit; returns the side of pure it is now on (-1 narrow, 1 wide) */
JNIEXPORT jint JNICALL FN(IncrBK)(JNIEnv *e, jobject o, jint i, jfloat limit)
{
	if (i < 0 || i > 3) return 0;
	zone[i] += limit;
	solveModel();
	return zone[i] > 0 ? 1 : zone[i] < 0 ? -1 : 0;
}
