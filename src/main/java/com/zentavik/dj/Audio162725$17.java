package com.zentavik.dj;

/**
 * Fills the track info edit fields for one track, then shows dialog 2 in place of dialog 3.
 */
final class Audio162725$17 implements TrackInfoListener
{
	final Audio162725 this$0;
	final AudioItem val$trackItem;

	Audio162725$17(Audio162725 activity, AudioItem trackItem)
	{
		this$0 = activity;
		val$trackItem = trackItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audio162725.access$5300(this$0);
		// Title and description always come from the track item, never from the fetched info.
		this$0.mEditedTrackInfoTitle = this.val$trackItem.title;
		if(trackInfo != null)
		{
			this$0.mEditedTrackInfoArtist = trackInfo.artist;
			this$0.mEditedTrackInfoAlbum = trackInfo.album;
			this$0.mEditedTrackInfoYear = trackInfo.year;
		}
		else
		{
			// A null result leaves empty strings, so these fields never end up null on this path.
			this$0.mEditedTrackInfoArtist = this$0.mEditedTrackInfoAlbum = this$0.mEditedTrackInfoYear = "";
		}
		this$0.mEditedTrackInfoShoutcast = "";
		this$0.mEditedTrackInfoDescription = this.val$trackItem.description;
		Audio162725.access$5100(this$0);
		// The flag is set before dialog 2 is shown.
		this$0.mTrackInfoShowing = true;
		Audio162725.access$5500(this$0);
		this$0.showDialog(2);
	}
}
