/*
 * Copies four tags from a MediaMetadataRetriever once, at construction, into final fields, so the
 * retriever can be released right after.
 */
package com.mivebex.hifd.quran;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file as MediaMetadataRetriever reads them; a missing tag is "".
 */
class TrackMetadata {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        // extractMetadata gives null for an absent tag; mapping that to "" keeps every field
        // non-null.
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
