/*
 * Stores a dynamic variable's value, taken from its SetDynVarTask owner, into
 * Apptimize.dynamicVars, keyed by the variable. It runs after SetDynVarTask queues it. It is
 * skipped when sdkSwitch exists and its log call returns true.
 */
package com.apptimize;

class StoreDynVarTask extends Describable
{
    private static final String logTag = unmask("");
    final SetDynVarTask owner;
    
    StoreDynVarTask(final SetDynVarTask owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, logTag)) {
            return;
        }
        // A later value for the same variable replaces the earlier one.
        Apptimize.dynamicVars.put(this.owner.dynVar, this.owner.value);
    }

    // Stored strings are XOR-masked with a five-step key and unmasked at class load.
    private static String unmask(final String masked) {
        // Each char is XORed in place with the key for its position, and an empty input yields an
        // empty string.
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
