/*
 * Reports the outcome of one fetch in a group of fetches that share a single countdown. A
 * successful fetch hands its name and values to the sync listener's owner and then decrements the
 * shared counter. The call that brings the counter to zero posts the completion callback to the
 * owner's callback dispatcher. A failure counts down only under the CALLBACK_ON_ERROR policy,
 * after a forced sync warning is logged. Under any other policy a failure leaves the counter
 * unchanged, so this listener does not post completion for it.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class ConfigFetchListener implements FetchCallback {
   final SyncListener syncListener;
   /**
    * Shared by the listeners of one batch; decrementAndGet makes the decrement and the zero check
    * one atomic step, so only the call that reaches zero posts completion.
    */
   final AtomicInteger fetchesRemaining;
   private static final String decodedKey;
   final Describable completionCallback;
   final SyncMode failurePolicy;
   static {
      char[] chars = "".toCharArray();
      int offset = 0;
      int count = chars.length;
      char[] cipher = chars;
      boolean flag = chars.length != 1;
      String decoded;
      while (true) {
         if (flag == false) {
            char[] cipher1 = cipher;
            int count1 = count;
            char[] cipher2 = cipher;
            int count2 = count;
            char c = cipher[offset];
            byte key;
            switch (offset % 5) {
               case 0:
                  key = 3;
                  break;
               case 1:
                  key = 81;
                  break;
               case 2:
                  key = 76;
                  break;
               case 3:
                  key = 55;
                  break;
               default:
                  key = 52;
            }

            char[] cipher3 = cipher1;
            int index = offset;
            cipher3[index] = (char)(c ^ key);
            offset++;
            count = count;
            if (count == 0) {
               cipher3 = cipher2;
               offset = count2;
            }

            flag = true;
         } else {
            if (count <= offset) {
               decoded = (new String(cipher)).intern();
               break;
            }

            flag = false;
         }
      }
      decodedKey = decoded;
   }

   ConfigFetchListener(SyncListener listener, AtomicInteger remaining, Describable callback, SyncMode policy) {
      this.syncListener = listener;
      this.fetchesRemaining = remaining;
      this.completionCallback = callback;
      this.failurePolicy = policy;
   }

   @Override
   public void onFetchComplete(String name, Set<String> values) {
      this.syncListener.owner.handleFetchResult(name, values);
      if(this.fetchesRemaining.decrementAndGet() == 0) {
         this.syncListener.owner.callbackDispatcher.execute(this.completionCallback);
      }

   }

   @Override
   public void onFetchFailed(String name) {
      if(this.failurePolicy == SyncMode.CALLBACK_ON_ERROR) {
         ApptimizeLog.warningForced(LogTags.SYNC, decodedKey);
         if(this.fetchesRemaining.decrementAndGet() == 0) {
            this.syncListener.owner.callbackDispatcher.execute(this.completionCallback);
         }
      }

   }
}
