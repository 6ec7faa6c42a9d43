package com.dalredor.mp3akustikindonesia;

/**
 * Fallback that opens the info dialog with only the title and location when no tag data can be
 * used.
 */
final class Audioplayer_1614570144_6db262b1e1$18 implements Runnable {
	
	final Audioplayer_1614570144_6db262b1e1 audioplayer;
	final AudioItem audioItem;
	
	Audioplayer_1614570144_6db262b1e1$18(Audioplayer_1614570144_6db262b1e1 activity, AudioItem item) {
		audioplayer = activity;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		// Unlike the info callback, both helpers run before the fields are filled, so that order
		// must not matter to them.
		Audioplayer_1614570144_6db262b1e1.access$5300(audioplayer);
		Audioplayer_1614570144_6db262b1e1.access$5500(audioplayer);
		audioplayer.infoTitle = audioItem.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoLocation = audioItem.location;
		Audioplayer_1614570144_6db262b1e1.access$5100(audioplayer);
		audioplayer.showTrackInfo = true;
		audioplayer.showDialog(2);
	}
}
