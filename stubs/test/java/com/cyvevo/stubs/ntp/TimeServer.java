/*
 * Replacement of the network time server that the sync's time check asks, which a run can't reach:
 * a small NTP server (RFC 1305 packets over UDP, built with commons-net's NtpV3Impl) on 127.0.0.1
 * answering each request with this machine's clock moved by a settable offset, so that a test can
 * make the device's time differ from the network's. start() points the time check's setting
 * (ShadowGlobalUtils.NTP_SERVER_PROPERTY) at it.
 */
package com.cyvevo.stubs.ntp;

import com.cyvevo.shadows.ShadowGlobalUtils;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TimeServer implements Runnable {

	private final DatagramSocket socket;
	private volatile long offsetMs;

	private TimeServer() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
	}

	/**
	 * Starts a server answering the time moved by offsetMs and points the time check at it.
	 */
	public static TimeServer start(long offsetMs) throws IOException {
		TimeServer server = new TimeServer();
		server.offsetMs = offsetMs;
		Thread t = new Thread(server, "ntp-server");
		t.setDaemon(true);
		t.start();
		System.setProperty(ShadowGlobalUtils.NTP_SERVER_PROPERTY, "127.0.0.1:" + server.socket.getLocalPort());
		return server;
	}

	public void stop() {
		socket.close();
	}

	@Override
	public void run() {
		while (!socket.isClosed()) {
			try {
				NtpV3Impl request = new NtpV3Impl();
				DatagramPacket in = request.getDatagramPacket();
				socket.receive(in);
				TimeStamp received = TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs);
				NtpV3Impl reply = new NtpV3Impl();
				reply.setMode(NtpV3Packet.MODE_SERVER);
				reply.setVersion(request.getVersion());
				reply.setStratum(1);
				reply.setReferenceId(0x4c4f434c); // "LOCL"
				reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
				reply.setReceiveTimeStamp(received);
				reply.setReferenceTime(received);
				reply.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + offsetMs));
				DatagramPacket out = reply.getDatagramPacket();
				out.setSocketAddress(in.getSocketAddress());
				socket.send(out);
			} catch (IOException e) {
				// closed, or a bad packet: the loop ends or waits for the next one
			}
		}
	}
}
