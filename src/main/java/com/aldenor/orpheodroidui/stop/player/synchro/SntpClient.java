package com.aldenor.orpheodroidui.stop.player.synchro;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330, unicast mode): asks a server for its time with one UDP exchange.
 * After a successful requestTime(), getNtpTime() is the server's time, in ms since 1970, at the
 * moment the reply came back, corrected for half the round trip.
 * The UDP port is 123 unless the system property "sntp.port" gives another (a local SNTP responder
 * in tests).
 */
public class SntpClient {
	private static final String TAG = "SntpClient";

	public static final int NTP_PORT = 123;
	public static final String NTP_PORT_PROPERTY = "sntp.port";

	private static final int NTP_PACKET_SIZE = 48;
	private static final int NTP_VERSION = 4;
	private static final int NTP_MODE_CLIENT = 3;
	private static final int NTP_MODE_SERVER = 4;
	private static final int NTP_MODE_BROADCAST = 5;

	// Offsets of the timestamps in the packet
	private static final int ORIGINATE_TIME_OFFSET = 24;
	private static final int RECEIVE_TIME_OFFSET = 32;
	private static final int TRANSMIT_TIME_OFFSET = 40;

	/**
	 * Seconds from 1900-01-01 (NTP era 0) to 1970-01-01.
	 */
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private long ntpTime;

	/**
	 * Sends one request to host and waits at most timeout ms for the reply.
	 * Returns false on a network error, a timeout or a reply that is not a valid answer to this
	 * request.
	 */
	public boolean requestTime(String host, int timeout) {
		DatagramSocket socket = null;
		try {
			InetAddress address = InetAddress.getByName(host);
			int port = Integer.getInteger(NTP_PORT_PROPERTY, NTP_PORT);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeout);

			byte[] buffer = new byte[NTP_PACKET_SIZE];
			// LI 0, version, mode client
			buffer[0] = (byte) ((NTP_VERSION << 3) | NTP_MODE_CLIENT);
			// T1: the client's transmit time, echoed back by the server as its originate time
			long requestTime = System.currentTimeMillis();
			long requestNanos = System.nanoTime();
			writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
			socket.send(new DatagramPacket(buffer, buffer.length, address, port));

			byte[] reply = new byte[NTP_PACKET_SIZE];
			DatagramPacket response = new DatagramPacket(reply, reply.length);
			socket.receive(response);
			// T4 from the monotonic clock, so a wall-clock change during the exchange does not count
			long responseTime = requestTime + (System.nanoTime() - requestNanos) / 1000000L;

			int leap = (reply[0] >> 6) & 0x3;
			int mode = reply[0] & 0x7;
			int stratum = reply[1] & 0xff;
			if (response.getLength() < NTP_PACKET_SIZE
					|| (mode != NTP_MODE_SERVER && mode != NTP_MODE_BROADCAST)
					|| stratum == 0 || stratum > 15 || leap == 3) {
				Log.e(TAG, "invalid reply: mode " + mode + " stratum " + stratum + " leap " + leap);
				return false;
			}
			// The originate time must be the transmit time of this request (RFC 4330, section 5)
			for (int i = 0; i < 8; i++) {
				if (reply[ORIGINATE_TIME_OFFSET + i] != buffer[TRANSMIT_TIME_OFFSET + i]) {
					Log.e(TAG, "reply does not answer this request");
					return false;
				}
			}
			long receiveTime = readTimeStamp(reply, RECEIVE_TIME_OFFSET);
			long transmitTime = readTimeStamp(reply, TRANSMIT_TIME_OFFSET);
			if (transmitTime == 0) {
				Log.e(TAG, "reply without transmit time");
				return false;
			}

			// Clock offset d = ((T2 - T1) + (T3 - T4)) / 2
			long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
			ntpTime = responseTime + clockOffset;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "request failed: " + e);
			return false;
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	/**
	 * Server time in ms since 1970 when the last successful reply arrived.
	 */
	public long getNtpTime() {
		return ntpTime;
	}

	/**
	 * Reads an NTP timestamp (32-bit seconds since 1900, 32-bit fraction) as ms since 1970.
	 * Seconds with the top bit clear belong to era 1 (from 2036 on), as RFC 4330 section 3 states.
	 */
	private long readTimeStamp(byte[] buffer, int offset) {
		long seconds = read32(buffer, offset);
		long fraction = read32(buffer, offset + 4);
		if (seconds == 0 && fraction == 0) {
			return 0;
		}
		if ((seconds & 0x80000000L) == 0) {
			seconds += 0x100000000L;
		}
		return (seconds - OFFSET_1900_TO_1970) * 1000L + (fraction * 1000L) / 0x100000000L;
	}

	/**
	 * Writes ms since 1970 as an NTP timestamp (the seconds wrap at 2036, into era 1).
	 */
	private void writeTimeStamp(byte[] buffer, int offset, long time) {
		long seconds = (time / 1000L + OFFSET_1900_TO_1970) & 0xffffffffL;
		long fraction = (time % 1000L) * 0x100000000L / 1000L;
		write32(buffer, offset, seconds);
		write32(buffer, offset + 4, fraction);
	}

	private long read32(byte[] buffer, int offset) {
		return ((long) (buffer[offset] & 0xff) << 24)
				| ((long) (buffer[offset + 1] & 0xff) << 16)
				| ((long) (buffer[offset + 2] & 0xff) << 8)
				| (long) (buffer[offset + 3] & 0xff);
	}

	private void write32(byte[] buffer, int offset, long value) {
		buffer[offset] = (byte) (value >> 24);
		buffer[offset + 1] = (byte) (value >> 16);
		buffer[offset + 2] = (byte) (value >> 8);
		buffer[offset + 3] = (byte) value;
	}
}
