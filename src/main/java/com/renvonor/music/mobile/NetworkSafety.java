package com.renvonor.music.mobile;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The check every remote fetch passes before each hop connects: artwork, the audio cache server and
 * the downloader.
 */
final class NetworkSafety {
    private NetworkSafety() {}

    /** Only http and https URLs with a host may be fetched. */
    static void validate(Context context, URL url) throws IOException {
        String scheme = url.getProtocol().toLowerCase(Locale.ROOT);
        if (!(scheme.equals("http") || scheme.equals("https")) || url.getHost() == null || url.getHost().isEmpty())
            throw new IOException("不支持的网络地址: " + url);
    }

    /**
     * GET that follows at most five redirects by hand, validating every hop; returns the connection
     * once it answers 2xx and throws for any other answer.
     */
    static HttpURLConnection open(Context context, String value) throws IOException {
        URL url = new URL(value);
        for (int redirect = 0; redirect <= 5; redirect++) {
            validate(context, url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status >= 200 && status < 300) return connection;
            connection.disconnect();
            if (status < 300 || status >= 400 || location == null) throw new IOException("HTTP " + status);
            url = new URL(url, location);
        }
        throw new IOException("重定向次数过多");
    }
}
