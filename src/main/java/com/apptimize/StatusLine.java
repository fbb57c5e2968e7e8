/*
 * Parses a status line into a three-digit code and a reason phrase, and formats them back as the
 * code followed by the phrase. parse checks the prefix to pick where the code begins, reads
 * exactly three digits, then takes everything after one separating space as the phrase. Any
 * mismatch throws ProtocolException, whose message is the offending line appended to a decoded
 * string.
 */
package com.apptimize;

import java.net.ProtocolException;

public final class StatusLine {

    private final static String[] strings = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};

    public final int statusCode;
    public final String reasonPhrase;

    public StatusLine(final int statusCode, final String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    /**
     * Parses a status line into its code and reason phrase.
     * Returns null for null input and throws ProtocolException if the line is malformed.
     */
    public static StatusLine parse(String statusLine) throws ProtocolException {
        if (statusLine == null) {
            return null;
        }

        int codeStart;
        // For this prefix the code starts at index 9, after eight leading chars and a required
        // space at index 8.
        if (statusLine.startsWith(strings[6])) {
            if (statusLine.length() < 9 || statusLine.charAt(8) != ' ') {
                throw new ProtocolException(strings[4] + statusLine);
            }
            codeStart = 9;
        } else if (statusLine.startsWith(strings[2])) {
            // This prefix puts the code at index 4, with no space check before it.
            codeStart = 4;
        } else {
            throw new ProtocolException(strings[3] + statusLine);
        }
        // At least three chars must follow codeStart; with codeStart 9, a line of length 11 is
        // rejected and one of length 12 is accepted.
        if (statusLine.length() < codeStart + 3) {
            throw new ProtocolException(strings[0] + statusLine);
        }

        int code;
        try {
            // Exactly three chars are read, and ones that do not parse as an integer become a
            // ProtocolException.
            code = Integer.parseInt(statusLine.substring(codeStart, codeStart + 3));
        } catch (NumberFormatException e) {
            throw new ProtocolException(strings[1] + statusLine);
        }

        // A line that ends right after the code yields an empty phrase rather than null.
        String message = "";
        if (statusLine.length() > codeStart + 3) {
            // Anything after the code must begin with a space, which is dropped; for example, with
            // codeStart 4 the phrase starts at index 8.
            if (statusLine.charAt(codeStart + 3) != ' ') {
                throw new ProtocolException(strings[5] + statusLine);
            }
            message = statusLine.substring(codeStart + 4);
        }

        return new StatusLine(code, message);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(statusCode);
        // A null phrase can only come from the constructor; in that case just the code is printed.
        if (reasonPhrase != null) {
            result.append(' ').append(reasonPhrase);
        }
        return result.toString();
    }

    // decodes a string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 107;
                    break;
            }
            // Each char is XORed with one of five keys chosen by its index mod 5, so index 7 uses
            // the case 2 key.
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
