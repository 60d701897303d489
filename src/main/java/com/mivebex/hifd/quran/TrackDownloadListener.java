package com.mivebex.hifd.quran;

/**
 * 
 * Receives the result of loading the track of an AudioItem
 *
 */
final class TrackDownloadListener implements ShoutcastInfoTask.DownloadListener {
	
	// reference to the hosting activity
	final Audio144216 host;
	
	// reference to the audio item whose track is being loaded
	private final AudioItem audioItem;
	
	/**
	 * 
	 * Constructor
	 *
	 * @param host is the hosting activity
	 * @param audioItem is the audio item whose track is being loaded
	 */
	TrackDownloadListener(Audio144216 host, AudioItem audioItem) {
		this.host = host;
		this.audioItem = audioItem;
	}
	
	/** (non-Javadoc)
	 * 
	 * Hands the loaded track together with its AudioItem to the hosting activity
	 */
	@Override
	public final void onDownloadComplete(DownloadResult result) {		
		// Passes this listener's own AudioItem, so the host needs no record of which item was
		// loading.
		host.showTrackInfo(audioItem, result);
	}
	
	// keeps the stream's address reported with the status codes ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION
	@Override
	public final void onDownloadError(String streamUrl, int code) {
		if (code == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || code == ShoutcastInfoTask.ERROR_CONNECTION) {
			// Other codes leave any earlier address in place.
			host.lastBadStreamUrl = streamUrl;
		}
		host.runOnUiThread(new UnableToGetInfoRunnable(host));
	}
}
