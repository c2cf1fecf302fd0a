/*
 * Runs the library end to end. It plugs in a terminal without permission, then grants it. It opens
 * the card reader with a listener that prints each call. It feeds it the bytes of the file named
 * by the "cards" property. Finally it prints the "text" property and shows what the terminal
 * received.
 */
package com.peltanex.api;

import android.hardware.usb.UsbDevice;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app's use of the library, with CardTerminal as the device and the system: see README.md. */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		UsbDevice terminal = CardTerminal.plugIn(0xC251, false);
		USBController controller = new USBController(RuntimeEnvironment.getApplication());
		CardTerminal.answer(terminal, true);
		System.out.println("connected: " + controller.getUSBConnectionStatus());
		// Overriding add makes each listener call print at once instead of being kept.
		controller.getCardReader(new USBControllerTest.Calls() {
			@Override
			public boolean add(String call) {
				System.out.println(call);
				return true;
			}
		});
		// Returns once the reader waits again, so the frames are reported before printing starts.
		CardTerminal.send(Files.readAllBytes(Paths.get(System.getProperty("cards"))));
		System.out.println("printed: " + controller.getUSBPrinter().print(System.getProperty("text")));
		System.out.println("received: " + new String(CardTerminal.received(), StandardCharsets.ISO_8859_1));
	}
}
