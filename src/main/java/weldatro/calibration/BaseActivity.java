package weldatro.calibration;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;

import com.galdario.weldatro.R;

/**
 * Base of the secondary screens: shows the action bar's Up button (each screen finishes on
 * android.R.id.home) and gives the context and anchor for the help popup menus.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar ab = getActionBar();
		if (ab != null) ab.setDisplayHomeAsUpEnabled(true);
	}

	// Up returns from screens that leave android.R.id.home to the base
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != android.R.id.home)
			return super.onOptionsItemSelected(item);
		finish();
		return true;
	}

	protected Context getMenuContext() {
		return new ContextThemeWrapper(this, R.style.myStyle);
	}

	// The platform's action bar container, looked up by its resource name
	protected View getMenuAnchor() {
		int containerId = getResources().getIdentifier("action_bar_container", "id", "android");
		return getWindow().getDecorView().findViewById(containerId);
	}
}
