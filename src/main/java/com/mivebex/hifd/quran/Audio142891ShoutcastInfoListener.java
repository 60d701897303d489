/*
 * Forwards a ShoutcastInfoTask outcome for one audio item to its Audio142891 screen. A completed
 * download goes to showTrackInfo. An error may first record the stream address in
 * lastBadStreamUrl, and then always queues an error task through runOnUiThread.
 */
package com.mivebex.hifd.quran;

final class Audio142891ShoutcastInfoListener implements ShoutcastInfoTask.DownloadListener {
	final Audio142891 outer;
	final AudioItem audioItem;

	Audio142891ShoutcastInfoListener(Audio142891 audio142891, AudioItem audioItem) {
		outer = audio142891;
		this.audioItem = audioItem;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onDownloadError(String streamUrl, int response) {
		// Only these two responses keep the stream's address; other errors are dropped.
		if (response == ShoutcastInfoTask.ERROR_NOT_STATUS_PAGE || response == ShoutcastInfoTask.ERROR_CONNECTION) {
			outer.lastBadStreamUrl = streamUrl;
		}
		outer.runOnUiThread(new Audio142891TrackInfoErrorTask(outer));
	}
}
