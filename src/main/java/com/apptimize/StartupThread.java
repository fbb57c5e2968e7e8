/*
 * Runs startup work on a separate thread. run wraps this thread object in a StartupTask and hands
 * it to SafeRunner, together with the environment tag and a message decoded once in the static
 * block. The task receives this object, so it reaches the context and the shared reference through
 * these fields.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class StartupThread extends Thread {
   private static final String decodedKey;
   final Context context;
   /**
    * Passed in by the creator, so the creator and this thread hold the same reference object
    * across threads.
    */
   final AtomicReference debuggableRef;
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
                  key = 33;
                  break;
               case 1:
                  key = 28;
                  break;
               case 2:
                  key = 20;
                  break;
               case 3:
                  key = 106;
                  break;
               default:
                  key = 31;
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

   StartupThread(Context context, AtomicReference reference) {
      this.context = context;
      this.debuggableRef = reference;
   }

   @Override
   public void run() {
      StartupTask task = new StartupTask(this);
      // Thread.start calls run, so the task executes on this thread and not on the caller's.
      SafeRunner.run(AppEnvironment.tag, task, decodedKey);
   }
}
