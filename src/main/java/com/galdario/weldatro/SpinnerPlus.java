/*
 * Spinner that stores the position passed to setSelectionPlus in the selection field before
 * applying it, so that position can be read back later.
 */
package com.galdario.weldatro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SpinnerPlus extends Spinner {

    int selection;

    public SpinnerPlus(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public void setSelectionPlus(int position) {

        selection = position;
        super.setSelection(position);

    }

}
