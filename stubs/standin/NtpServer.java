package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the internet time servers (pool.ntp.org) that NtpTimeTask asks: an NTP server on UDP
 * port 123 that answers client packets with this machine's clock. It listens on every address the
 * name pool.ntp.org has, which the setting -Djdk.net.hosts.file=stubs/hosts maps to loopback
 * addresses. Start it in-process with start()/stop(), or alone with its main.
 */
public final class NtpServer {
	public static final String HOST = "pool.ntp.org";
	public static final int PORT = 123;
	private static final long UNIX_TO_NTP = 2208988800L; // seconds from 1900 to 1970
	private static final List<DatagramSocket> sockets = new ArrayList<>();
	private static final List<Thread> threads = new ArrayList<>();

	public static synchronized void start() throws IOException {
		if (!sockets.isEmpty())
			return;
		try {
			for (InetAddress address : InetAddress.getAllByName(HOST)) {
				final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, PORT));
				sockets.add(socket);
				Thread t = new Thread(() -> serve(socket), "ntp-standin " + address.getHostAddress());
				t.setDaemon(true);
				t.start();
				threads.add(t);
			}
		} catch (IOException e) {
			stop();
			throw e;
		}
	}

	public static synchronized void stop() {
		for (DatagramSocket socket : sockets)
			socket.close();
		// A socket closed while its thread waits in receive is let go when that thread returns.
		for (Thread t : threads)
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		sockets.clear();
		threads.clear();
	}

	// Current time as an NTP timestamp: seconds since 1900 in the high 32 bits, fraction in the low.
	private static long now() {
		Instant t = Instant.now();
		return (t.getEpochSecond() + UNIX_TO_NTP) << 32 | ((long) t.getNano() << 32) / 1000000000L;
	}

	private static void put(byte[] b, int offset, long value) {
		for (int i = 7; i >= 0; i--, value >>>= 8)
			b[offset + i] = (byte) value;
	}

	private static void serve(DatagramSocket socket) {
		byte[] in = new byte[512];
		while (!socket.isClosed()) {
			DatagramPacket request = new DatagramPacket(in, in.length);
			try {
				socket.receive(request);
			} catch (IOException e) {
				return;
			}
			long received = now();
			if (request.getLength() < 48 || (in[0] & 7) != 3) // only client (mode 3) packets
				continue;
			byte[] out = new byte[48];
			out[0] = (byte) (in[0] & 0x38 | 4); // leap 0, the client's version, mode 4 (server)
			out[1] = 1;                         // stratum 1: the machine's own clock
			out[2] = in[2];                     // poll interval as asked
			out[3] = (byte) -20;                // precision about 1 microsecond
			out[12] = 'L'; out[13] = 'O'; out[14] = 'C'; out[15] = 'L'; // reference id
			put(out, 16, received);             // reference time
			System.arraycopy(in, 40, out, 24, 8); // originate = the client's transmit time
			put(out, 32, received);             // receive time
			put(out, 40, now());                // transmit time
			try {
				socket.send(new DatagramPacket(out, out.length, request.getSocketAddress()));
			} catch (IOException e) {
				if (socket.isClosed())
					return;
			}
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("NTP stand-in answering for " + HOST + " on UDP port " + PORT);
		Runtime.getRuntime().addShutdownHook(new Thread(NtpServer::stop));
		Thread.currentThread().join();
	}
}
