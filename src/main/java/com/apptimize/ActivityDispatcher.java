/*
 * Routes work onto the right thread for an attached activity. Plain tasks go to a background
 * executor through post, postLater and postToQueue, or onto a view's UI queue through postTo.
 * Activity actions are queued with the attached activity and drained on the UI thread by
 * performAttach, which attach and dispatch trigger through refresh. While a task or action runs,
 * runningThread and running mark the dispatching thread. That mark lets dispatch run actions
 * inline and lets checkThread and checkRunning reject callers from elsewhere; runSync and
 * performAttach save and restore it so nested runs unwind in order.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public class ActivityDispatcher {
   /**
    * Holds the attached activity and the actions waiting for it; it is given this dispatcher so
    * queued work can call back into it.
    */
   private final ActivityActionQueue activityActions = new ActivityActionQueue(this);
   private final TaskExecutor executor;
   /**
    * Thread inside the current runSync or performAttach, null when nothing is running; checkThread
    * compares callers against it.
    */
   Thread runningThread;
   private boolean running;
   private Activity currentActivity;
   /**
    * Texts for the log lines and exceptions below, looked up by index and built once in the static
    * block.
    */
   private static final String[] messages;
   static final String TAG = ActivityDispatcher.class.getSimpleName();

   public ActivityDispatcher() {
      this.executor = new TaskExecutor(ExecutorHolder.singleExecutor);
      this.runningThread = null;
      this.running = false;
      this.currentActivity = null;
   }

   public void attach(Activity activity) {
      this.activityActions.setActivity(activity);
      this.refresh();
   }

   public void detach(Activity activity) {
      this.activityActions.clearActivity(activity);
   }

   public void postTo(View view, Describable task) {
      // On the main thread the task runs inline; when ScreenTracker.enabled is set it is also
      // posted to the view afterwards.
      if(AppEnvironment.isMainThread()) {
         this.runSync(task);
         if(!ScreenTracker.enabled) {
            return;
         }
      }

      // Wrapping in ViewPostTask lets the view's message queue run the task back through this
      // dispatcher.
      view.post(this.wrap(task));
   }

   private Describable wrap(final Describable task) {
      return new ViewPostTask(this, task);
   }

   /**
    * Synchronized on this, so it never overlaps performAttach on the same dispatcher. The previous
    * thread and flag are saved and restored in finally, so a nested call returns the outer run's
    * state even if the task throws.
    */
   public synchronized void runSync(Describable task) {
      Thread previousThread = this.runningThread;
      this.runningThread = Thread.currentThread();
      boolean previousRunning = this.running;
      this.running = true;

      try {
         SafeRunner.run(TAG, task);
      } finally {
         this.runningThread = previousThread;
         this.running = previousRunning;
      }

   }

   public void post(final Describable task) {
      // QueuedTask wraps the task so the executor thread runs it through this dispatcher.
      this.postToQueue(new QueuedTask(this, task));
   }

   public void postLater(final Describable task) {
      // Wrapped twice: DeferredTask first, then QueuedTask through post.
      this.post(new DeferredTask(this, task));
   }

   public void dispatch(ActivityAction action) {
      // Already running on the dispatching thread: run the action right away.
      if(this.running && this.runningThread == Thread.currentThread()) {
         try {
            // Tracing happens only while a MethodTracer is current; endTrace sits in finally so
            // the trace closes even when the action throws.
            if(MethodTracer.current != null) {
               MethodTracer.current.traceCallback(action);
            }
            action.run(this.activityActions.getActivity());
         } finally {
            if(MethodTracer.current != null) {
               MethodTracer.current.endTrace();
            }
         }

         // With ScreenTracker.enabled the action is queued as well after running inline.
         if(!ScreenTracker.enabled) {
            return;
         }
      }

      // Queued actions wait until refresh schedules a drain on the activity's UI thread.
      this.activityActions.addAction(action);
      this.refresh();
   }

   private void refresh() {
      final Activity activity = this.activityActions.getActivity();
      // With no activity attached the actions stay queued until a later attach calls refresh
      // again.
      if(activity == null) {
         ApptimizeLog.warning(TAG, messages[3]);
      } else {
         // The activity is captured now so performAttach can tell whether it is still the attached
         // one when the task runs.
         activity.runOnUiThread(new AttachTask(this, activity));
      }

   }

   /**
    * Drains queued actions for the captured activity on the UI thread. If another activity was
    * attached, or this one detached, between refresh and this call, it only logs and drains
    * nothing.
    */
   private synchronized void performAttach(Activity activity) {
      // Read once before the loop: when enabled, a call drains at most one action.
      boolean stopAfterFirst = ScreenTracker.enabled;
      if(this.activityActions.getActivity() != activity) {
         ApptimizeLog.debug(TAG, messages[2]);
      } else {
         Thread previousThread = this.runningThread;
         this.runningThread = Thread.currentThread();
         boolean previousRunning = this.running;
         this.running = true;
         Activity previousActivity = this.currentActivity;
         this.currentActivity = activity;

         try {
            // Polls until the queue yields null; each action is wrapped in ActivityActionTask and
            // run through SafeRunner while the running mark is set.
            for(ActivityAction action = this.activityActions.pollAction(activity); action != null; action = this.activityActions.pollAction(activity)) {
               SafeRunner.run(TAG, new ActivityActionTask(this, action, activity));
               if(stopAfterFirst) {
                  break;
               }
            }
         } finally {
            this.runningThread = previousThread;
            this.running = previousRunning;
            this.currentActivity = previousActivity;
         }

      }
   }

   public void postToQueue(Describable task) {
      // The executor wraps ExecutorHolder.singleExecutor, so queued tasks share that one executor.
      this.executor.execute(task);
   }

   public void checkThread() {
      // Enforced only when Overrides.strictThreadChecks is set; runningThread is null outside a
      // run, so with the check on, any call made outside a run throws.
      if(Overrides.strictThreadChecks && this.runningThread != Thread.currentThread()) {
         ApptimizeLog.errorForced(TAG, messages[4]);
         throw new IllegalStateException(messages[5]);
      }
   }

   public void checkActivity(Activity activity) {
      // Compares by identity against the attached activity, and also throws when none is attached
      // but a non-null one is passed.
      if(this.activityActions.getActivity() != activity) {
         ApptimizeLog.errorForced(TAG, messages[0]);
         throw new IllegalStateException(messages[1]);
      }
   }

   public void checkRunning() {
      // Checks the thread first, then that a run is in progress; either failure logs and throws
      // IllegalStateException.
      this.checkThread();
      if(!this.running) {
         ApptimizeLog.errorForced(TAG, messages[7]);
         throw new IllegalStateException(messages[6]);
      }
   }

   // Static accessor for performAttach.
   static void performAttach(ActivityDispatcher dispatcher, Activity activity) {
      dispatcher.performAttach(activity);
   }

   // Decodes an XOR-obfuscated string.
   private static String decode(String encoded) {
      // Each character is XORed with one of five keys chosen by its position mod 5, so positions
      // 0, 5 and 10 share a key; the result is interned.
      char[] chars = encoded.toCharArray();
      for(int i = 0; i < chars.length; i++) {
         int key;
         switch(i % 5) {
         case 0:
            key = 89;
            break;
         case 1:
            key = 74;
            break;
         case 2:
            key = 73;
            break;
         case 3:
            key = 99;
            break;
         default:
            key = 101;
            break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   static {
      // Built once when the class loads; the checks and logs above use indexes 0 to 7.
      messages = new String[] {
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode(""),
         decode("")
      };
   }
}
