/*
 * Blocks the calling thread on Apptimize.initLatch for up to the timeout set in the owning
 * UpdateMetaDataTask's options, then reports whether initialization finished in time. The wait
 * happens only when the config is enabled and a timeout is set. The timeout is clamped into the
 * range (0, 5000] milliseconds. If the latch is still open afterwards, the owner's StopReason
 * message is logged as an error. The verbose flag is read once at the start and controls which
 * extra messages are logged.
 */
package com.apptimize;

import java.util.concurrent.TimeUnit;

class AwaitUpdateTask extends Describable
{
    private static final String[] messages = { unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask(""), unmask("") };
    final UpdateMetaDataTask owner;
    
    AwaitUpdateTask(final UpdateMetaDataTask owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public void run() {
        // Read once so every branch below sees the same value, even if the static field changes
        // during the wait.
        final int verboseFlag = Apptimize.verboseFlag;
        if (Apptimize.config.getConfig().isEnabled()) {
            try {
                Long timeout = this.owner.options.getUpdateMetaDataTimeout();
                if (timeout != null) {
                    // Out-of-range values are replaced by the assignment inside the log argument,
                    // which sets timeout to 5000. So 0, -1 or 8000 all wait 5000 ms, while 3000
                    // waits 3000 ms. Moving or removing the log call would drop the clamp.
                    if (timeout <= 0L || timeout > 5000L) {
                        ApptimizeLog.infoForced(Apptimize.TAG, AwaitUpdateTask.messages[5] + timeout + AwaitUpdateTask.messages[4] + (timeout = 5000L) + "");
                    }
                    ApptimizeLog.debug(Apptimize.TAG, AwaitUpdateTask.messages[6] + timeout + AwaitUpdateTask.messages[0] + System.currentTimeMillis());
                    // await returns early once the latch reaches zero. On timeout it returns
                    // false, which is ignored here; the state is rechecked through getCount below.
                    Apptimize.initLatch.await(timeout, TimeUnit.MILLISECONDS);
                    ApptimizeLog.debug(Apptimize.TAG, AwaitUpdateTask.messages[7] + System.currentTimeMillis());
                    if (verboseFlag != 0) {
                        ApptimizeLog.debug(Apptimize.TAG, AwaitUpdateTask.messages[3]);
                    }
                }
                else {
                    ApptimizeLog.debug(Apptimize.TAG, AwaitUpdateTask.messages[3]);
                }
            }
            catch (InterruptedException ex) {
                // Restores the interrupt flag, which is cleared when InterruptedException is
                // thrown, so code further up the call stack can still see it.
                Thread.currentThread().interrupt();
                ApptimizeLog.warningForced(Apptimize.TAG, AwaitUpdateTask.messages[2], ex);
            }
            // A count of zero means initialization completed, either before or during the wait.
            if (Apptimize.initLatch.getCount() <= 0L) {
                return;
            }
            ApptimizeLog.errorForced(Apptimize.TAG, this.owner.reason.getMessage());
            if (verboseFlag == 0) {
                return;
            }
        }
        // Reached when the config is disabled, or when the latch is still open and verboseFlag is
        // nonzero. The extra verbose message is logged only if a timeout was set and the latch is
        // still open.
        if (this.owner.options.getUpdateMetaDataTimeout() == null || Apptimize.initLatch.getCount() <= 0L) {
            return;
        }
        ApptimizeLog.verboseForced(Apptimize.TAG, AwaitUpdateTask.messages[1]);
    }

    // Stored strings are XOR-masked with a five-step key and unmasked at class load.
    private static String unmask(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 127;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
