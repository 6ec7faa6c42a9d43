package com.dalredor.mp3akustikindonesia;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user track info could not be read.
 */
final class Audioplayer_1614570144_6db262b1e1$19 implements Runnable {
	
	final Audioplayer_1614570144_6db262b1e1 audioplayer;
	
	Audioplayer_1614570144_6db262b1e1$19(Audioplayer_1614570144_6db262b1e1 activity) {
		audioplayer = activity;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
