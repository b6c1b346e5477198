/*
 * Stand-in for the vendor REST client tw.com.anythingbetter.net.AnyRestClient, which can't be had.
 * Written from its callers (DataUpdateApi, ContractHelper.redirectUrl): a plain HttpURLConnection
 * client with a base URL, fixed request headers, a timeout in seconds, and the status, body and
 * headers of the last response kept for the caller to read. Redirects are not followed, so a
 * 301/302 and its Location reach the caller.
 */
package tw.com.anythingbetter.net;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AnyRestClient {

    private static final String CRLF = "\r\n";

    protected final Context context;
    private String baseUrl;
    private int timeoutSeconds = 30;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private int httpStatusCode;
    private String body;
    private Map<String, List<String>> responseHeaders;

    public AnyRestClient(Context context) {
        this.context = context;
    }

    /** Sets the base URL that every relative path is resolved against. */
    public void initialize(String baseUrl) throws MalformedURLException {
        new URL(baseUrl);
        this.baseUrl = baseUrl;
    }

    public void SetTimeout(int seconds) {
        timeoutSeconds = seconds;
    }

    /** Sets a header sent with every later request; a second call with the same name replaces it. */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getBody() {
        return body;
    }

    /** A header of the last response, e.g. "Location", or null. */
    public String getResponseHeader(String name) {
        if (responseHeaders == null) {
            return null;
        }
        for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                return entry.getValue().get(0);
            }
        }
        return null;
    }

    public void get(String uri) throws IOException {
        execute("GET", uri, null, null);
    }

    /** Posts a form-encoded string as given. */
    public void post(String uri, String postBody) throws IOException {
        execute("POST", uri, "application/x-www-form-urlencoded; charset=utf-8", postBody.getBytes("UTF-8"));
    }

    public void postJSON(String uri, String json) throws IOException {
        execute("POST", uri, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    public void postJSON(String uri, JSONObject json) throws IOException {
        postJSON(uri, json.toString());
    }

    public void postJSON(String uri, JSONArray json) throws IOException {
        postJSON(uri, json.toString());
    }

    public void putJSON(String uri, String json) throws IOException {
        execute("PUT", uri, "application/json; charset=utf-8", json.getBytes("UTF-8"));
    }

    /** Posts one file as multipart/form-data, in a part named "file". */
    public void postFile(String uri, String filePath) throws IOException {
        File file = new File(filePath);
        String boundary = "----AnyRestClient" + System.currentTimeMillis();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + boundary + CRLF).getBytes("UTF-8"));
        out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + CRLF).getBytes("UTF-8"));
        out.write(("Content-Type: application/octet-stream" + CRLF + CRLF).getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        out.write((CRLF + "--" + boundary + "--" + CRLF).getBytes("UTF-8"));
        execute("POST", uri, "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    /** Opens the connection; AnyRestClientWithoutSSL changes how HTTPS is checked. */
    protected HttpURLConnection open(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    private String resolve(String uri) {
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            return uri;
        }
        if (baseUrl.endsWith("/") || uri.startsWith("/")) {
            return baseUrl + uri;
        }
        return baseUrl + "/" + uri;
    }

    private void execute(String method, String uri, String contentType, byte[] data) throws IOException {
        httpStatusCode = 0;
        body = null;
        responseHeaders = null;
        HttpURLConnection connection = open(new URL(resolve(uri)));
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(timeoutSeconds * 1000);
            connection.setReadTimeout(timeoutSeconds * 1000);
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (data != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Not in streaming mode: the JDK connection would then drop the body of a 401.
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            httpStatusCode = connection.getResponseCode();
            responseHeaders = connection.getHeaderFields();
            InputStream in = httpStatusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try {
                    copy(in, buffer);
                } finally {
                    in.close();
                }
                body = buffer.toString("UTF-8");
            } else {
                body = "";
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
