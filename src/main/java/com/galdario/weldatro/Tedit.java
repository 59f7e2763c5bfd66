/*
 * Drives two curve views, TCurveV and DCurveV, for the 88 keys and lets touches zoom, pan, pick a
 * key or nudge the tuning engine. applyParameters turns the interval settings chosen in IntSel or
 * Sel3part into offsets, biases and partial weights. It sends them to Main.fftEngine and caches
 * them in static fields. recomputeAdjust then reads the engine's model cents for each key to fill
 * keyCents and the interval check values in adjustedCents. Touch and dialog handlers change
 * adjustMode, TuningState.autoLevel or the 3-part flag, then call refreshAll or refreshViews to
 * recompute and redraw. Keys that had a nonzero note offset at creation keep a fixed target, and
 * their offsets are rewritten on every recompute.
 */
package com.galdario.weldatro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import weldatro.calibration.BaseActivity;

public class Tedit
extends BaseActivity
implements View.OnTouchListener,
		   View.OnClickListener,
		   View.OnLongClickListener
{
	/**
	 * Kept within 0..87 by selectKeyAt.
	 */
	static int selectedKey = 48;	//current key selected for detail display
	final float keyCents[] = new float[88];	//offset plus partial stretch
	final float centsOffset[] = new float[88]; //model cents relative to key 48
	public final float adjustedCents[] = new float[88];	//interval check value by key
	private final float targetCents[] = new float[88];	//target held fixed while adjusting
	private final float modelCents[] = new float[88];	//model cents from the detector
	/**
	 * True for keys whose TuningState.noteOffsets entry was nonzero when the activity was created;
	 * only those keys get their offset rewritten in recomputeAdjust.
	 */
	private final boolean hasTarget[] = new boolean[88];
	public static int baseKey;
	public static boolean splitChanged;
	private float lastY;
	public static boolean showFundamentals = true;
	private int gestureState = 0;	//0 - none; 1 - touch began at left of curve; 4 toggles exponential scaling
	/**
	 * pinchDistance and pinchRange hold the finger distance and the touched view's value range
	 * captured at ACTION_POINTER_DOWN; each two-finger move scales that range by the ratio of the
	 * distances.
	 */
	private float pinchDistance;
	private float pinchRange;
	/**
	 * dCurveView width read at ACTION_DOWN, used to test which third of that view a touch is in.
	 */
	private int touchWidth;
	
	// current adjustment parameters
	private static int partialOffsetA;
	/**
	 * The A values describe the bass interval and the B values the treble one; applyParameters
	 * sets them and recomputeAdjust reads them.
	 */
	private static int partialOffsetB;
	private static float biasA;
	private static float biasB;
	private static float scaleA;
	private static float scaleB;
	private static float cutA;
	private static float cutB;
	
	/**
	 * Order matters: recomputeAdjust runs while hasTarget is still all false, so no offset is
	 * overwritten, and each target is then keyCents plus the stored offset. Example: keyCents 3.0
	 * and offset 2.0 give a target of 5.0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Sel3part.threePartEnabled)
			adjustMode = 1;
		expScaling = false;
		
		setContentView(R.layout.tedit);
		
		intervalLabel = (Button) findViewById(R.id.intsel);
		wrenchButton = (ImageButton) findViewById(R.id.wrench);
		zoomButton = (ImageButton) findViewById(R.id.zoom);
		detailButton = (ImageButton) findViewById(R.id.detailb);
		detailText = (TextView) findViewById(R.id.detailv);
		tCurveView = (TCurveV) findViewById(R.id.tcurve);
		dCurveView = (DCurveV) findViewById(R.id.dcurve);
		
		tCurveView.setOnTouchListener(this);
		tCurveView.setClickable(true);
		
		dCurveView.setOnTouchListener(this);
		dCurveView.setClickable(true);
		
		wrenchButton.setOnClickListener(this);
		wrenchButton.setLongClickable(true);
		wrenchButton.setOnLongClickListener(this);
		zoomButton.setOnClickListener(this);
		zoomButton.setLongClickable(true);
		zoomButton.setOnLongClickListener(this);
		detailButton.setOnClickListener(this);
		intervalLabel.setOnClickListener(this);
		
		recomputeAdjust();
		for (int i = 0; i < 88; ++i)
		{
			targetCents[i] = keyCents[i] + TuningState.noteOffsets[i];
			hasTarget[i] = (TuningState.noteOffsets[i] != 0.0f);
		}
		
		tCurveView.updateRange();
		
		refreshViews();
		updateLabels();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.helponly_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up navigation closes the activity and the help item opens topic 4; both report the event as
	 * handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_help:
			Help.showTopic(this, 4);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	/** Called when a touch event is dispatched to a view. This allows listeners to
	 * get a chance to respond before the target view.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Three or more pointers are ignored. Every path returns false, so the touched view still
		// receives the event for its own handling.
		int touches = event.getPointerCount();
		if (touches > 2)
			return false;	//ignore 3rd+ touches
		float x1, y1, x2, y2;
		x1 = event.getX(0);
		y1 = event.getY(0);
		float law;	// long axis width
		// When the pointer at index 0 is not pointer id 0, the pairs are swapped so (x1,y1) come
		// from index 1. law is the current finger distance used for pinch scaling.
		if (touches == 2)
		{
			//Only record coordinates in standard order
			if (event.getPointerId(0) == 0)
			{
				x2 = event.getX(1);
				y2 = event.getY(1);
			}
			else
			{
				x2 = x1;
				y2 = y1;
				x1 = event.getX(1);
				y1 = event.getY(1);
			}
			law = TuningState.distance(x1, y1, x2, y2);
		}
		else
		{
			x2 = 0;
			y2 = 0;
			law = 0;
		}
		// Act based on the action code
		float ydelta;
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_UP:
			// State 4 means a left, right, left, right swipe across dCurveView happened in one
			// touch; lifting then flips exponential scaling and recomputes the check values.
			if (gestureState == 4)
			{
				expScaling = !expScaling;
				recomputeAdjust();
				dCurveView.invalidate();
			}
			break;
		case MotionEvent.ACTION_DOWN:
			touchWidth = dCurveView.getWidth();
			lastY = y1;
			gestureState = 0;
			// A touch that starts in the left third of dCurveView arms the swipe gesture at state
			// 1.
			if (view == dCurveView && ((int) x1 * 3 < touchWidth))
				gestureState = 1;
			if (view == tCurveView)
			{
				switch (adjustMode)
				{
				case 1:
					// In adjust mode at full automatic level, a touch asks the engine to redo the
					// automatic adjustment and refreshes everything.
					if (TuningState.autoLevel == 2)
					{
						Main.fftEngine.DoAdjust(2, 0, 0, 0, 0);
						refreshAll();
						TuningState.dialogBusy = 3;
					}
					break;
				case 2:
					selectKeyAt(x1);
					break;
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger cancels the swipe gesture and records the starting distance and
			// range; touches on any other view return at once.
			pinchDistance = TuningState.distance(x1, y1, x2, y2);
			gestureState = 0;
			float curveHeight;
			if (view == tCurveView)
				curveHeight = tCurveView.maxDb - tCurveView.minDb;
			else if (view == dCurveView)
				curveHeight = dCurveView.maxValue - dCurveView.minValue;
			else return false;
			pinchRange = curveHeight;
			break;
		case MotionEvent.ACTION_MOVE:
			ydelta = y1 - lastY;
			lastY = y1;
			if (view == tCurveView)
			{
				switch (adjustMode)
				{
				case 0:
					if (touches == 2)
					{
						// sf is start distance over current distance, so spreading the fingers
						// shrinks the range around its midpoint. Example: 200 px growing to 400 px
						// gives sf 0.5, and a 20 dB range becomes 10 dB.
						float sf = pinchDistance / law;
						float vp = (tCurveView.minDb + tCurveView.maxDb) * 0.5f;
						tCurveView.maxDb = vp + pinchRange * 0.5f * sf;
						tCurveView.minDb = vp - pinchRange * 0.5f * sf;
					}
					else
					{
						// Dragging converts pixels to dB and shifts both limits equally, so the
						// range width stays the same.
						ydelta /= tCurveView.pixelsPerDb;
						tCurveView.maxDb = tCurveView.maxDb + ydelta;
						tCurveView.minDb = tCurveView.minDb + ydelta;
					}
					refreshViews();
					break;
				case 1:
					// Manual nudges work only below full automatic level and not in 3-part mode,
					// and the outer zones 0 and 3 react only at autoLevel 0. Each zone has its own
					// scale and sign, and the sign of IncrBK's result sets that zone's arrows.
					if (TuningState.autoLevel < 2)
					{
						if (Sel3part.threePartEnabled)
							break; // not currently allowed
						int zonerow = zoneAt(x1);
						switch (zonerow)
						{
						case 0:
							if (TuningState.autoLevel > 0)
								break;
							setSwitchState(zonerow, Main.fftEngine.IncrBK(zonerow,
											ydelta * 0.0005f));
							break;
						case 1:
							setSwitchState(zonerow, Main.fftEngine.IncrBK(zonerow,
									ydelta * 0.04f));
							break;
						case 2:
							setSwitchState(zonerow, Main.fftEngine.IncrBK(zonerow,
									-ydelta * 0.02f));
							break;
						case 3:
							if (TuningState.autoLevel > 0)
								break;
							setSwitchState(zonerow, Main.fftEngine.IncrBK(zonerow,
									-ydelta * 0.0004f));
							break;
						}
						TuningState.dialogBusy = 3;
						refreshAll();
					}
					break;
				case 2:
					if (touches > 1)
						break;
					selectKeyAt(x1);
					break;
				}
			}
			else if (view == dCurveView)
			{
				if (gestureState > 0)
				{
					// Odd states advance when the finger reaches the right third (x*1.5 > width)
					// and even states when it returns to the left third, so left, right, left,
					// right reaches 4. Any further crossing moves past 4, and lifting then does
					// not toggle.
					if (((gestureState & 1) != 0) ? ((x1 * 1.5f) > touchWidth) : ((x1 * 3) < touchWidth))
					{
						++gestureState;
					}
				}
				if (touches == 2)
				{
					float sf = pinchDistance / law;
					float vp = (dCurveView.minValue + dCurveView.maxValue) * 0.5f;
					dCurveView.maxValue = vp + pinchRange * 0.5f * sf;
					dCurveView.minValue = vp - pinchRange * 0.5f * sf;
				}
				else
				{
					ydelta /= dCurveView.pixelsPerUnit;
					dCurveView.maxValue += ydelta;
					dCurveView.minValue += ydelta;
				}
				dCurveView.invalidate();
			}
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Re-compile some needed information based on the adjustment parameters and
	 * the underlying measurements
	 */
	private void recomputeAdjust()
	{
		// applyParameters runs first so the cached offsets and weights match the current interval
		// settings. Cents are taken relative to key 48, and keyCents adds the stretch of the key's
		// chosen partial, scaled by the engine's IHform for that key.
		applyParameters();
		float toffs = Main.fftEngine.ModelCents(48);
		for (int i = 0; i < 88; ++i)
		{
			modelCents[i] = Main.fftEngine.ModelCents(i);
			centsOffset[i] = modelCents[i] - toffs;
			keyCents[i] = centsOffset[i] +
					centsFromBase(TuningState.partials[i]) * Main.fftEngine.IHform(i);
			// Keeps keyCents plus the offset equal to the fixed target. Example: if keyCents moves
			// from 3.0 to 4.0 with a target of 5.0, the offset becomes 1.0.
			if (hasTarget[i])
				TuningState.noteOffsets[i] = targetCents[i] - keyCents[i];
		}
		float a1 = ratioHigh[TuningState.bassInterval];
		updateBaseKey();
		// Bass keys 0..40 compare key i with key i+partialOffsetA. With the 14-entry table the
		// largest offset is 36, so the highest index read is 76.
		for (int i = 0; i < 41; ++i)
		{
			float v = modelCents[partialOffsetA + i] - modelCents[i] +
				scaleA * Main.fftEngine.IHform(partialOffsetA + i) -
				cutA * Main.fftEngine.IHform(i) + biasA;
			// The exponential factor doubles about every 12 keys, since exp(12*0.057762265) is
			// about 2, and it is also multiplied by the high ratio of the bass interval.
			if (expScaling)
				v *= 0.015889198f * (float)Math.exp(i * 0.057762265f) * a1;
			adjustedCents[i] = v;
		}
		a1 = ratioLowSub[TuningState.trebleInterval];
		// Treble keys 41..87 compare key i with the key partialOffsetB below it, and a negative
		// partner index leaves the value at 0. Here the exponential factor uses the treble
		// interval's low ratio.
		for (int i = 41; i < 88; ++i)
		{
			int k = i - partialOffsetB;
			float v = 0;
			if (k >= 0)
			{
				v = (modelCents[i] - modelCents[k] + scaleB * Main.fftEngine.IHform(i) -
					cutB * Main.fftEngine.IHform(k) + biasB);
				if (expScaling)
					v *= 0.015889198f * (float)Math.exp(i * 0.057762265f) * a1;
			}
			adjustedCents[i] = v;
		}
	}

	/**
	 * Recompute the curves and redraw both views
	 */
	private void refreshAll()
	{
		// dCurveView is invalidated here because refreshViews redraws only tCurveView.
		recomputeAdjust();
		refreshViews();
		dCurveView.invalidate();
	}

	/**
	 * Helper function for setting the state of full-auto arrows
	 * 
	 * @param zonerow
	 *            - type of arrow to set (0-3)
	 * @param v
	 *            - result of the adjustment; (-v,0,v) => (left, none, right)
	 */
	private void setSwitchState(int zonerow, int v)
	{
		// A negative result lights the arrow at zonerow, a positive one the arrow at zonerow + 4,
		// and zero clears both, so at most one arrow of the pair is on.
		if (v < 0)
		{
			tCurveView.arrowStates[zonerow] = true;
			tCurveView.arrowStates[zonerow + 4] = false;
		}
		else if (v > 0)
		{
			tCurveView.arrowStates[zonerow] = false;
			tCurveView.arrowStates[zonerow + 4] = true;
		}
		else
		{
			tCurveView.arrowStates[zonerow] = false;
			tCurveView.arrowStates[zonerow + 4] = false;
		}
	}

	/**
	 * Redraw the curve and show or hide the detail text
	 */
	private void refreshViews()
	{
		//3-part tuning forces full automatic adjustment
		if (Sel3part.threePartEnabled)
			TuningState.autoLevel = 2;
		// Because 3-part mode forces autoLevel 2 here, onTouch refuses manual nudges while it is
		// on.
		tCurveView.invalidate();
		// The detail text is shown and refreshed only in key-detail mode 2; other modes hide it.
		int vtxt = View.INVISIBLE;
		if (adjustMode == 2)
		{
			vtxt = View.VISIBLE;
			updateDetailText();
		}
		detailText.setVisibility(vtxt);
	}

	/**
	 * Update the application's internal tuning values to reflect current user
	 * configuration.
	 */
	public static void applyParameters()
	{
		// The tables are indexed by TuningState.bassInterval (14 entries) and trebleInterval (9
		// entries), and fifth-based intervals get a bias of -1.955. In 3-part mode the values come
		// from Sel3part's ratios instead, with the span taken from SPANS and the bias applied when
		// the span is odd.
		partialOffsetA = offsetHigh[TuningState.bassInterval];
		biasA = fifthsFlagHigh[TuningState.bassInterval] != 0 ? -1.955f : 0;
		scaleA = centsFromBase(ratioLow[TuningState.bassInterval]);
		cutA = centsFromBase(ratioHigh[TuningState.bassInterval]);
		partialOffsetB = offsetLow[TuningState.trebleInterval];
		biasB = fifthsFlagLow[TuningState.trebleInterval] != 0 ? -1.955f : 0;
		scaleB = centsFromBase(ratioLowSub[TuningState.trebleInterval]);
		cutB = centsFromBase(ratioHighSub[TuningState.trebleInterval]);
		if (Sel3part.threePartEnabled)
		{
			int rindex = Sel3part.findPresetIndex(Sel3part.bassNrtr, Sel3part.bassDnmr);
			int sindex = Sel3part.findPresetIndex(Sel3part.trebleNrtr, Sel3part.trebleDnmr);
			partialOffsetA = Sel3part.SPANS[rindex];
			biasA = ((partialOffsetA & 1) != 0) ? -1.955f : 0;
			scaleA = centsFromBase(Sel3part.bassDnmr);
			cutA = centsFromBase(Sel3part.bassNrtr);
			partialOffsetB = Sel3part.SPANS[sindex];
			biasB = ((partialOffsetB & 1) != 0) ? -1.955f : 0;
			scaleB = centsFromBase(Sel3part.trebleDnmr);
			cutB = centsFromBase(Sel3part.trebleNrtr);
		}
		// The ratios sent to the engine come from the interval tables in both modes. Set3partParms
		// is called on every pass with the enabled flag and the preset indexes of all three parts.
		Main.fftEngine.SetAdjustmentParms(TuningState.autoLevel, 0, partialOffsetA,
				biasA, ratioLow[TuningState.bassInterval], ratioHigh[TuningState.bassInterval]);
		Main.fftEngine.SetAdjustmentParms(TuningState.autoLevel, 1, partialOffsetB,
				biasB, ratioLowSub[TuningState.trebleInterval], ratioHighSub[TuningState.trebleInterval]);
		
		int rindex = Sel3part.findPresetIndex(Sel3part.bassNrtr, Sel3part.bassDnmr);
		int mindex = Sel3part.findPresetIndex(Sel3part.middleNrtr, Sel3part.middleDnmr);
		int uindex = Sel3part.findPresetIndex(Sel3part.trebleNrtr, Sel3part.trebleDnmr);
		Main.fftEngine.Set3partParms(Sel3part.threePartEnabled ? 1 : 0, rindex,mindex,uindex, 
				Sel3part.middleLocation);
	}

	/**
	 * Update the displayed labels for one- and 3-part options
	 */
	private void updateLabels()
	{
		// The label shows the treble ratio on the first line and the bass ratio on the second,
		// taken from Sel3part in 3-part mode.
		int highRatio = ratioHigh[TuningState.bassInterval];
		int lowRatio = ratioLow[TuningState.bassInterval];
		int highRatioSub = ratioHighSub[TuningState.trebleInterval];
		int lowRatioSub = ratioLowSub[TuningState.trebleInterval];
		if (Sel3part.threePartEnabled)
		{
			lowRatio = Sel3part.bassDnmr;
			highRatio = Sel3part.bassNrtr;
			lowRatioSub = Sel3part.trebleDnmr;
			highRatioSub = Sel3part.trebleNrtr;
		}
		intervalLabel.setText(String.format("%1d:%1d\n%1d:%1d", highRatioSub,
												lowRatioSub, highRatio, lowRatio));
		Drawable background = getResources().getDrawable(Sel3part.threePartEnabled ?
				R.drawable.blue57 : R.drawable.white57);
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < 16)
			intervalLabel.setBackgroundDrawable(background);
		else
			intervalLabel.setBackground(background);
		applyParameters();
	}

	/**
	 * Handle returns from subordinate activities (Specifically, IntSel and
	 * Sel3part)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// IntSel and Sel3part both return here. Request and result codes are not checked, so the
		// settings are reapplied and everything is redrawn.
		if (Sel3part.threePartEnabled)
			adjustMode = 1;
		applyParameters();
		updateLabels();
		refreshAll();
	}

	/**
	 * Handle single click events
	 */
	@Override
	public void onClick(View view) {
		// The first tap on the wrench only enters adjust mode; the dialog opens when adjust mode
		// was already active or 3-part tuning is on. The interval label opens IntSel and returns
		// without a redraw.
		if (view == wrenchButton) {
			int lastAdjustMode = adjustMode;
			adjustMode = 1;
			if (Sel3part.threePartEnabled || (lastAdjustMode == 1))
				showAdjustDialog();
		}
		else if (view == zoomButton) {
			adjustMode = 0;
		}
		else if (view == detailButton) {
			adjustMode = 2;
		}
		else if (view == intervalLabel) {
			startActivityForResult(new Intent(this, IntSel.class), 0);
			return;
		}
		else return;
		refreshViews();
	}

	/**
	 * Handle long-click events
	 */
	@Override
	public boolean onLongClick(View view)
	{
		// Long presses open the mode dialogs directly and consume the event.
		if (view == wrenchButton)
		{
			showAdjustDialog();
			return true;
		}
		else if (view == zoomButton)
		{
			showDisplayDialog();
			return true;
		}
		return false;
	}

	/**
	 * Touch mode of the curve: 0 - zoom, 1 - adjust, 2 - key detail
	 */
	public static int adjustMode = 2;

	/**
	 * Brief descriptions of each type of adjustment operation
	 */
	private static final CharSequence[] adjustModeLabels =
		{"Full Manual", "Semi-automatic", "Full Automatic", "Enable 3-part Tuning"};

	/**
	 * Brief descriptions of conditional operations on 3-part temperament
	 */
	private static final CharSequence[] threePartModeLabels =
	{"Disable 3-part Tuning", "---", "Modifiy 3-part Tuning"};

	/**
	 * Brief descriptions of display operations
	 */
	private static final CharSequence[] displayModeLabels =
		{"Normal Partials", "All Fundamentals"};

	/**
	 * Offset in keys between the two notes of each interval
	 */
	private static final int offsetHigh[] = new int[]
		{12, 12, 12, 12, 12, 24, 24, 24, 36, 7, 7, 19, 19, 31};
	/**
	 * fifthsFlagHigh lines up with offsetHigh, ratioLabels, ratioHigh and ratioLow, all indexed by
	 * TuningState.bassInterval. A 1 marks fifth-based intervals, which get the -1.955 bias.
	 */
	private static final int fifthsFlagHigh[] = new int[]
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1 };
	public static final String ratioLabels[] =
		{"4:2 octaves", "6:3 octaves", "8:4 octaves", "10:5 octaves",
			"12:6 octaves", "4:1 double oct", "8:2 double oct",
			"12:3 double oct", "8:1 triple oct", "3:2 fifths", "6:4 fifths",
			"3:1 12ths", "6:2 12ths", "6:1 oct+12ths" };
	public static final int ratioHigh[] =
		{ 4, 6, 8, 10, 12, 4, 8, 12, 8, 3, 6, 3, 6, 6 };
	public static final int ratioLow[] =
		{ 2, 3, 4, 5, 6, 1, 2, 3, 1, 2, 4, 1, 2, 1 };
	/**
	 * ratioHighSub, ratioLowSub, offsetLow and fifthsFlagLow have the same nine entries as these
	 * labels and are indexed by TuningState.trebleInterval.
	 */
	public static final String threePartLabels[] =
		{"2:1 octaves", "4:2 octaves", "4:1 double oct",
			"8:2 double oct", "8:1 triple oct", "3:2 fifths", "6:4 fifths", "3:1 12ths",
			"6:1 oct+12ths" };
	public static final int ratioHighSub[] =
		{ 2, 4, 4, 8, 8, 3, 6, 3, 6 };
	public static final int ratioLowSub[] =
		{ 1, 2, 1, 2, 1, 2, 4, 1, 1 };

	/**
	 * Offset in keys between the two notes of each interval
	 */
	private static final int offsetLow[] = new int[]
		{ 12, 12, 24, 24, 36, 7, 7, 19, 31 };
	private static final int fifthsFlagLow[] = new int[]
		{ 0, 0, 0, 0, 0, 1, 1, 1, 1 };

	/**
	 * Modification of scaled tuning, exponentially increasing with key number
	 */
	public static boolean expScaling = false;

	/**
	 * Table value of a partial relative to the first partial
	 * 
	 * @param toffset
	 *            - partial number (1-based)
	 * @return - difference of the table values
	 */
	private static float centsFromBase(int toffset)
	{
		// Subtracting the first entry makes partial 1 yield 0. Example: partial 4 gives 13.18 -
		// 1.0 = 12.18. Only partials 1..16 fall inside centsTable.
		return centsAt(toffset) - centsAt(1);
	}

	/**
	 * Table value of a partial
	 * 
	 * @param toffset
	 *            - partial number (1-based)
	 * @return - table value for that partial
	 */
	private static float centsAt(int toffset)
	{
		return centsTable[toffset - 1];
	}

	/*
	 * Per-partial factor, indexed by partial number minus one; scaled by the
	 * key's inharmonicity.
	 */
	private final static float centsTable[] =
		{ 1.0f, 4.0f, 8.45f, 13.18f, 19.72f, 27.27f, 35.53f, 46.25f, 57.12f,
			69.43f, 83.22f, 96.6f, 109.8f, 125.4f, 139.5f, 156.1f };

	/**
	 * Views
	 */
	private TCurveV tCurveView;
	private DCurveV dCurveView;
	private ImageButton wrenchButton;
	private ImageButton zoomButton;
	private ImageButton detailButton;
	private TextView intervalLabel;
	private TextView detailText;
	
	/******************************************************************************/
	private void selectKeyAt(float tx)
	{
		// Divides x by the key width, truncates and clamps to 0..87. Example: keyWidth 10 and x
		// 235 give key 23.
		selectedKey = (int) (tx / tCurveView.keyWidth);
		if (selectedKey < 0)
			selectedKey = 0;
		if (selectedKey > 87)
			selectedKey = 87;
		refreshViews();
	}

	/******************************************************************************/
	private int zoneAt(float tx)
	{
		// Splits the keyboard at the midpoints of three edge pairs into zones 0..3 from left to
		// right, assuming X1..X6 increase. A touch left of the first midpoint is zone 0.
		int zrow = 0;
		if (tx >= (tCurveView.keyboardX1 + tCurveView.keyboardX2) * 0.5f)
			if (tx >= (tCurveView.keyboardX3 + tCurveView.keyboardX4) * 0.5f)
				if (tx >= (tCurveView.keyboardX5 + tCurveView.keyboardX6) * 0.5f)
					zrow = 3;
				else zrow = 2;
			else zrow = 1;
		return zrow;
	}

	/***********************************************************************************/
	private void showAdjustDialog()
	{
		DialogFragment modeChangeDialog = AdjustModeDialog.newInstance();
		modeChangeDialog.show(getFragmentManager(), "dialog");
	}

	/***********************************************************************************/
	public static class AdjustModeDialog extends DialogFragment
	{
		public static AdjustModeDialog newInstance()
		{
			return new AdjustModeDialog();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder aboutBox = new AlertDialog.Builder(getActivity());
			aboutBox.setTitle("Select Adjustment Mode");
			// The option list depends on whether 3-part tuning is on, so the same item index means
			// a different action in each case.
			CharSequence[] optionSet = Sel3part.threePartEnabled ? threePartModeLabels : adjustModeLabels;
			aboutBox.setItems(optionSet, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Sel3part.threePartEnabled) {
							switch (which) {
							// Disabling 3-part tuning reapplies the single-interval settings,
							// reruns the automatic adjustment, then falls through to the shared
							// tail that enters adjust mode. Item 1 only reaches that tail.
							case 0:
								Sel3part.threePartEnabled = false;
								Tedit.applyParameters();
								Main.fftEngine.DoAdjust(2, 0, 0, 0, 0);
								TuningState.dialogBusy = 3;
								((Tedit)getActivity()).refreshAll();
								break;
							case 2:
								((Tedit)getActivity()).launchSel3part();
								return;
							}
						}
						else {
							switch (which) {
							case 0:
								TuningState.autoLevel = 0;
								break;
							case 1:
								TuningState.autoLevel = 1;
								break;
							case 2:
								TuningState.autoLevel = 2;
								break;
							// The flag is set before Sel3part opens and the listener returns
							// early; labels and parameters are updated in onActivityResult when
							// Sel3part returns.
							case 3:
								Sel3part.threePartEnabled = true;
								TuningState.dialogBusy = 3;
								((Tedit)getActivity()).launchSel3part();
								return;
							}
						}
						// Every path that does not return early enters adjust mode and refreshes
						// the labels, the engine parameters (through updateLabels) and the curve.
						Tedit.adjustMode = 1;
						((Tedit)getActivity()).updateLabels();
						((Tedit)getActivity()).refreshViews();
						return;
					}
				}
			);
			return aboutBox.create();
		}
	}

	/*****************************************************************************************/
	private void showDisplayDialog()
	{
		DialogFragment modeChangeDialog = DisplayModeDialog.newInstance();
		modeChangeDialog.show(getFragmentManager(), "dialog");
	}

	/*****************************************************************************************/
	public static class DisplayModeDialog extends DialogFragment
	{
		public static DisplayModeDialog newInstance()
		{
			return new DisplayModeDialog();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder aboutBox = new AlertDialog.Builder(getActivity());
			aboutBox.setTitle("Select Display Mode:");
			aboutBox.setItems(displayModeLabels, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The choice sets the static showFundamentals flag, then the curve is
							// redrawn.
							switch (which) {
							case 0:
								showFundamentals = false;
								break;
							case 1:
								showFundamentals = true;
								break;
							}
							((Tedit)getActivity()).refreshViews();
							return;
						}
					}
					);
			return aboutBox.create();
		}
	}

	/*******************************************************************************************/
	public static void updateBaseKey()
	{
		// Called from recomputeAdjust on each recompute, so baseKey follows the engine's current
		// state; the float value is truncated to an int.
		baseKey = (int) Main.fftEngine.IHform(1012);
	}

	/*******************************************************************************************/
	private void updateDetailText()
	{
		// Formats the note name, cents and partial number of the selected key with the Tedit_1
		// string resource.
		if (adjustMode == 2)
		{
			String message = String.format(getString(R.string.Tedit_1),
					TuningState.noteName(selectedKey), keyCents[selectedKey],
					TuningState.partials[selectedKey]);
			detailText.setText(message);
		}
	}

	/********************************************************************************************/
	private void launchSel3part()
	{
		// Request code 0 is shared with IntSel, and onActivityResult treats both the same way.
		startActivityForResult(new Intent(this, Sel3part.class), 0);
	}

}
