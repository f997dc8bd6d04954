/*
 * HTTP helpers built on HttpURLConnection. WebRequester.request POSTs a UTF-8 body and returns a
 * WebResponse holding the status, the whole body and the headers; it throws WebRequestException
 * only on I/O failure. FileDownloader.download GETs a URL into a file and reports success and
 * status in a DownloadResult instead of throwing. Both read the full body into memory through
 * PlatformUtils.streamToArray and always disconnect in a finally block.
 */
package com.quaratra.griffin;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class Network {

    public static class WebResponse {
        public final int code;
        public final byte[] body;
        /**
         * Keys are case-insensitive, so header("content-type") finds Content-Type, and names that
         * differ only in case share one entry.
         */
        private final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

        WebResponse(HttpURLConnection connection, byte[] body) throws IOException {
            this.code = connection.getResponseCode();
            this.body = body;

            for (String name : connection.getHeaderFields().keySet()) {
                // The status line is listed under a null name
                if (name != null) {
                    headers.put(name, connection.getHeaderField(name));
                }
            }
        }

        public String header(String name) {
            return headers.get(name);
        }
    }

    public static class WebRequester {

        /**
         * POSTs the request and returns the response whatever its status; an error status still
         * gives the body the server sent.
         */
        public static WebResponse request(String url, String request) throws WebRequestException {
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(request.getBytes("UTF-8"));
                os.close();

                // A status of 400 or above is read from the error stream, for example the body of
                // a 404 page. That stream can be null, which leaves the body empty.
                InputStream is = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] body = new byte[0];

                if (is != null) {
                    body = PlatformUtils.streamToArray(is);
                    is.close();
                }

                // The response is built before the finally block disconnects, so the code and
                // headers are read while the connection is still open.
                return new WebResponse(connection, body);
            } catch (IOException e) {
                // Any I/O failure, whether while connecting, writing or reading, becomes one
                // checked exception that names the URL.
                throw new WebRequestException("Request to " + url + " failed", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    public static class DownloadResult {
        public final boolean success;
        public final int statusCode;

        DownloadResult(boolean success, int statusCode) {
            this.success = success;
            this.statusCode = statusCode;
        }
    }

    public static class FileDownloader {

        /**
         * Only status 200 writes the file. A failure to connect or to write gives status 0.
         */
        public static DownloadResult download(String url, String targetPath) {
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                // getResponseCode sends the request, which is a GET because no method is set.
                int status = connection.getResponseCode();

                // For example, a 404 or 304 returns that status with success false and no file
                // written.
                if (status != HttpURLConnection.HTTP_OK) {
                    return new DownloadResult(false, status);
                }

                InputStream is = connection.getInputStream();
                // Opening the stream creates or truncates targetPath.
                FileOutputStream os = new FileOutputStream(targetPath);

                try {
                    os.write(PlatformUtils.streamToArray(is));
                } finally {
                    // Both streams are closed even if the write fails, and that IOException then
                    // reaches the catch below.
                    os.close();
                    is.close();
                }

                return new DownloadResult(true, status);
            } catch (IOException e) {
                PlatformUtils.logException(e, "download of " + url + " failed");
                return new DownloadResult(false, 0);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
