/*
 * Wraps a context and passes its external cache folder straight through, including null when
 * shared storage is unavailable.
 */
package selranix.veomusic.compat;

import android.content.Context;

import java.io.File;

public class ContextCompat {

	private final Context context;

	private ContextCompat(Context context) {
		this.context = context;
	}

	public static ContextCompat create(Context context) {
		return new ContextCompat(context);
	}

	public File getExternalCacheDir() {
		return context.getExternalCacheDir();
	}
}
