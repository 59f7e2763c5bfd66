package com.galdario.weldatro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.CRC32;

import weldatro.calibration.BaseActivity;

/************************************************************************
 * Shows the device ID and helps the user send it by email for
 * licensing.
 ***********************************************************************/

public class AndroidID extends BaseActivity
    {
	public static boolean resetRequested;  // when set, the saved key is
	                                       // discarded on the next load
	private static long hashState;
    private String displayId;
    private boolean newlyGenerated;        // true when we generated a new dev id
    private final int chunkCount = 3;
    private final int chunkSize = 4;
    private static String savedKey;
	
	
	/*********************************************************************
	 * Called internally to generate a string representing a unique-ish
	 * output for the device.
	 ********************************************************************/
	
    private String buildDeviceId()
        {
        // The result is 16 hex digits of ID followed by 4 hex digits of checksum, 20 characters in
        // all. That is the length loadSavedKey requires and the five groups of four that onCreate
        // displays. Null is returned only if the checksum step throws.
        String deviceId, checksumTxt;
        int checksum;
        
        BitWindow keys;
        
        // The saved ID stays the same.  If there is no saved ID then we 
        // generate one based on phone-specific parameters and save it.
        	
        keys = loadSavedKey();

        newlyGenerated = false;

        // Zero in both halves means no usable saved key: missing, wrong length, unparsable, the
        // special pair, or reset.
        if (keys.high == 0 && keys.low == 0)
            {
            
            // No saved key: hash the device build properties into a new ID.
            
            newlyGenerated = true;
            // hashState is static and shared, so it must be cleared before each new hash. The
            // order of the mixed fields fixes the result.
            hashState = 0;
            mixString(Build.SERIAL);
            mixString(Build.BRAND);
            mixString(Build.DEVICE);
            mixString(Build.DISPLAY);
            mixString(Build.MANUFACTURER);
            mixString(Build.MODEL);
            mixString(Build.PRODUCT);
            // %016X prints the long as unsigned hex, so a negative hash still gives exactly 16
            // digits.
            deviceId = String.format(Locale.US, "%016X",hashState);
            
            // Check the SDK version and use the Wifi MAC for older systems.

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) 
                {
                // Below Android M the Wi-Fi MAC replaces the hashed ID when it can be read and
                // parsed. Any failure here leaves the hashed ID in place.
                PackageManager pm = MyApp.appContext.getPackageManager();
                if (pm.hasSystemFeature(PackageManager.FEATURE_WIFI)) 
                    {
                    try 
                        {
                        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
                        WifiInfo wi = wm.getConnectionInfo();
                        String m = wi.getMacAddress();
                        long mac = macToLong(m);
                        deviceId = String.format(Locale.US, "%016X",mac);
                        }
                    catch (Exception e) 
                        {
                        // keep the hashed ID
                        }
                    }
                }
            }
        else
            {
            deviceId = savedKey;
            }
        
        // Append the low 16 bits of the CRC32 of the ID as a checksum.
        
        try 
            {
            // Upper-casing makes the CRC the same whatever case the saved text had.
            deviceId = deviceId.toUpperCase();
            byte[] cstring = deviceId.getBytes("UTF-8");
            int length = cstring.length;
            CRC32 crc = new CRC32();
            crc.update(cstring, 0, length);
            // Only the low 16 bits are kept, so the checksum always fits in four hex digits. %04X
            // pads short values, so 0xA3 becomes "00A3".
            checksum = (int)(crc.getValue() & 0xFFFF);
            
            checksumTxt = String.format(Locale.US, "%04X",checksum);
            deviceId += checksumTxt;
            }
        catch(Exception e) 
            {
            deviceId = null;
            }
        
        return deviceId;
        }
    
    
    /*******************************************************************
     * Loads the saved key from the preferences and splits it into
     * two values.
     * @return  The two values of the saved key (zero when none)
     *******************************************************************/
    
    public static BitWindow loadSavedKey()
        {
        // The preference is read only once per process, and later calls reuse the cached static
        // copy. The default "??" has length 2, so it yields zero keys.
        if (savedKey == null)
            {
            SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext);	
            savedKey = preferenceManager.getString("StretchPattern","??");
            }
        // A reset is consumed by a single call and drops only the cached copy. The stored
        // preference stays until onCreate saves a new ID.
        if (resetRequested)
            {
            resetRequested = false;
            savedKey = "??";
            }
        
        String txt = savedKey;
        int size = txt.length();
        long a, b;
        BitWindow keys = new BitWindow();
        
        // A 20-character key holds two 8-digit hex values followed by 4 checksum digits, which are
        // not parsed here.
        if (size == 20)                             // enough for two numbers?
            {
            try 
                {
                String sa = txt.substring(0, 8);
                String sb = txt.substring(8, 16);
                a = Long.parseLong(sa,16);
                b = Long.parseLong(sb,16);
                keys.high = a;
                keys.low = b;
                // This particular pair is treated the same as having no saved key.
                if (a == 0x02000000 && b == 2) 
                    {
                    savedKey = "??";
                    keys.high = 0;
                    keys.low = 0;
                    }
                keys.shiftIn();
                } 
            catch (Exception e) 
                {
                // Any parse failure also resets the cache, so a new ID gets generated.
                keys.high = 0;
                keys.low = 0;
                savedKey = "??";
                }
            }
        
        return keys;
        }

    
    
    /*******************************************************************
     * This takes a byte and advances the internal hash state based on
     * this value.
     * @param b Byte to add to the state
     *******************************************************************/
    
    private void mixByte(byte b)
        {
        // The byte's bits are fed lowest first into the bottom of the 64-bit state. When a one is
        // shifted out of the top, the state is XORed with 0x1b. Because b is signed, the shift
        // copies the sign bit, so for negative bytes the later bits fed in are ones.
        for (int i = 0; i < 8; ++i) 
            {
            boolean carry = (hashState & 0x8000000000000000L) != 0;
            hashState <<= 1;
            if (((int)b & 0x01) != 0) 
                {
                hashState |= 0x01L;
                }
            if (carry) 
                {
                hashState ^= 0x1bL;
                }
            b >>= 1;
            }
        }


    /*******************************************************************
     * This takes a string and advances the internal hash state based on
     * this value.
     * @param s String to add to the state
     *******************************************************************/

    private void mixString(String s) 
        {
        byte[] bytes;
        
        // getBytes uses the platform default charset.
        bytes = s.getBytes();
        for (byte b : bytes) 
            {
            mixByte(b);
            }
        }


    /********************************************************************
     * This takes a MAC address (a string) and converts it to a long word.
     * @param mac MAC address in the form xx:xx:xx:xx:xx:xx
     * @return The six bytes shifted left by 16 bits, with a 16-bit
     *         checksum in the low bits
     *******************************************************************/

	private static long macToLong(String mac) 
		{
	    long a = 0;
        int csum = 0;
    
        for (int i = 0; i < 6; ++i) 
            {
            // The address must look like "xx:xx:xx:xx:xx:xx", and each pair is read at offset 3*i,
            // skipping the colon. A shorter string or a non-hex pair throws, which the caller
            // catches.
            String ms = mac.substring(3 * i, 3 * i + 2);
            int mi = Integer.parseInt(ms, 16);
            // Even-position bytes add into the low byte of csum and odd-position bytes into the
            // high byte. For example, 01:02:03:04:05:06 gives csum 0x0C09 and a result of
            // 0x0102030405060C09.
            csum += (i % 2) == 0 ? mi : (mi << 8);
            a <<= 8;
            a = a | mi;
            }
        // The 48-bit address shifted left by 16 fills the upper bits, leaving the low 16 bits for
        // the checksum.
        return (a << 16) | (csum & 0x00FFFFL);
		}

	
    /*******************************************************************
     * Handles results from the activities started for a result.
     *******************************************************************/
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
        {
        switch (requestCode) 
            {
            case 4:
                // -1 is RESULT_OK.
                if (resultCode == -1) 
                    {
                    setResult(RESULT_OK); 
                    Main.holdCountdown = 0;
                    finish();
                    }
                break;

            // Request 3 is the email chooser from onSendButton. The follow-up dialog appears
            // whatever the result code, and OK closes this screen.
            case 3:
                AlertDialog dialog = new AlertDialog.Builder(AndroidID.this).create();
                dialog.setMessage(
                    "Contact\n\nlicensing@orders.example\n\nfor further instructions on placing your order.");
                dialog.setTitle("Next Step..");
                dialog.setButton (AlertDialog.BUTTON_POSITIVE, 
                                  "OK", 
                        new DialogInterface.OnClickListener() 
                            {
                            public void onClick(DialogInterface dialog, int which)
                                { 
                                finish();
                                } 
                            });
                dialog.show();
            }
        }

    
    /********************************************************************
     * Called by Android when the activity is started or restarted.
     ********************************************************************/
    
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_device_id);
		TextView ordersWebsiteView = (TextView)findViewById(R.id.ordersWebsite);
		TextView salesEmailView = (TextView)findViewById(R.id.salesEmail);
        
        salesEmailView.setText("licensing@orders.example");
        ordersWebsiteView.setText("licensing@orders.example");
        TextView view = (TextView)findViewById(R.id.idString);

		// Generate the displayed Android ID by grouping the built device ID
		// into blocks with hyphens between the groups.
		
		String deviceIdString = buildDeviceId();
        
		// Null comes only from a failure while appending the checksum.
		if (deviceIdString == null)
			{
            // Display an error message if no ID could be built.
			
			TextView tv = new TextView(this);
			tv.setTextSize(20);
			tv.setText("An unknown error occurred.  This device cannot be licensed.");
			setContentView(tv);
			return;
			}
		
		// Got here with valid key created or found.
		
		displayId = deviceIdString.substring(0,4) 
            + "-" + deviceIdString.substring(4,8)
            + "-" + deviceIdString.substring(8,12)
            + "-" + deviceIdString.substring(12,16)
            + "-" + deviceIdString.substring(16,20);
        // displayId holds the first 20 characters as five hyphen-separated groups of four.
        view.setText(displayId);
        
        // If we really generated a new key then save it back to prefs.
        
        if (newlyGenerated)
            {
    		// Only a newly generated ID is stored. The static cache is updated too, so later loads
    		// in this process see it without reading preferences.
    		SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext);
    		SharedPreferences.Editor editor = preferenceManager.edit();
    		editor.putString("StretchPattern",deviceIdString);    // saved in prefs so subsequent
            editor.apply();                     // executions will use the same key
            savedKey = deviceIdString;
            }
        }

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
		{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.helponly_actions, menu);
		return super.onCreateOptionsMenu(menu);
		}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
		{
		switch (item.getItemId())
			{
			case android.R.id.home:
				finish();
				break;

			case R.id.action_help:
				Help.showTopic(this, 330);
				break;

			default:
				return super.onOptionsItemSelected(item);
			}

		return true;
		}


	public void onSendButton(View view)
        {
		String dateText;
        // This is the same build timestamp as on the About screen, formatted year-month-day.
        Date date = new Date(1680638169797L);
        dateText = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    
        // Define the message and send it off.
	    
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setData(Uri.parse("mailto:"));
        email.putExtra (Intent.EXTRA_EMAIL, new String[]{"licensing@orders.example"});
        email.putExtra (Intent.EXTRA_SUBJECT, "Android Licensing");
        email.putExtra (Intent.EXTRA_TEXT, "My device ID is " + displayId + ".\n" 
            + Build.MANUFACTURER + "\n"
            + Build.MODEL + "(" + System.getProperty("os.arch") + ")\n" 
			+ "Android version " + Build.VERSION.RELEASE + "(" + dateText + ")" 
			+ "\n\nadd comments ?");
        // The chooser starts only when some app can handle mailto; otherwise the tap does nothing.
        if (email.resolveActivity(getPackageManager()) != null) 	// make sure it will resolve
            {
	        startActivityForResult (Intent.createChooser(email,"Email"), 3);  // run email task			
            }
        }


    }
