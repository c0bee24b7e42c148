/*
 * Fetches a URL with one GET and returns the response body decoded as UTF-8. It returns null when
 * the status is not 200 or when any IOException occurs.
 */
package com.ixsavio.juhe.location.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 网络请求
 */
final class HttpUtils {

    /**
     * GET 请求, 返回响应内容; 没有响应时返回 null
     */
    static String get(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read are each bounded to 5 seconds, and a timeout surfaces as an
            // IOException, so the caller gets null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // getResponseCode sends the request. Any status other than 200 yields null without the
            // body being read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // The finally block disconnects on every exit path, including both null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
