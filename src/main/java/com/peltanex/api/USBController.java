/*
 * Finds an attached USB device whose vendor and product IDs both match, asks the user for
 * permission if needed, then opens it, claims interface 1, sends two control transfers and records
 * its bulk IN and OUT endpoints. The constructor starts this at once. When permission must be
 * requested, a broadcast receiver finishes the setup later, after the grant arrives. Card readers
 * and printers are built on the shared connection and endpoints, so their getters return null
 * until setup has succeeded. getUSBConnectionStatus reopens and reclaims the recorded device on
 * demand.
 */
package com.peltanex.api;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("InlinedApi")
public class USBController {

	Context m_Context;

	UsbManager m_usbManager;
	/**
	 * A device is used only when both IDs match, both during enumeration and in the permission
	 * reply.
	 */
	private final int VID = 0xC251;
    private final int PID = 0x1705;
    
    UsbDevice m_usbDevice; // usb device
    UsbDeviceConnection m_usbDeviceConnection; // usb device connection

    /**
     * Filled by startHandler from interface 1. An endpoint stays null if no bulk endpoint of that
     * direction exists, which the reader and printer getters check.
     */
    UsbEndpoint epIN = null;
    UsbEndpoint epOUT = null;

    /***** Enumerating the USB Peripherals *****/
    private interface IPermissionListener {
        void onPermissionDenied(UsbDevice d);
    }
    
    /**
     * The PendingIntent and the receiver's filter must both use this action, so that the
     * permission answer reaches mPermissionReceiver.
     */
    protected static final String ACTION_USB_PERMISSION = "android.USB.permission";
    
	public USBController(Context context) {
		m_Context = context;
		m_usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		// Setup may end here, or only later, when a permission broadcast arrives.
		init();
	}
	
	@SuppressLint("NewApi")
	private void init(){
		enumerate(new IPermissionListener() {
		    @Override
		    public void onPermissionDenied(UsbDevice d) {
		        // Registers mPermissionReceiver and asks the system to prompt the user. The reply
		        // comes back as a broadcast that carries EXTRA_DEVICE and
		        // EXTRA_PERMISSION_GRANTED.
		        PendingIntent pi = PendingIntent.getBroadcast(
						m_Context, 0,
		                new Intent(ACTION_USB_PERMISSION), 0);
				m_Context.registerReceiver(mPermissionReceiver,
		                new IntentFilter(ACTION_USB_PERMISSION));
		        m_usbManager.requestPermission(d, pi);
		    }
		});
	}
	
	@SuppressLint("NewApi")
	private void enumerate(IPermissionListener iPermissionListener) {

	    // Each match without permission triggers a request and the loop goes on. The first match
	    // that already has permission is opened, and that ends the search.
	    HashMap<String, UsbDevice> devlist = m_usbManager.getDeviceList();
	    Iterator<UsbDevice> deviter = devlist.values().iterator();
	    while (deviter.hasNext()) {
			UsbDevice usbDevice = deviter.next();
	        if (usbDevice.getVendorId() == VID && usbDevice.getProductId() == PID) {
	            if (!m_usbManager.hasPermission(usbDevice)) {
	                iPermissionListener.onPermissionDenied(usbDevice);
	            } else {
	            	startHandler(usbDevice);
	            	break;
	            }
	        }
	    }
	}
	
	@SuppressLint("NewApi")
	private void startHandler(UsbDevice usbDevice){
		// Recorded before opening, so getUSBConnectionStatus can retry the open later even if it
		// fails here.
		m_usbDevice = usbDevice;
		m_usbDeviceConnection = m_usbManager.openDevice(usbDevice);
		
		// Interface 1 holds the bulk endpoints. Passing true detaches any kernel driver first. If
		// the open or the claim fails, no connection is kept.
		if (m_usbDeviceConnection == null) {
			return;
		}
		if (!m_usbDeviceConnection.claimInterface(usbDevice.getInterface(1), true)) {
			m_usbDeviceConnection.close();
			m_usbDeviceConnection = null;
			return;
		}
		
		// Both transfers use timeout 0, and the second sends the 7-byte encodingSetting as data.
		// Neither returned byte count is used.
		m_usbDeviceConnection.controlTransfer(0x21, 34, 0, 0, null, 0, 0);
		byte[] encodingSetting =
			{
				(byte) 0x80, 0x25, 0x00, 0x00, 0x00, 0x00, 0x08
			}; // 9600 baud, 1 stop bit, no parity bit, 8 data bits
		m_usbDeviceConnection.controlTransfer(0x21, 32, 0, 0, encodingSetting, 7, 0);
		
		UsbInterface usbIf = usbDevice.getInterface(1);
		// Non-bulk endpoints are skipped. If several bulk endpoints share a direction, the last
		// one found is kept.
		for (int i = 0; i < usbIf.getEndpointCount(); i++) {
            if (usbIf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (usbIf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    epIN = usbIf.getEndpoint(i);
                } else {
                	epOUT = usbIf.getEndpoint(i);
                }
            } 
        }		
	}
	
	
    /**
     * Unregisters itself on the first broadcast it gets. It then starts the device on a grant, or
     * hands the device to its listener on a denial.
     */
    private class PermissionReceiver extends BroadcastReceiver {

        private final IPermissionListener mPermissionListener;

        public PermissionReceiver(IPermissionListener permissionListener) {
            mPermissionListener = permissionListener;
        }

        @SuppressLint("NewApi")
		@Override
        public void onReceive(Context context, Intent intent) {
            m_Context.unregisterReceiver(this);
            if (intent.getAction().equals(ACTION_USB_PERMISSION)) {
                if (!intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    mPermissionListener.onPermissionDenied(intent
                            .getParcelableExtra(UsbManager.EXTRA_DEVICE));
                }
                else
                {
                    UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (dev != null) {
                        // The granted device must still match VID and PID before startHandler
                        // opens it.
                        if (dev.getVendorId() == VID && dev.getProductId() == PID)
                        {
                        	startHandler(dev);
                        }
                    }
                }
            }
        }
    };

    /**
     * This denial listener does nothing, so a refused permission ends setup with no connection and
     * no new request.
     */
    private BroadcastReceiver mPermissionReceiver = new PermissionReceiver(
            new IPermissionListener() {
                @Override
                public void onPermissionDenied(UsbDevice d) {
                }
            });
	
	
	/**
	 * Each call builds a new CardReader on the same connection and endpoints. epOUT may still be
	 * null when epIN is set.
	 */
	public CardReader getCardReader(IUSBCardScanner scannerListener){
		if(m_usbDeviceConnection == null || epIN == null){
			return null;
		}

		return new CardReader(epIN, epOUT, m_usbDeviceConnection, scannerListener);

	}
	
	/**
	 * Needs only the OUT endpoint, so a printer can exist even when no IN endpoint was found.
	 */
	public USBPrinter getUSBPrinter(){
		if(m_usbDeviceConnection == null || epOUT == null){
			return null;
		}
		return new USBPrinter(epOUT, m_usbDeviceConnection);
	}

	@SuppressLint("NewApi")
	public boolean getUSBConnectionStatus(){
		    // no matching device was found during enumeration
		    if (m_usbDevice == null) {
		        return false;
		    }

		    // An open connection is checked again, not replaced.
		    if (m_usbDeviceConnection == null) {
		        m_usbDeviceConnection = m_usbManager.openDevice(m_usbDevice);
		    }

	        if (m_usbDeviceConnection == null) {
	            return false;
	        }

	        if (!m_usbDeviceConnection.claimInterface(m_usbDevice.getInterface(1), true)) {
	        	m_usbDeviceConnection.close();
	        	m_usbDeviceConnection = null;
	            return false;
	        }

			return true;
		
		
	}
}
