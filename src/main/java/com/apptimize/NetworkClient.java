/*
 * Performs HTTP requests for the SDK and reports each outcome through a callback. Every public
 * entry point wraps its URL in a request object and hands it to executeRequest. That method checks
 * connectivity, opens the connection, sets the headers, optionally writes a body, and then picks a
 * callback method from the response code or the exception. Header names, header values and log
 * texts all come from the strings table built in the static initializer. All entry points are
 * synchronized on the instance, so one client runs its requests one at a time.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkClient {
    /**
     * Positional table of header names, header values and log texts, filled once by the static
     * initializer; every index from 0 to 25 is read in this class.
     */
    private static final String[] strings;
    final Settings settings;
    final Random random;
    final String appKey;
    private final AppInfo appInfo;
    private final ConfigContext sdkContext;
    private final ConnectivityChecker connectivity;
    static final String TAG = NetworkClient.class.getSimpleName();
    public static boolean debugMode = false;
    static boolean omitBlock;

    public NetworkClient(Settings settings, Random random, AppInfo appInfo, String appKey, ConfigContext sdkComponents, ConnectivityChecker connectivityChecker) {
        this.settings = settings;
        this.random = random;
        this.appInfo = appInfo;
        this.appKey = appKey;
        this.sdkContext = sdkComponents;
        this.connectivity = connectivityChecker;
    }

    /**
     * Reads the whole stream and decodes the bytes with the charset named by strings[0] before
     * parsing. Malformed JSON is logged and yields null, while read errors are rethrown unchecked
     * through sneakyThrow.
     */
    JSONObject parseJson(InputStream inputStream) {
        try {
            return new JSONObject(new String(ArgumentChecks.readAll(inputStream), strings[0]));
        } catch (JSONException e) {
            ApptimizeLog.debug(TAG, strings[1], e);
            return null;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Four headers are always set: one joins a prefix, the app name and the version info from
     * StringUtils; one carries the app key; two use constant values. The fifth header is added
     * only when headerValue is non-null.
     */
    private void applyHeaders(HttpURLConnection connection, String headerValue) {
        connection.setRequestProperty(strings[25], strings[24] + this.appInfo.name + strings[20] + StringUtils.versionInfo());
        connection.setRequestProperty(strings[23], this.appKey);
        connection.setRequestProperty(strings[18], strings[22]);
        connection.setRequestProperty(strings[19], strings[17]);
        if (headerValue != null) {
            connection.setRequestProperty(strings[21], headerValue);
        }
    }

    /**
     * Connectivity is checked first, so when offline no connection is opened and only onOffline is
     * called.
     */
    private synchronized <T> void executeRequest(Request<T> request, ResponseCallback<T> callback) {
        if (connectivity.isOffline()) {
            callback.onOffline();
            return;
        }
        ApptimizeLog.debug(TAG, strings[16] + request.name + strings[10] + request.url);
        MethodTracer.logMessage(strings[3] + request.name + strings[2] + request.url);
        HttpURLConnection connection = null;
        try {
            // openConnection rethrows IO errors unchecked, but the IOException handler below still
            // catches them because a catch clause matches on the runtime type.
            connection = openConnection(new URL(request.url));
            applyHeaders(connection, request.headerValue);
            // This method is the default and is replaced only when the request carries a body.
            connection.setRequestMethod(strings[14]);
            if (request.body != null) {
                // setDoOutput has to be set before getOutputStream is called; with a body, the
                // method from strings[7] and an extra header are set.
                connection.setDoOutput(true);
                connection.setRequestMethod(strings[7]);
                connection.setRequestProperty(strings[11], strings[8]);
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                byte[] bytes = ArgumentChecks.serialize(request.body);
                // An empty serialized body is reported to the error reporter but is still written.
                if (bytes.length == 0) {
                    this.sdkContext.getErrorReporter().report(ErrorCode.EMPTY_BODY);
                }
                dataOutputStream.write(bytes);
                dataOutputStream.flush();
                dataOutputStream.close();
            }
            int responseCode = connection.getResponseCode();
            // 304 skips parsing and calls onNotModified, and 200 parses the stream through the
            // request's own parse. Every other status is logged and treated as a failure.
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                ApptimizeLog.debugForced(TAG, strings[4] + request.name);
                callback.onNotModified();
            } else if (responseCode == HttpURLConnection.HTTP_OK) {
                // The finally block disconnects this connection after onSuccess returns, so the
                // callback has to read what it needs from it before returning.
                callback.onSuccess(request.parse(new BufferedInputStream(connection.getInputStream())), connection);
            } else {
                ApptimizeLog.warningForced(TAG, strings[15] + request.name + strings[6] + responseCode);
                callback.onFailure();
            }
        } catch (MalformedURLException e) {
            ApptimizeLog.warning(TAG, strings[5] + request.name + strings[12], e);
            callback.onFailure();
        } catch (IOException e) {
            ApptimizeLog.warning(TAG, strings[9] + request.name + strings[13], e);
            callback.onFailure();
        } finally {
            // connection stays null when the URL is malformed or opening it fails, and then there
            // is nothing to disconnect.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * IO errors escape unchecked through sneakyThrow instead of being declared.
     */
    public HttpURLConnection openConnection(URL url) {
        try {
            return (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public synchronized HttpURLConnection sendRequest(String url, String extra) {
        // executeRequest completes on this thread, so the reference is read after the callback has
        // run. If nothing was stored, for example when offline, the result is null.
        AtomicReference reference = new AtomicReference();
        executeRequest(new RawResponseTask(this, url, extra), new ConnectionCallback(this, reference));
        return (HttpURLConnection) reference.get();
    }

    public synchronized void fetchStringSet(String url, ResponseCallback<Set<String>> responseCallback) {
        // Same flow as the JSON fetches, but the StringSetParser turns the response body into a
        // set of strings.
        executeRequest(new StringSetParser(this, url), responseCallback);
    }

    public synchronized void fetchJson(String url, String extra, ResponseCallback<JSONObject> responseCallback) {
        executeRequest(new JsonResponseTask(this, url, extra), responseCallback);
    }

    public synchronized void postJson(String url, String extra, ResponseCallback<JSONObject> responseCallback) {
        // Whether a body is written depends on the body field of the PostJsonRequest, which
        // executeRequest checks.
        executeRequest(new PostJsonRequest(this, url, extra), responseCallback);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e) so that the
        // compiler treats the branch as ending.
        throw (T) thrown;
    }

    // Reverses the five-value XOR applied to string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        while (index < chars.length) {
            int mask;
            // Positions 0, 5 and 10 use mask 63, and position 3 uses 75.
            switch (index % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 117;
                    break;
                case 2:
                    mask = 60;
                    break;
                case 3:
                    mask = 75;
                    break;
                default:
                    mask = 103;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        }
        return new String(chars).intern();
    }

    static {
        // Each entry is decoded once at class load, before any request can read the table.
        String[] decoded = new String[26];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
    }
}
