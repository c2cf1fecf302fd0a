package com.peltanex.api;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class USBControllerTest {

	/** Keeps each listener call as a line: its kind, track and data. */
	static class Calls extends ArrayList<String> implements IUSBCardScanner {
		public void onScanMSR(String msr, CardReader.CARD_TRACK track) {
			add("MSR " + track + " " + msr);
		}
		public void onScanDLCard(String msr) {
			add("DL " + msr);
		}
		public void onScanRCCard(String msr) {
			add("RC " + msr);
		}
		public void onScanRFD(String msr) {
			add("RFD " + msr);
		}
	}

	private static USBController connect() {
		return new USBController(RuntimeEnvironment.getApplication());
	}

	private static void assertConnected(boolean connected, USBController controller) {
		assertEquals(connected, controller.getUSBConnectionStatus());
		assertEquals(connected, controller.getCardReader(null) != null);
		assertEquals(connected, controller.getUSBPrinter() != null);
	}

	@Test
	public void connectsAtOnceWhenPermitted() {
		CardTerminal.plugIn(0xC251, true);
		assertConnected(true, connect());
	}

	@Test
	public void connectsWhenTheUserGrants() {
		UsbDevice terminal = CardTerminal.plugIn(0xC251, false);
		USBController controller = connect();
		assertConnected(false, controller);
		CardTerminal.answer(terminal, true);
		assertConnected(true, controller);
	}

	@Test
	public void staysUnconnectedWhenTheUserDenies() {
		UsbDevice terminal = CardTerminal.plugIn(0xC251, false);
		USBController controller = connect();
		CardTerminal.answer(terminal, false);
		assertConnected(false, controller);
	}

	@Test
	public void staysUnconnectedWithoutTheTerminal() {
		assertConnected(false, connect());
		CardTerminal.plugIn(0x1234, true);
		assertConnected(false, connect());
	}

	@Test
	public void readsCards() throws InterruptedException {
		CardTerminal.plugIn(0xC251, true);
		Calls calls = new Calls();
		connect().getCardReader(calls);
		CardTerminal.send("x\u0002\u00021%B41^J\u0003\u00022;41?\u0003\u00023;9\u0003\u0002DD-4"
				.getBytes(ISO_8859_1));
		CardTerminal.send("7\u0003\u0002RR-8\u0003\u0002Xz\u0003\u0002\u0003\u0002F0A\u0003".getBytes(ISO_8859_1));
		assertEquals(asList("MSR TRACK1 %B41^J", "MSR TRACK2 ;41?", "MSR TRACK3 ;9", "DL D-47",
				"RC R-8", "RFD 0A"), calls);
	}

	@Test
	public void printsText() {
		CardTerminal.plugIn(0xC251, true);
		String text = "Re\u00e7u pay\u00e9, merci";
		assertTrue(connect().getUSBPrinter().print(text));
		assertArrayEquals(text.getBytes(ISO_8859_1), CardTerminal.received());
	}
}
