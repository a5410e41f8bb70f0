package ixvodor.com.cn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

public class AsyncProgress {

	/**
	 * Shows an indeterminate progress dialog while the runnable works on a background thread, and
	 * dismisses it through the handler once the runnable returns.
	 */
	public static void indeterminate(Context context, final Handler handler, String message,
			final Runnable runnable, DialogInterface.OnDismissListener dismissListener, boolean cancelable) {
		final ProgressDialog dialog = ProgressDialog.show(context, null, message, true, cancelable);
		dialog.setOnDismissListener(dismissListener);
		new Thread(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} finally {
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
						}
					});
				}
			}
		}).start();
	}
}
