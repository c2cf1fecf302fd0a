/*
 * A thread started by the constructor gathers the bytes between STX and ETX. It passes each
 * finished frame to onFrame, which picks a listener call by the frame's first character and passes
 * the rest as data. Bytes outside a frame are dropped.
 */
package com.peltanex.api;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * Reads the terminal's card frames (STX, kind, data, ETX) from the bulk IN endpoint on a thread of
 * its own. The listener is called on the reader's thread.
 */
public class CardReader {

	public enum CARD_TRACK { TRACK1, TRACK2, TRACK3 }

	public CardReader(final UsbEndpoint epIN, UsbEndpoint epOUT,
			final UsbDeviceConnection connection, final IUSBCardScanner listener) {
		new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[epIN.getMaxPacketSize()];
				StringBuilder frame = null;
				int count;
				while ((count = connection.bulkTransfer(epIN, buffer, buffer.length, 0)) >= 0) {
					for (int i = 0; i < count; i++) {
						// Masking maps each byte to one char from 0 to 255.
						char c = (char) (buffer[i] & 0xFF);
						// A new STX starts over, dropping any frame still open.
						if (c == 0x02) {
							frame = new StringBuilder();
						} else if (frame != null && c == 0x03) {
							onFrame(frame.toString(), listener);
							frame = null;
						} else if (frame != null) {
							frame.append(c);
						}
					}
				}
			}
		}.start();
	}

	private static void onFrame(String frame, IUSBCardScanner listener) {
		if (frame.isEmpty()) {
			return;
		}
		String data = frame.substring(1);
		switch (frame.charAt(0)) {
		case '1':
		case '2':
		case '3':
			// The kind minus '1' indexes the tracks: '2' gives 1, TRACK2. Other kinds are ignored.
			listener.onScanMSR(data, CARD_TRACK.values()[frame.charAt(0) - '1']);
			break;
		case 'D':
			listener.onScanDLCard(data);
			break;
		case 'R':
			listener.onScanRCCard(data);
			break;
		case 'F':
			listener.onScanRFD(data);
			break;
		}
	}
}
