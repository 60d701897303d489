/*
 * Parses one comma-separated status line into listener counts, bitrate and title, and supplies one
 * shared empty result for "no status".
 */
package com.mivebex.hifd.quran;

/**
 * A SHOUTcast server's status, as its 7.html page gives it in one comma-separated line:
 * current listeners, stream status (1 online, 0 offline), peak listeners, max listeners, unique
 * listeners, bitrate and the song title, e.g. "3,1,7,32,2,128,Artist - Song".
 */
class DownloadResult {

    /**
     * The single empty instance: its counts are all 0 and its title is "".
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String streamTitle = "";

    /**
     * The result that stands for no status; callers compare with it by reference.
     */
    static DownloadResult empty() {
        return EMPTY;
    }

    /**
     * Returns null when the line has fewer than seven fields or a count is not a number. The title
     * is the rest of the line, so it may hold commas.
     */
    static DownloadResult parse(String line) {
        // A limit of 7 stops splitting after the sixth comma. "3,1,7,32,2,128,A, B" gives six
        // counts and the title "A, B". A line such as "3,1,7" gives three fields and null.
        String[] fields = line.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        DownloadResult result = new DownloadResult();
        // A field that is not a whole number, such as "x" or "", throws NumberFormatException, and
        // the half-filled result is dropped.
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is not parsed, so it may be empty.
        result.streamTitle = fields[6].trim();
        return result;
    }

    String getStreamTitle() {
        return streamTitle;
    }
}
