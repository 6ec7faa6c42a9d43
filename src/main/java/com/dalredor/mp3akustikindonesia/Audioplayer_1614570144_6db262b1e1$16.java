package com.dalredor.mp3akustikindonesia;

/**
 * Load callback that hands the loaded track data to the player activity for the given item.
 */
final class Audioplayer_1614570144_6db262b1e1$16 implements TrackLoader.LoadCallback {
	
	final Audioplayer_1614570144_6db262b1e1 audioplayer;
	final AudioItem audioItem;
	
	Audioplayer_1614570144_6db262b1e1$16(Audioplayer_1614570144_6db262b1e1 activity, AudioItem item) {
		audioplayer = activity;
		audioItem = item;
	}
	
	@Override
	public final void onLoaded(TrackData trackData) {
		Audioplayer_1614570144_6db262b1e1.access$3300(audioplayer, audioItem, trackData);
	}
	
	@Override
	public final void onError(String message, int status) {			
		// Only statuses -3 and -1 keep their message; other errors are ignored here.
		if(status == -3 || status == -1) {
			audioplayer.lastErrorMessage = message;
		}
	}
}
