/*
 * Stand-in for the USB card terminal, a device that the build machines lack, and for the system's
 * answer to a permission request: a shadow of UsbDeviceConnection for Robolectric.
 */
package com.peltanex.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class CardTerminal extends ShadowUsbDeviceConnection {

	private static final Object LOCK = new Object();
	private static final ArrayDeque<byte[]> m_packets = new ArrayDeque<>();
	private static final ByteArrayOutputStream m_received = new ByteArrayOutputStream();
	private static int m_readers; // reads waiting for a packet
	private static int m_unplugs;
	private final int m_unplugsAtOpen = m_unplugs; // reads fail once its device is unplugged

	/** Plugs in the terminal, with the given vendor id, in place of the one before and its data. */
	public static UsbDevice plugIn(int vendorId, boolean permitted) {
		synchronized (LOCK) {
			m_unplugs++;
			m_packets.clear();
			m_received.reset();
			LOCK.notifyAll();
		}
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		data.setEndpoints(new UsbEndpoint[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration configuration = new UsbConfiguration(1, "cdc", 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {
				new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1), data });
		UsbDevice device = new UsbDevice.Builder("usb", vendorId, 0x1705, 0, 0, 0,
				null, null, "1", new UsbConfiguration[] { configuration }, null,
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return null;
					}
				});
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
		return device;
	}

	/** The system's answer when the user grants or denies the permission request. */
	public static void answer(UsbDevice device, boolean granted) {
		if (granted) {
			usbManager().grantPermission(device);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(USBController.ACTION_USB_PERMISSION)
				.putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sends bytes in packets of 64 at most; returns once a read waits again, or after 5 s. */
	public static void send(byte[] bytes) throws InterruptedException {
		synchronized (LOCK) {
			for (int i = 0; i < bytes.length; i += 64) {
				m_packets.add(Arrays.copyOfRange(bytes, i, Math.min(i + 64, bytes.length)));
			}
			await(() -> m_packets.isEmpty() && m_readers > 0, 5000);
		}
	}

	public static byte[] received() {
		synchronized (LOCK) {
			return m_received.toByteArray();
		}
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		synchronized (LOCK) {
			// Writes always take every byte and never fail or time out, unlike a real device,
			// which can transfer fewer bytes or return a negative count.
			if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				m_received.write(buffer, 0, length);
				return length;
			}
			m_readers++;
			try {
				if (!await(() -> !m_packets.isEmpty() || m_unplugsAtOpen != m_unplugs, timeout)
						|| m_unplugsAtOpen != m_unplugs) {
					return -1;
				}
				byte[] packet = m_packets.remove();
				// The whole packet is copied without checking it against length, unlike the real
				// call, which reads at most length bytes.
				System.arraycopy(packet, 0, buffer, 0, packet.length);
				return packet.length;
			} catch (InterruptedException e) {
				return -1;
			} finally {
				m_readers--;
			}
		}
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** Wakes the others, then waits until done or millis (0: no limit) have passed. */
	private static boolean await(BooleanSupplier done, long millis) throws InterruptedException {
		LOCK.notifyAll();
		long end = millis == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				return false;
			}
			LOCK.wait(left);
		}
		return true;
	}
}
