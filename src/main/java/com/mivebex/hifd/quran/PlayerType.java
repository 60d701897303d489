/*
 * Lists the single way remote tracks are played.
 */
package com.mivebex.hifd.quran;

/** How remote tracks are played: streamed from their address. */
public enum PlayerType {
    STREAM
}
