/*
 * Reports whether shared external storage is currently in the mounted state.
 */
package com.flk.installer;

import static android.os.Environment.*;

public class InstallerUtils {

	public static boolean isExternalStorageAvailable() {
		return MEDIA_MOUNTED.equals(getExternalStorageState());
	}
}
