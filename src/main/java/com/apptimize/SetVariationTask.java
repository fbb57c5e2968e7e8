/*
 * Records which variation method name is mapped to an experiment. Both values are read from the
 * VariationController owner and put into Apptimize.variationMethods. When sdkSwitch exists and its
 * log call returns true, nothing is stored.
 */
package com.apptimize;

class SetVariationTask extends Describable
{
    private static final String logTag = unmask("");
    final VariationController owner;
    
    SetVariationTask(final VariationController owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        if (Apptimize.sdkSwitch != null && Apptimize.sdkSwitch.log(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, logTag)) {
            return;
        }
        // put replaces any earlier method name for the same experiment, so the last task to run
        // wins.
        Apptimize.variationMethods.put(this.owner.experimentName, this.owner.variationMethodName);
    }

    // Stored strings are XOR-masked with a five-step key and unmasked at class load.
    private static String unmask(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 74;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 105;
                    break;
                default:
                    key = 109;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
