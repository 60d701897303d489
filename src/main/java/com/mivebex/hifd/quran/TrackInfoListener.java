/*
 * Single callback through which a track-info task hands over its result.
 */
package com.mivebex.hifd.quran;

/**
 * Receives the tags that AssetDescriptorTask or StreamInfoTask read, or null when the track could
 * not be read.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackMetadata metadata);
}
