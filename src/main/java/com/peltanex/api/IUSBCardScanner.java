/*
 * Callbacks that receive scanned card data as strings, with magnetic-stripe reads also tagged by
 * track.
 */
package com.peltanex.api;

public interface IUSBCardScanner {
	public void onScanMSR(String msr, CardReader.CARD_TRACK track);
	public void onScanDLCard(String msr);
	public void onScanRCCard(String msr);
	public void onScanRFD(String msr);
}
