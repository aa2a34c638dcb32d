package com.zenbevio.exit;

import android.content.Context;

/**
 * Its only method, release, has an empty body and changes no state.
 */
public class ExitHelper {
	
	/**
	 * Does nothing.
	 * @param context Application context.
	 */
	public static void release(Context context) {
	}
}
