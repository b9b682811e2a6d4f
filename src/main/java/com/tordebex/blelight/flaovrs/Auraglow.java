/*
 * Shows a non-cancelable dialog when a disconnect lasts 30 seconds and closes it on reconnect.
 * disconnected() posts a timer on the main looper, and connected() cancels that timer and
 * dismisses any dialog; the shared over30Seconds field marks a disconnect episode in progress.
 */
package com.tordebex.blelight.flaovrs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tordebex.blelight.R;
import com.tordebex.iosui.dialog.IosDialog;

import java.util.concurrent.TimeUnit;

public final class Auraglow {

	public final static int ID = 1;

	private Context context;

	private Handler mainHandler;

	public Auraglow(Context context) {

		this.context = context;

		this.mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Set from the first disconnected() call until connected(). It is not cleared when the timer
	 * fires, so repeated disconnects never stack timers and a later connected() still dismisses
	 * the dialog.
	 */
	private Runnable over30Seconds;

	public void disconnected() {

		if (this.over30Seconds == null) {

			this.over30Seconds = new Over30Seconds();

			// The main-looper handler runs the timer on the UI thread, so the dialog is built
			// there whatever thread called disconnected().
			this.mainHandler.postDelayed(this.over30Seconds, TimeUnit.SECONDS.toMillis(30));

		}

	}

	public void connected() {

		if (this.over30Seconds != null) {

			this.mainHandler.removeCallbacks(this.over30Seconds);

			this.over30Seconds = null;

			// Runs whether or not the timer fired; if no dialog was shown, it only resets the
			// field.
			connectedAfter30Seconds();

		}

	}

	private class Over30Seconds implements Runnable {

		@Override
		public void run() {

			disconnectedOver30Seconds();

		}

	}

	private IosDialog disconnectedOverTimeDialog;

	private void disconnectedOver30Seconds() {

		// connectedAfter30Seconds resets the field, so each long disconnect builds and shows it
		// again.
		if (disconnectedOverTimeDialog == null) {

			disconnectedOverTimeDialog = new IosDialog(this.context);

			disconnectedOverTimeDialog.setMessage(R.string.disconnected_over_time);

			disconnectedOverTimeDialog.setNegativeButton(this.context.getString(R.string.instructions)
				, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						context.startActivity(new Intent(Intent.ACTION_VIEW
							, Uri.parse(context.getString(R.string.url_instruction))));

					}

				});

			disconnectedOverTimeDialog.setPositiveButton(this.context.getString(R.string.try_again)
				, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						dialogInterface.dismiss();

					}

				});

			disconnectedOverTimeDialog.show();

			// Non-cancelable, so the dialog stays up until the positive button or connected()
			// closes it.
			disconnectedOverTimeDialog.getDialog().setCancelable(false);

		}

	}

	private void connectedAfter30Seconds() {

		if (disconnectedOverTimeDialog != null && disconnectedOverTimeDialog.getDialog() != null) {

			disconnectedOverTimeDialog.getDialog().dismiss();

		}

		disconnectedOverTimeDialog = null;

	}

}
