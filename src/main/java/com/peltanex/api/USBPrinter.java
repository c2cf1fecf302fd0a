package com.peltanex.api;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.nio.charset.StandardCharsets;

/**
 * Prints plain text by sending its bytes to the terminal's bulk OUT endpoint.
 */
public class USBPrinter {

	UsbEndpoint m_epOUT;
	UsbDeviceConnection m_usbDeviceConnection;

	public USBPrinter(UsbEndpoint epOUT, UsbDeviceConnection connection) {
		m_epOUT = epOUT;
		m_usbDeviceConnection = connection;
	}

	/** Returns true when the terminal took every byte of the text. */
	public boolean print(String text) {
		// Characters outside ISO-8859-1 are sent as '?'.
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		// A short or failed transfer, or one exceeding 5000 ms, gives false.
		return m_usbDeviceConnection.bulkTransfer(m_epOUT, bytes, bytes.length, 5000) == bytes.length;
	}
}
