/*
 * Fetches one file over HttpURLConnection and streams it to external storage, disconnecting
 * whatever the outcome.
 */
package com.lorvirex.common.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImage {

    /**
     * Downloads url to external storage dir + fileName (dir is made if missing) and answers
     * "SUCCESS"; a failed connection or a reply other than 200 throws.
     */
    public static String down_file(String url, String dir, String fileName) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode sends the request; a 404 or 500 throws before any folder or file is
            // made.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            // dir is joined as plain text, so it needs its own leading separator: "/mw" gives
            // <root>/mw.
            File folder = new File(Environment.getExternalStorageDirectory() + dir);
            // The result is not checked; if the folder is still missing, FileOutputStream throws.
            folder.mkdirs();
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(new File(folder, fileName))) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            }
            return "SUCCESS";
        } finally {
            conn.disconnect();
        }
    }
}
