package com.zentavik.dj;

/**
 * Web request callback bound to a single track item.
 */
final class Audio162725$16 implements WebRequest.Callback
{
	final Audio162725 this$0;
	final AudioItem val$trackItem;

	Audio162725$16(Audio162725 activity, AudioItem trackItem)
	{
		this$0 = activity;
		val$trackItem = trackItem;
	}

	@Override
	public final void onResult(RequestParams requestParams)
	{
		Audio162725.access$3300(this$0, this.val$trackItem, requestParams);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 record the URL; every other code is ignored.
		if(errorCode == -3 || errorCode == -1) this$0.mLastBadHtml = url;
	}
}
