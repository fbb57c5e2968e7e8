/*
 * Supplies the Messenger held by the Apptimize singleton; when there is none it logs an error
 * under ApptimizeService's tag and still returns null.
 */
package com.apptimize;

import android.os.Messenger;

class MessengerValue extends ValueSource<Messenger> {
    /**
     * Log text built once in the static block when the class loads.
     */
    private static final String errorMessage;

    final ApptimizeService service;

    MessengerValue(ApptimizeService service) {
        this.service = service;
    }

    @Override
    public Messenger get() {
        Messenger messenger = Apptimize.getInstance().getMessenger();
        if(messenger == null) {
            ApptimizeLog.error(ApptimizeService.TAG, errorMessage);
        }

        return messenger;
    }

    // Decodes the XOR-obfuscated message.
    static {
        // Each character is XORed with one of five keys picked by its position mod 5, cycling
        // every five characters; the result is interned and stored in errorMessage.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        errorMessage = new String(chars).intern();
    }
}
