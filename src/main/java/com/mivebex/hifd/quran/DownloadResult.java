package com.mivebex.hifd.quran;

/**
 * A SHOUTcast server's status line (its 7.html page): listeners, online flag, bitrate and the
 * stream's current title. empty() stands for no result.
 */
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String streamTitle = "";

    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /** Parses "current,online,peak,max,unique,bitrate,title" (the title may hold commas). */
    static DownloadResult parse(String statusLine) {
        String[] fields = statusLine.split(",", 7);
        DownloadResult result = new DownloadResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.online = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.streamTitle = (fields.length > 6) ? fields[6].trim() : "";
        return result;
    }
}
