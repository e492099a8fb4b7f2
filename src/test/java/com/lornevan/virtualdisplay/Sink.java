package com.lornevan.virtualdisplay;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A sink as the tests play it: a listener on 127.0.0.1 that reads the transport's messages, a
 * header of eight ints (kind, six numbers, size) and for frames (kind 1) size bytes.
 */
final class Sink implements Closeable {

	private final ServerSocket server;
	private Socket socket;
	private DataInputStream in;
	byte[] payload;

	Sink(int port) throws IOException {
		server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
		server.setSoTimeout(15000);
	}

	int[] next() throws IOException {
		if (socket == null) {
			socket = server.accept();
			socket.setSoTimeout(15000);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		}
		int[] header = new int[8];
		for (int i = 0; i < header.length; i++) {
			header[i] = in.readInt();
		}
		if (header[0] == 1) {
			payload = new byte[header[7]];
			in.readFully(payload);
		}
		return header;
	}

	int[] next(int kind) throws IOException {
		int[] header;
		do {
			header = next();
		} while (header[0] != kind);
		return header;
	}

	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
		server.close();
	}
}
