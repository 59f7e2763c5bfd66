package com.galdario.weldatro;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import weldatro.calibration.BaseActivity;

/**
 * Display the Text in a file
 */
public class DispTxt extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); //Perform Android setup
		setContentView(R.layout.disp_txtfile);

		TextView tv= (TextView) findViewById(R.id.txtView);//Display area
		//Get the file name to make a title
		Intent intent = getIntent();
		// "??" stays as the title name if no name extra was passed. A missing text extra leaves
		// fileText null.
		String name = "??";
		String fileText = null;
		if (intent.hasExtra("passedString")) {
			Bundle b = intent.getExtras();
			fileText = b.getString("passedString");
		}
		if (intent.hasExtra("passedName")) {
			Bundle b = intent.getExtras();
			name = b.getString("passedName");
		}
		tv.setText(fileText);
		// The title shows the passed name with its file extension stripped.
		setTitle("Exam report for " + FileExplorer.stripExtension(name));

	}//OnCreate
}//Class
