/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult
 * (com.google.android.youtube.player), which no package registry serves.
 * Only the results the app names are here. The stand-in player and thumbnail
 * views always initialize, so none of these is ever reported. The error dialog
 * only says what is wrong: it cannot install, update or enable the YouTube app.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public enum YouTubeInitializationResult {
	SERVICE_MISSING,
	SERVICE_VERSION_UPDATE_REQUIRED,
	SERVICE_DISABLED,
	SERVICE_INVALID,
	CLIENT_LIBRARY_UPDATE_REQUIRED,
	DEVELOPER_KEY_INVALID,
	INVALID_APPLICATION_SIGNATURE,
	NETWORK_ERROR;

	/** True for the errors that the user can mend on the device (install, update or enable YouTube). */
	public boolean isUserRecoverableError() {
		switch (this) {
			case SERVICE_MISSING:
			case SERVICE_VERSION_UPDATE_REQUIRED:
			case SERVICE_DISABLED:
				return true;
			default:
				return false;
		}
	}

	/**
	 * A dialog that names the error. Its button cancels it, which calls cancelListener; unlike the
	 * real one it opens no recovery screen, so requestCode is not used.
	 */
	public Dialog getErrorDialog(Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle("YouTube")
				.setMessage("The YouTube player is not available (" + name() + ").")
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.cancel();
					}
				})
				.create();
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
