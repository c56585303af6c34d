/*
 * Sends one form-encoded POST and hands back the response body as a string. sendPost builds the
 * body from the pairs, writes it, and reads the reply only on status 200. Every failure, from a
 * bad URL to a refused connection, turns into an empty string, so callers cannot tell an error
 * from an empty reply.
 */
package com.beltanex.base;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * post form data to the server and read its answer
 */
public class HttpRequest {

    /**
     * Posts the pairs form-encoded in UTF-8 (none when pairs is null) and returns the response
     * body, or "" on any failure.
     */
    public static String sendPost(String url, List<NameValuePair> pairs) {
        StringBuilder form = new StringBuilder();
        try {
            if (pairs != null) {
                // Each name and value is URL-encoded and joined with '&', e.g. pairs a="x y" and
                // b="c&d" give "a=x+y&b=c%26d"; a null name or value throws inside the try and so
                // yields "".
                for (NameValuePair pair : pairs) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("POST");
            // Output must be enabled before getOutputStream, which is where the connection is
            // opened.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != 200) {
                return "";
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
