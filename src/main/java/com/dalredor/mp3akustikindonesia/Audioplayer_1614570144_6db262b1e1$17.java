package com.dalredor.mp3akustikindonesia;

/**
 * Shows the info dialog for an item once its track info arrives, closing the progress dialog
 * first.
 */
final class Audioplayer_1614570144_6db262b1e1$17 implements InfoCallback {
	
	final Audioplayer_1614570144_6db262b1e1 audioplayer;
	final AudioItem audioItem;
	
	Audioplayer_1614570144_6db262b1e1$17(Audioplayer_1614570144_6db262b1e1 activity, AudioItem item) {
		audioplayer = activity;
		audioItem = item;
	}
	
	@Override
	public final void onInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
		Audioplayer_1614570144_6db262b1e1.access$5300(audioplayer);
		audioplayer.infoTitle = audioItem.title;
		// A null result still opens the dialog, with empty artist, album and year in place of the
		// tag fields.
		if(null != trackInfo) {
			audioplayer.infoArtist = trackInfo.artist;
			audioplayer.infoAlbum = trackInfo.album;
			audioplayer.infoYear = trackInfo.year;
		}
		else {
			audioplayer.infoArtist = "";
			audioplayer.infoAlbum = "";
			audioplayer.infoYear = "";
		}
		audioplayer.infoComment = "";
		audioplayer.infoLocation = audioItem.location;
		Audioplayer_1614570144_6db262b1e1.access$5100(audioplayer);
		audioplayer.showTrackInfo = true;
		Audioplayer_1614570144_6db262b1e1.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
}
