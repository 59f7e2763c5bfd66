/*
 * Measures how far the device's uptime clock runs from internet time, as a background task that
 * sends NTP client packets to up to four hosts behind one pool name over one UDP socket. Each of
 * four rounds queries every host, keeps each host's fastest round trip, and from it derives a
 * millisecond clock offset against local uptime. Accepted offsets are averaged with outliers
 * dropped. A run with a nonzero mode stores that average as a baseline in static fields, and a
 * later run with mode zero divides local elapsed time by local plus offset change to get a drift
 * ratio. Round-trip lines go to per-host status views, and the returned text, null on success,
 * sets the calibration stage.
 */
package weldatro.calibration;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.TextView;

import com.galdario.weldatro.ICal;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NtpTimeTask extends AsyncTask<Integer, String, String> {
    private static final int NTP_PORT      = 123;
    private static final int MAX_HOSTS     = 4;
    private static final int MESSAGE_LENGTH = 48;

    // NTP timestamp (32.32 fixed point seconds) taken as zero, set from the first reply.
    private static long refTime;
    private static boolean hasRefTime;

    // uptime in milliseconds taken as zero for local times, set from the first reply.
    private static long localBase;
    private static boolean hasLocalBase;

    /**
     * Baseline offset and local time written by a calibrating run and read by a later drift run;
     * they are static so the two runs can be separate task objects.
     */
    private static long savedOffset, savedLocal;
    /**
     * Counts every request built, including those whose send fails, and is never reset here.
     */
    private static int requestsSent;

    /**
     * Copied from the first execute parameter; nonzero means reset the time bases and store a new
     * baseline.
     */
    private int calibrateMode;

    /**
     * Mean of the kept best round trips in milliseconds over accepted hosts, computed before
     * outliers are dropped.
     */
    public static int averageDelay;
    public double driftRatio;


    public final WeakReference<ICal> viewRef;
    private DatagramSocket socket = null;
    /**
     * Same array as the receive buffer, so readTimestamp reads the reply that was received last.
     */
    private byte[] packetBuffer;

    public NtpTimeTask(ICal view) {
        viewRef = new WeakReference<>(view);
    }

    private String queryTimeServers()
    {
        InetAddress hosts[];

        try {
            hosts = InetAddress.getAllByName("pool.ntp.org");
        } catch (UnknownHostException e) {
            return "Unable to connect to Internet Time Servers";
        }

        int hostCount = hosts.length;

        if (hostCount < 1)
            return "Unable to find any Internet Time Server hosts";

        if (hostCount < 2)
            return "Not enough Time Server hosts found";

        if (hostCount > MAX_HOSTS)
            hostCount = MAX_HOSTS;

        // All per-host arrays are indexed by position in the resolved host list; status 0 means no
        // usable reply, 1 or 2 accepted, and 10 to 13 rejected by the checks on the reply header.
        long[] saveRTTs = new long[MAX_HOSTS];
        long[] savedLocalTimes = new long[MAX_HOSTS];
        long[] savedServerTimes = new long[MAX_HOSTS];
        long[] clockOffsets = new long[MAX_HOSTS];
        int[] serverStatus = new int[MAX_HOSTS];

        // Starting best round trip of 3000 ms, so a reply taking 3 s or more is never kept.
        long tryspec = 3 * 1000;

        for (int i = 0; i < MAX_HOSTS; i++)
            saveRTTs[i] = tryspec;

        byte[] packetTemplate = {(byte) 0xE3,  // leap indicator 3, version 4, mode 3 (client)
                    0x0,       // stratum
                    0x6,       // polling interval exponent (2^6 = 64 seconds)
                    0x0,       // precision exponent (2^0 = 1 second)
                    0x0, 0x0, 0x0, 0x0, // root-delay
                    0x0, 0x0, 0x0, 0x0, // root-dispersion
                    0x0, 0x0, 0x0, 0x0, // reference id
                    0,0,0,0,  // reference time
                    0,0,0,0,
                    0,0,0,0,  // originate time
                    0,0,0,0,
                    0,0,0,0,  // receive time
                    0,0,0,0,
                    0,0,0,0,  // transmit time
                    0,0,0,0
                };

        byte[] rcvBuf = packetBuffer = new byte[MESSAGE_LENGTH];
        DatagramPacket request, response;

        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            return "Failed to create DatagramSocket";
        }

        try {
            // A receive that waits longer than 800 ms throws, which the loop catches to move on to
            // the next host.
            socket.setSoTimeout(800);
        } catch (SocketException e) {
            return "Failed to set socket timeout";
        }

        try {
            socket.setReuseAddress(true);
        } catch (SocketException e) {
            return "Failed to set socket reuse";
        }

        int hostIndex;
        int tryCount = 0;
        long t1, t2;

        // Four rounds over at most four hosts, so at most 16 requests per run.
        do {
            for (hostIndex = 0; hostIndex < hostCount; hostIndex++) {
                if (isCancelled())
                    return null;

                request  = new DatagramPacket(packetTemplate, packetTemplate.length, hosts[hostIndex], NTP_PORT);
                response = new DatagramPacket(rcvBuf, rcvBuf.length);

                requestsSent++;

                try {
                    socket.send(request);
                } catch (IOException ioe) {
                    continue;
                }

                // The send time is taken after send returns, so the time spent sending is not
                // counted in the round trip.
                t1 = SystemClock.uptimeMillis();

                if (isCancelled())
                    return null;

                try {
                    // A late reply from another host is read past, so only this host's answer is
                    // paired with this request's send time.
                    do socket.receive(response);
                    while (!hosts[hostIndex].equals(response.getAddress()));
                } catch (IOException ioe) {
                    continue;
                }

                t2 = SystemClock.uptimeMillis();

                if (isCancelled())
                    return null;

                // The first reply's send time becomes local zero and stays so across runs until a
                // calibrating run clears it.
                if (!hasLocalBase) {       // the local time
                    localBase = t1;        // reference point.
                    hasLocalBase = true;
                }

                long sendTime = t1 - localBase;
                long recvTime = t2 - localBase;

                if (response.getLength() != 0)
                {
                    if ((rcvBuf[0] & 0xC0) == 0xC0) {       // leap indicator 3: server not synchronized
                        serverStatus[hostIndex] = 10;
                    } else if (rcvBuf[1] >= 16) {           // stratum 16 or above: unsynchronized
                        serverStatus[hostIndex] = 11;
                    } else if (rcvBuf[1] == 0) {            // stratum 0: kiss code in the reference id
                        switch (((rcvBuf[12] << 24) & 0xFF000000)
                             |  ((rcvBuf[13] << 16) & 0x00FF0000)
                             |  ((rcvBuf[14] <<  8) & 0x0000FF00)
                             |  ((rcvBuf[15])       & 0x000000FF)) {
                            case 1229867348:   // INIT
                            case 1398031696:   // STEP
                                serverStatus[hostIndex] = 13;
                                break;
                            case 1129470288:   // CRYP
                            case 1145392729:   // DENY
                            case 1381192786:   // RSTR
                                serverStatus[hostIndex] = 12;
                        }
                    }

                    // Only hosts at status 0 or 1 are measured; a rejected host, or one already
                    // rated 2, keeps its earlier figures.
                    if (serverStatus[hostIndex] <= 1)
                    {
                        long receiveStamp = readTimestamp(32);

                        if (!hasRefTime) {
                            // 2576980377600 is 600 × 2^32, i.e. 600 seconds in 32.32 fixed point,
                            // so the first reply's server receive time is about 600 s.
                            refTime = receiveStamp - 2576980377600L;   // 600 seconds before the first reply
                            hasRefTime = true;
                        }

                        long serverReceive = receiveStamp - refTime;
                        long serverTransmit = readTimestamp(40) - refTime;
                        // Round trip and both local times are in milliseconds from localBase; the
                        // server times are fixed point from refTime.
                        long roundTrip = recvTime - sendTime;

                        if (roundTrip < saveRTTs[hostIndex])
                        {
                            saveRTTs[hostIndex] = roundTrip;
                            // The local midpoint of the round trip is paired with the server's
                            // midpoint between receiving and transmitting.
                            savedLocalTimes[hostIndex] = (sendTime + recvTime) / 2;
                            savedServerTimes[hostIndex] = serverReceive + (serverTransmit - serverReceive) / 2;

                            // server time converted from 32.32 fixed point seconds to milliseconds,
                            // minus the local time in the middle of the round trip
                            clockOffsets[hostIndex] = ((savedServerTimes[hostIndex] >> 6) * 125L >> 23) - savedLocalTimes[hostIndex];

                            if (roundTrip < 300)  // if RTT less than 0.3 sec
                                serverStatus[hostIndex] = 2;
                            else
                                serverStatus[hostIndex] = 1;
                        }

                        publishProgress(String.format("Time server %1d: Round-trip=%5.3f sec.", hostIndex + 1, (double) roundTrip * .001));
                    }
                }
            }
            tryCount++;
        } while (tryCount < MAX_HOSTS);

        long deltaServer = 0;
        long savedLocalTime = 0;
        int goodCount = 0;
        averageDelay = 0;

        // Sums offsets and round trips of accepted hosts; savedLocalTime ends as the local
        // midpoint of the last accepted host.
        for (int i = 0; i < MAX_HOSTS; i++)
        {
            int chk =  serverStatus[i];
            if (chk == 1  ||  chk == 2) {
                deltaServer += clockOffsets[i];
                savedLocalTime = savedLocalTimes[i];
                averageDelay += (int)saveRTTs[i];
                goodCount += 1;
            }
        }

        if (goodCount == 0)
            return "Internet access time too slow";

        long averageOffset = deltaServer / goodCount;
        averageDelay = averageDelay / goodCount;

        // With three or four results the slowest is dropped, and with four also the one farthest
        // from the mean. Example: offsets 10, 12, 11 and 40 average 18, so the fourth, 22 away, is
        // dropped. If one host is both, only it goes.
        if (goodCount > 2) {
            int slowest = 0;                // index of the largest round trip
            int farthest = 0;               // index of the largest distance from average
            long maxDistance = 0;
            long maxRTT = 0;

            for (int i = 0; i < MAX_HOSTS; i++) {
                int chk = serverStatus[i];

                if (chk == 1 || chk == 2) {
                    long distance = clockOffsets[i] - averageOffset;
                    if (distance < 0) {
                        distance = -distance;
                    }
                    if (distance > maxDistance) {
                        maxDistance = distance;
                        farthest = i;
                    }
                    if (saveRTTs[i] > maxRTT) {
                        maxRTT = saveRTTs[i];
                        slowest = i;
                    }
                }
            }

            // disqualify the slowest result, and with four results also
            // the one farthest from the average
            int keptCount = 0;
            deltaServer = 0;
            serverStatus[slowest] = 0;
            if (goodCount == MAX_HOSTS)
                serverStatus[farthest] = 0;

            for (int i = 0; i < MAX_HOSTS; i++) {
                int chk = serverStatus[i];
                if (chk == 1 || chk == 2) {
                    deltaServer += clockOffsets[i];
                    savedLocalTime = savedLocalTimes[i];
                    keptCount++;
                }
            }

            // At least three results minus at most two leaves keptCount at one or more.
            averageOffset = deltaServer / keptCount;
        }

        if (calibrateMode != 0) {
            savedOffset = averageOffset;
            savedLocal  = savedLocalTime;
        } else {
            double deltaLocal = savedLocalTime - savedLocal;
            double deltaOffset = averageOffset - savedOffset;

            // Example: 600000 ms of local time between runs while the offset rose by 60 ms gives
            // 600000 / 600060, about 0.9999.
            driftRatio = deltaLocal / (deltaOffset + deltaLocal);
        }

        return null;
    }


    /**
     * Reads eight big-endian bytes starting at offset as one 32.32 timestamp; the request layout
     * puts receive time at 32 and transmit time at 40.
     */
    private long readTimestamp(int offset)
    {
        long seconds = 0;
        int shifter = offset+8;

        for (offset = offset; offset < shifter; offset += 1)
            seconds = (seconds << 8 | (packetBuffer[offset] & 0xFF));

        return seconds;
    }

    @Override
    protected String doInBackground(Integer... doSetCalParams)
    {
        String error = null;
        // Only the first parameter is read, so execute must be given at least one.
        calibrateMode = doSetCalParams[0];

        // Clearing both flags makes the next reply set fresh zero points for server and local
        // time.
        if (calibrateMode != 0)
        {
            hasRefTime = false;
            hasLocalBase = false;
        }

        try
        {
            error = queryTimeServers();
        }
        catch (Exception e)
        {
            if (socket != null)
                socket.close();

            error = "Query was interrupted";
        }

        // Closed here because queryTimeServers returns early on errors and cancellation without
        // closing the socket.
        if (socket != null)
            socket.close();

        return error;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    public void onCancelled(String error_string)
    {
        ICal activity = viewRef.get();
        if (activity == null || activity.isFinishing()) return;

        TextView status3TV = activity.stat3View;
        status3TV.setText(error_string);
    }

    @Override
    public void onPostExecute(String err)
    {
        // Stage 2 marks success and stage 3 failure; only failure writes a message to the
        // instructions view.
        if (err == null) {
            ICal.calibrationStage = 2;
            return;
        }

        ICal.calibrationStage = 3;

        String bombMsg = String.format("Internet Time Query failed.  %s.  Calibration cannot be completed at this time.  Check Internet connection.", err);

        ICal activity = viewRef.get();
        if (activity == null || activity.isFinishing())
            return;

        TextView statusTV = activity.instructionsView;
        statusTV.setText(bombMsg);

        return;
    }

    @Override
    public void onProgressUpdate(String... values)
    {
        String value = values[0];
        // The progress text begins with "Time server " (12 characters), so index 12 holds the host
        // number 1 to 4 that picks the view.
        char threadDigit = value.charAt(12);
        TextView slot;

        ICal activity = viewRef.get();

        if (activity == null || activity.isFinishing())
            return;

        if (threadDigit == '1') {
            slot = activity.stat1View;
            slot.setText(value);
        }

        if (threadDigit == '2') {
            slot = activity.stat2View;
            slot.setText(value);
        }

        if (threadDigit == '3') {
            slot = activity.stat3View;
            slot.setText(value);
        }

        if (threadDigit == '4') {
            slot = activity.stat4View;
            slot.setText(value);
        }

    }
}
