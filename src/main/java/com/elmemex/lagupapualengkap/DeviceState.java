/*
 * Tells whether external storage is mounted; MEDIA_MOUNTED_READ_ONLY and every other state count
 * as not mounted.
 */
package com.elmemex.lagupapualengkap;

import android.os.Environment;

/**
 * The state of the device's storage.
 */
public final class DeviceState {
	private DeviceState() {
	}

	public static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
