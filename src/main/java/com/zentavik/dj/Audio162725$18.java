package com.zentavik.dj;

/**
 * Fallback that opens the edit dialog with only the track's title and description.
 */
final class Audio162725$18 implements Runnable
{
	final Audio162725 this$0;
	final AudioItem val$trackItem;

	Audio162725$18(Audio162725 activity, AudioItem trackItem)
	{
		this$0 = activity;
		val$trackItem = trackItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio162725.access$5300(this$0);
		// This call runs here before the fields are filled, unlike the listener path.
		Audio162725.access$5500(this$0);
		this$0.mEditedTrackInfoTitle = this.val$trackItem.title;
		this$0.mEditedTrackInfoArtist = "";
		this$0.mEditedTrackInfoAlbum = "";
		this$0.mEditedTrackInfoYear = "";
		this$0.mEditedTrackInfoShoutcast = "";
		this$0.mEditedTrackInfoDescription = this.val$trackItem.description;
		Audio162725.access$5100(this$0);
		this$0.mTrackInfoShowing = true;
		this$0.showDialog(2);
	}
}
