/*
 * Blocking HTTP helpers over HttpURLConnection: httpPost sends form-encoded pairs and httpGet
 * fetches a URL. Both go through open(), which sets the timeouts, and read(), which returns the
 * reply body as UTF-8 text and disconnects. An IOException is logged and turned into an empty
 * string, so callers cannot tell an error from an empty reply.
 */
package com.dorvafen.net;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

public class NetUtils
{
    /**
     * Milliseconds, applied to both connecting and reading.
     */
    private static final int TIMEOUT = 10000;

    // 以表单方式 POST 参数，返回响应内容，失败时返回 ""
    public static String httpPost(String url, List<NameValuePair> params)
    {
        try
        {
            StringBuilder body = new StringBuilder();
            // Joins URL-encoded name=value pairs with '&' and sends a null value as empty; for
            // example (a, "x y") and (b, null) give a=x+y&b=.
            for (NameValuePair pair : params)
            {
                if (body.length() > 0)
                {
                    body.append('&');
                }
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }

            HttpURLConnection conn = open(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            return read(conn);
        }
        catch (IOException e)
        {
            Log.e("NetUtils", "httpPost " + url, e);
            return "";
        }
    }

    // GET 请求，返回响应内容，失败时返回 ""
    public static String httpGet(String url)
    {
        try
        {
            return read(open(url));
        }
        catch (IOException e)
        {
            Log.e("NetUtils", "httpGet " + url, e);
            return "";
        }
    }

    private static HttpURLConnection open(String url) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        return conn;
    }

    private static String read(HttpURLConnection conn) throws IOException
    {
        try
        {
            // From status 400 up the error stream is read, so the server's error body is returned
            // instead of an exception; a null error stream yields an empty string.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while (in != null && (n = in.read(chunk)) != -1)
            {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString("UTF-8");
        }
        finally
        {
            conn.disconnect();
        }
    }
}
