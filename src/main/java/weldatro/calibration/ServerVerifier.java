/*
 * Checks with a remote server whether the stored piano id is verified and keeps the verification
 * data in preferences. checkDaysSinceVerified counts days since the stored verify day in a 12-bit
 * wrapping counter and, once that reaches 20, starts a check after more than 15 such calls. A
 * check is two POSTs on one Volley queue: the first must be answered with an acknowledgement
 * prefix, then the second sends the id and a sequence number and passes the returned code to the
 * engine. Each ending goes through finishWithStatus, which records a status code, counts it and
 * clears the retry countdown.
 */
package weldatro.calibration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.galdario.weldatro.FFTLib;
import com.galdario.weldatro.Main;
import com.galdario.weldatro.MyApp;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class ServerVerifier
{

    /**
     * Platform levels below Lollipop use the plain HTTP address and later ones HTTPS for the same
     * path.
     */
    private static final String VERIFY_URL
            = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                ? "http://www.verify-server.example/php/repseq2.php"
                : "https://www.verify-server.example/php/repseq2.php";

    /**
     * Replaced from preferences key "app_data1" by loadSettings and written there by storePianoId.
     */
    public static  String pianoId = "22222222";

    /**
     * Set to 5 when a check starts; each automatic call while it is above zero subtracts one and
     * is refused, and a finished check sets it to 0.
     */
    private static int retryCountdown;
    /**
     * Codes from finishWithStatus: 1 or 10 first request failed, 2 no acknowledgement, 3 second
     * request failed, 4 to 7 bad reply, 8 success.
     */
    public static int lastStatus;
    private static int checkCounter;
    public static int completedCount;

    public static void checkDaysSinceVerified(Context context)
    {
        int today = currentDay();
        // Masking with 0xFFF keeps the difference in 12 bits, so it is right even after currentDay
        // wraps past 4095.
        int daysSinceLast = (today - Main.fftEngine.CPcomm(120, 1)) & 0xFFF;

        log(daysSinceLast + " days since last verified");

        // Bit 0x800 marks a difference in the upper half of the range. Example: today 5 and stored
        // day 10 give -5 & 0xFFF = 4091, so today is stored instead.
        if ((daysSinceLast & 0x800) != 0) // day count went negative: restart it from today
        {
            log("is negative, store as new dmodLastVerified");
            Main.fftEngine.CPcomm(122, today);
            saveOctave();
        }
        else if (daysSinceLast >= 20)
        {
            // The counter rises only while the check is due, and startBackgroundCheck is called
            // only when it exceeds 15.
            if ((++ServerVerifier.checkCounter > 15)  &&  startBackgroundCheck(0))
            {
                log("doing background check.");
            }
        }

    }

    public static boolean startBackgroundCheck(final int userInitiated)
    {
        // A user call with a running countdown still returns false; it only lets the next call
        // start a check at once.
        if (retryCountdown > 0)    // a check was started recently: skip this call,
        {                          // unless the user asked, which clears the countdown.
            if (userInitiated > 0)
                retryCountdown = 0;
            else
                retryCountdown -= 1;

            return false;
        } else {
            checkCounter = 0;
            retryCountdown = 5;

            // first make sure the server answers with its acknowledgement
            // before sending the piano id.
            RequestQueue queue = Volley.newRequestQueue(MyApp.appContext);

            StringRequest sr = new StringRequest(Request.Method.POST, VERIFY_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only an acknowledgement starts the second request, on the same queue.
                        if (response.startsWith("ACKtunelab"))
                            sendUserVerify(queue, userInitiated);
                        else
                            finishWithStatus(2);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        log("bombed 1st level " + error.toString());

                        // A NetworkError gives status 10; any other first-stage error gives 1.
                        finishWithStatus((error instanceof NetworkError) ? 10 : 1);
                    }
                }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Content-Type", "application/x-www-form-urlencoded");
                    return params;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> stringMap = new HashMap<>();

                    stringMap.put("piano", "CQ");
                    return stringMap;
                }
            };

            queue.add(sr);
            return true;
        }
    }

    public static void sendUserVerify(RequestQueue queue, final int userInitiated)
    {
        log("UserInitiated= " + userInitiated);

        StringRequest sr = new StringRequest(Request.Method.POST, VERIFY_URL,
        new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                int status = 0;
                int len = response.length();
                int firstSpace = response.indexOf(' ');

                // Expects "Resp<code> <id>" with at least five characters before the space and six
                // after it. Example: "Resp42 ABCDEF" has the space at 5, so code "42" and id
                // "ABCDEF".
                if (firstSpace > 4 && len > (firstSpace + 6))
                {
                    // check if mismatched piano serial number from server
                    String sn = response.substring(firstSpace + 1);

                    // The whole remainder after the first space must equal pianoId, else status 5.
                    if (! sn.contentEquals(pianoId))
                    {
                        status = 5;
                    }
                    else if (response.startsWith("Resp")) {
                        String code = response.substring(4, firstSpace);
                        try {
                            int ccode = (int) Long.parseLong(code.trim());

                            Main.fftEngine.CPcomm(108, ccode);
                            log("Rcode = " + Main.fftEngine.CPcomm(106, 0));

                            // The verify day is updated only if the engine reports verified after
                            // taking the new code.
                            if (isVerified())
                                Main.fftEngine.CPcomm(122, currentDay());

                            status = 8;
                        } catch (NumberFormatException nfe) {
                            log("response format error " + nfe);
                            status = 7;
                        }
                    }
                    else
                        status = 6;
                }
                else
                    status = 4;

                finishWithStatus(status);
            }
        },
        new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                finishWithStatus(3);
                log(error.toString());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String>  params = new HashMap<>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  stringMap = new HashMap<>();

                stringMap.put("piano", pianoId);
                // The engine is queried with 7 for an automatic check and 13 for a user-initiated
                // one, and its result is sent as the sequence number.
                int seqNum = (userInitiated == 0) ? 7 : 13;
                stringMap.put("seqnum", String.format("%d", Main.fftEngine.CPcomm(120, seqNum)));
                return stringMap;
            }
        };

        queue.add(sr);
    }

    /**
     * Only success saves the engine's octave value; every ending counts and frees the retry
     * countdown.
     */
    private static void finishWithStatus(int status)
    {
        if (status == 8)
            saveOctave();

        lastStatus = status;
        completedCount += 1;
        retryCountdown = 0;
    }

    public static void resetPianoId() {
        storePianoId("22222222");
    }

    public static int getVerificationState()
    {
        int verifyCode = Main.fftEngine.CPcomm(120, 3);

        // Engine value 2 maps to 1, 4 to 2, and anything else to 0.
        return ((verifyCode == 2) ? 1 : ((verifyCode == 4) ? 2 : 0));
    }

    static void saveOctave()
    {
        FFTLib fftEng = Main.fftEngine;
        // Writes the value to preferences only when the engine's check is nonzero, then calls the
        // engine once more.
        if (fftEng.CPcomm(120, 5) != 0)
        {
            int oct5 = fftEng.CPcomm(120, 6);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext);
            SharedPreferences.Editor editor = settings.edit();

            editor.putInt("oct5", oct5);
            editor.apply();

            fftEng.CPcomm(120, 10);
        }
    }

    public static void loadSettings()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext);

        pianoId = settings.getString("app_data1", pianoId);

        FFTLib fftEng = Main.fftEngine;
        // Falls back to the engine's current value when nothing is stored, then passes the result
        // back to the engine.
        int oct5 = settings.getInt("oct5", fftEng.CPcomm(120, 6));
        fftEng.CPcomm(121, oct5);
        fftEng.CPcomm(120, 3);
    }

    public static void storePianoId(String new_pid)
    {
        Context context = MyApp.appContext;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        pianoId = new_pid;
        editor.putString("app_data1", new_pid);
        editor.apply();
        Main.fftEngine.CPcomm(123, 0);
        saveOctave();
    }

    public static boolean isVerified()
    {
        return Main.fftEngine.CPcomm(120, 3) == 1;
    }

/////////////////////////////////////////////////////////////////////
// Helper functions
/////////////////////////////////////////////////////////////////////

    static int currentDay() {
        // Minutes since the epoch divided by 1440 give whole days, kept to 12 bits so the count
        // wraps every 4096 days.
        return (int)(currentMinutes() / (24 * 60)) & 0xFFF;
    }

    static int currentMinutes() {
        return (int)(Calendar.getInstance().getTimeInMillis() / 60000);
    }

    public static void log(String msg)
    {
    }
}
