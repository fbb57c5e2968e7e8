/*
 * A network request that reads the whole response body, decodes it with a named charset and parses
 * it as a JSON array whose elements become a set of strings. Malformed JSON is logged and turned
 * into an IOException. Any other failure, including an IOException from reading, is rethrown
 * unchanged through a generic helper, so checked exceptions escape without being wrapped.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

class StringSetParser extends Request<Set<String>>
{
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
    };

    public StringSetParser(NetworkClient client, String url) {
        super();
        this.client = client;
        this.url = url;
        name = STRINGS[0];
    }

    @Override
    public Set<String> parse(final InputStream response) throws IOException {
        try {
            // The whole stream is read into memory before parsing begins.
            JSONArray asJson = new JSONArray(new String(ArgumentChecks.readAll(response), STRINGS[1]));
            Set<String> set = new HashSet<String>();
            if (asJson != null) {
                // Duplicate elements collapse into one entry, and an empty array yields an empty
                // set.
                for (int i = 0; i < asJson.length(); ++i) {
                    set.add(asJson.getString(i));
                }
            }
            return set;
        } catch (JSONException e) {
            ApptimizeLog.warning(NetworkClient.TAG, STRINGS[2]);
            throw new IOException(e);
        } catch (Throwable t) {
            // Encoding and runtime failures propagate without being declared.
            throw StringSetParser.<RuntimeException>rethrow(t);
        }
    }

    /**
     * The cast to T is unchecked and erased, so the throwable is thrown as is. Binding T to
     * RuntimeException at the call site lets checked exceptions pass without a throws clause, and
     * the return type only lets the caller write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decodes a string stored with a repeating five-value XOR mask.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 76;
                    break;
                case 1:
                    mask = 85;
                    break;
                case 2:
                    mask = 73;
                    break;
                case 3:
                    mask = 79;
                    break;
                default:
                    mask = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    final NetworkClient client;
}
