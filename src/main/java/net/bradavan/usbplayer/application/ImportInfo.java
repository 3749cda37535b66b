/*
 * Holds one import record: a device id, a last date and a device name, kept as a tab-separated
 * line.
 */
package net.bradavan.usbplayer.application;

public class ImportInfo {
	public String mDeviceId;
	public String mLastDate;
	public String mDeviceName;

	ImportInfo() {
		mDeviceId = "";
		mLastDate = "";
		mDeviceName = "";
	}

	ImportInfo(String did, String ld, String dn) {
		mDeviceId = did;
		mLastDate = ld;
		mDeviceName = dn;
	}

	/**
	 * Accepts two or three tab-separated fields; two fields get the name "No device name". Any
	 * other count returns false and leaves the fields unchanged.
	 */
	boolean setImportRecord(String line) {
		boolean ret = false;
		String[] raw = line.split("\t");
		if (raw.length == 2) {
			mDeviceId = raw[0];
			mLastDate = raw[1];
			mDeviceName = "No device name";
			ret = true;
		}
		if (raw.length == 3) {
			mDeviceId = raw[0];
			mLastDate = raw[1];
			mDeviceName = raw[2];
			ret = true;
		}
		return ret;
	}

	/**
	 * Always writes three fields, so a two-field line that was read in is saved back with the
	 * default name.
	 */
	String getImportRecord() {
		return mDeviceId + "\t" + mLastDate + "\t" + mDeviceName;
	}
}
