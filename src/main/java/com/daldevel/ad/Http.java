/*
 * Performs blocking HTTP GET or form-encoded POST requests through Apache HttpClient and returns
 * the body as a string, a JSONObject or a file on disk. Each public fetch call goes through
 * fetchUrl, which fills in a User-Agent header if absent, builds a fresh client with timeouts, an
 * optional host:port proxy, a TLS scheme on port 443 and wider 301/302 redirect following, then
 * sends GET or POST depending on whether form data is given. Any final status other than 200
 * becomes an IOException before the body is read. Helper methods report the system proxy and a
 * WebView user agent string, which callers can pass back into the fetch methods.
 */
package com.daldevel.ad;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class Http {
    private static final String TAG = "http";
    /**
     * Milliseconds used by the overloads without a timeout argument, applied to both connecting
     * and waiting for data.
     */
    private static final int DEFAULT_TIMEOUT = 5000;

    /**
     * Returns "host:port" only when the caller holds ACCESS_NETWORK_STATE, a network is active and
     * a non-blank default proxy host is set, otherwise null. The port falls back to 80 when the
     * reported port is not positive, so host "proxy" with port -1 gives "proxy:80".
     */
    public static String getProxy(Context context) {
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null) {
                String h = Proxy.getDefaultHost();
                if (h != null && !h.trim().equals("")) {
                    int port = 80;
                    if (Proxy.getDefaultPort() > 0) {
                        port = Proxy.getDefaultPort();
                    }
                    return h + ":" + port;
                }
            }
        }
        return null;
    }

    /**
     * The one timeout value sets both the connect timeout and the socket read timeout.
     */
    private static DefaultHttpClient buildHttpClient(String proxy, int timeout) {
        HttpParams hp = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(hp, timeout);
        HttpConnectionParams.setSoTimeout(hp, timeout);
        final DefaultHttpClient client = new DefaultHttpClient(hp);

        // If the TLS factory cannot be built, the error is only logged and the client keeps its
        // default https scheme.
        try {
            client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", new MySslSocketFactory(), 443));

        } catch (Exception e) {
            Log.w(TAG, e);
        }
        client.setRedirectHandler(new DefaultRedirectHandler() {
            @Override
            public boolean isRedirectRequested(HttpResponse response,
                                               HttpContext context) {
                // The default handler can decline a 301 or 302 (it does so for POST requests).
                // This override follows every 301 and 302, while other status codes keep the
                // default decision.
                boolean ret = super.isRedirectRequested(response, context);
                if (!ret) {
                    int sc = response.getStatusLine().getStatusCode();
                    if (HttpStatus.SC_MOVED_PERMANENTLY == sc
                            || HttpStatus.SC_MOVED_TEMPORARILY == sc) {
                        ret = true;
                    }
                }
                return ret;
            }
        });
        if (proxy != null) {
            // Expects the "host:port" form that getProxy produces. "proxy:8080" gives host proxy
            // with port 8080, while "proxy:abc" or plain "proxy" give a host with no explicit
            // port. Any parts after a second colon are ignored.
            String[] sa = proxy.split(":");
            HttpHost hh;
            if (sa.length > 1) {
                try {
                    int port = Integer.parseInt(sa[1]);
                    hh = new HttpHost(sa[0], port);
                } catch (NumberFormatException e) {
                    hh = new HttpHost(sa[0]);
                }
            } else {
                hh = new HttpHost(sa[0]);
            }
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, hh);
        }
        return client;
    }

    /**
     * Null or empty data means GET. Otherwise each entry becomes a field of a UTF-8
     * application/x-www-form-urlencoded POST body. Headers are applied with setHeader, so each key
     * replaces any earlier header of the same name.
     */
    private static HttpUriRequest buildRequest(String url, Map<String, String> data,
                                               Map<String, String> headers) throws UnsupportedEncodingException {

        HttpUriRequest request;
        if (data == null || data.size() == 0) {
            request = new HttpGet(url);
        } else {
            HttpPost post = new HttpPost(url);
            List<NameValuePair> form = new ArrayList<NameValuePair>();
            for (Entry<String, String> entry : data.entrySet()) {
                form.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            UrlEncodedFormEntity body = new UrlEncodedFormEntity(form, "utf-8");
            post.setEntity(body);
            request = post;

        }
        if (headers != null) {
            for (Entry<String, String> entry : headers.entrySet()) {
                request.setHeader(entry.getKey(), entry.getValue());
            }
        }
        return request;
    }

    private static HttpResponse fetchUrl(String url,
                                         Map<String, String> data, Map<String, String> headers,
                                         String proxy, int timeout) throws UnsupportedEncodingException,
            IOException, ClientProtocolException {
        // A missing header map is replaced so a User-Agent can be added. A caller's map that lacks
        // User-Agent is modified in place.
        if (headers == null) {
            headers = new TreeMap<String, String>();
        }
        if (!headers.containsKey("User-Agent")) {
            // Falls back to the JVM's http.agent system property when the caller set no agent.
            headers.put("User-Agent", System.getProperty("http.agent"));
        }
        // A new client is built for every request, so no connection pool or cookie store is shared
        // between calls.
        DefaultHttpClient client = buildHttpClient(proxy, timeout);
        HttpUriRequest request = buildRequest(url, data, headers);
        return client.execute(request);
    }

    /**
     * Reads the whole entity into memory and decodes it as UTF-8, whatever charset the response
     * declares. Both streams are closed even when copying throws.
     */
    private static String getStringBody(HttpResponse response) throws IOException, UnsupportedEncodingException {
        HttpEntity entity = response.getEntity();
        InputStream is = entity.getContent();
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                copy(is, os);
                return new String(os.toByteArray(), "UTF-8");
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here, so callers
     * must close them.
     */
    private static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int count;
        while ((count = is.read(buf)) != -1) {
            os.write(buf, 0, count);
        }
    }

    public static JSONObject fetchJson(String uri, Map<String, String> data,
                                       Map<String, String> headers, String proxy) throws IOException,
            JSONException {
        return fetchJson(uri, data, headers, proxy, DEFAULT_TIMEOUT);
    }

    /**
     * The whole body must parse as a JSON object, so an array or non-JSON text throws
     * JSONException.
     */
    public static JSONObject fetchJson(String uri, Map<String, String> data,
                                       Map<String, String> headers, String proxy, int readTimeout)
            throws IOException, JSONException {
        return new JSONObject(fetchHtml(uri, data, headers, proxy, readTimeout));
    }

    public static String fetchHtml(String uri, Map<String, String> data,
                                   Map<String, String> headers, String proxy) throws IOException {
        return fetchHtml(uri, data, headers, proxy, DEFAULT_TIMEOUT);
    }

    /**
     * Only an exact 200 after redirects counts as success. For example, 204 or 304 throw an
     * IOException whose message includes the status line.
     */
    public static String fetchHtml(String uri, Map<String, String> data,
                                   Map<String, String> headers, String proxy, int readTimeout) throws IOException {
        HttpResponse response = fetchUrl(uri, data, headers, proxy, readTimeout);
        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("Invalid response from server: "
                    + status.toString());
        }
        return getStringBody(response);
    }

    public static void fetchFile(String uri, String proxy, File f) throws IOException {
        fetchFile(uri, proxy, f, DEFAULT_TIMEOUT);
    }

    /**
     * Always a GET, because no data or headers are passed, so the User-Agent comes from the
     * http.agent fallback.
     */
    public static void fetchFile(String uri, String proxy, File f, int readTimeout)
            throws IOException {
        HttpResponse response = fetchUrl(uri, null, null, proxy, readTimeout);
        StatusLine status = response.getStatusLine();
        if (status.getStatusCode() != HttpStatus.SC_OK) {
            throw new IOException("Invalid response from server: "
                    + status.toString());
        }
        HttpEntity entity = response.getEntity();
        InputStream is = entity.getContent();
        try {
            // The file is opened, and truncated, only after a 200 status, so a failed request
            // leaves an existing file untouched. An error during the copy leaves a partial file.
            OutputStream os = new FileOutputStream(f);
            try {
                copy(is, os);
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * On API 17 and above, uses the public static WebSettings.getDefaultUserAgent. Earlier
     * versions build WebSettings reflectively with a null WebView to read its agent string. If
     * that throws, a real WebView is created instead.
     */
    public static final String getDefaultUserAgent(Context context) {
        String defaultUserAgent;
        if (Build.VERSION.SDK_INT >= 17) {
            defaultUserAgent = NewApiWrapper.getDefaultUserAgent(context);
        } else {
            try {
                // Uses the non-public (Context, WebView) constructor. The finally block restores
                // accessibility whether or not instantiation throws.
                Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
                constructor.setAccessible(true);
                try {
                    WebSettings settings = constructor.newInstance(context, null);
                    defaultUserAgent = settings.getUserAgentString();
                } finally {
                    constructor.setAccessible(false);
                }
            } catch (Exception e) {
                defaultUserAgent = new WebView(context).getSettings().getUserAgentString();
            }
        }
        return defaultUserAgent;
    }

    /**
     * Keeps the API 17 method reference in its own class, so it is only resolved when the SDK_INT
     * check in getDefaultUserAgent passes.
     */
    @TargetApi(17)
    static class NewApiWrapper {
        static String getDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }

    /**
     * Creates TLS sockets from an SSLContext initialized with the platform default key managers,
     * trust managers and random source, instead of the Apache factory's own context.
     */
    private static final class MySslSocketFactory extends SSLSocketFactory {

        private final SSLContext mSslContext;

        public MySslSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super((KeyStore) null);
            mSslContext = SSLContext.getInstance("TLS");
            // Default key managers, trust managers and random source
            mSslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket() throws IOException {
            return mSslContext.getSocketFactory().createSocket();
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // Sockets layered over an existing connection, such as a proxy tunnel, are checked
            // against the host by the superclass hostname verifier, which throws on a mismatch
            // before the socket is returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }
    }
}
