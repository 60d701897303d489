package com.mivebex.hifd.quran;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the status page (7.html) of the SHOUTcast server of a live stream's address. */
public class ShoutcastInfoTask extends ProgressTask<String> {

    public ShoutcastInfoTask(ProgressListener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... addresses) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(addresses[0]), "/7.html").openConnection();
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                page.append(line);
            }
            return DownloadResult.parse(page.toString().replaceAll("<[^>]*>", ""));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
