/*
 * Singleton that serialises SDK work by letting one thread at a time own the dispatcher, tracked
 * by ownerId and a re-entrancy depth, and that forwards work to an Android looper. execute runs a
 * task inline once the caller owns the dispatcher. enqueue adds a PendingCall that drainCalls
 * takes ownership to run. postTask runs on the main thread directly; from any other thread it
 * queues a SyncTask, posts a drainer to the looper and blocks until done. Deferred tasks wait in
 * postedTasks until ownership is released. One static lock guards the queues and owner fields, and
 * every wait and notifyAll uses it.
 */
package com.apptimize;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class TaskDispatcher {

    /**
     * runTask runs SYNC and ASYNC alike through execute; only MAIN_THREAD goes straight to the
     * looper.
     */
    public static DispatchMode runMode = DispatchMode.SYNC;

    private static final String threadName =  TaskDispatcher.class.getSimpleName();

    private static final Object lock = new Object();

    private static TaskDispatcher instance = null;

    private Looper looper;
    private long looperThreadId;
    private HandlerThread handlerThread;

    private Describable drainTask = new SyncTaskDrainer(this);

    private Long ownerId = null;
    private int ownerDepth = 0;

    Long currentId = null;

    boolean running = false;

    private final Queue<SyncTask> syncTasks = new ConcurrentLinkedQueue<SyncTask>();
    private final Queue<Describable> postedTasks = new ConcurrentLinkedQueue<Describable>();
    private final Queue<PendingCall> pendingCalls = new ConcurrentLinkedQueue<PendingCall>();

    public static void setRunMode(boolean useSyncMode) {
        // Only SYNC or ASYNC can be chosen here; MAIN_THREAD has to be assigned to runMode
        // directly.
        runMode = useSyncMode ? DispatchMode.SYNC : DispatchMode.ASYNC;
    }

    public static long currentId() {
        // getCurrentId unboxes currentId, so this throws NullPointerException while currentId is
        // still null.
        return getInstance().getCurrentId();
    }

    public static void runTask(Describable task) {
        if (runMode != DispatchMode.MAIN_THREAD) {
            execute(task);
            if (Apptimize.flowFlag == 0) {
                return;
            }
        }
        postTask(task);
    }

    public static void enqueue(Describable call){
        // A timeout of 0 means waitForCall only queues the call and returns at once.
        getInstance().waitForCall(call, 0);
    }

    public static void enqueueAndWait(Describable call, int timeoutMicros) {
        // Waiting happens only on the looper thread with a positive timeout; anywhere else this
        // acts like enqueue.
        getInstance().waitForCall(call, timeoutMicros);
    }

    public static void execute(Describable task) {
        getInstance().executeNow(task);
    }

    public static void postTask(Describable task) {
        getInstance().runOnLooper(task);
    }

    public static void postDeferred(Describable task) {
        getInstance().addPosted(task);
    }

    static TaskDispatcher getInstance() {
        // Creation and thread start both happen under the lock, so concurrent first callers share
        // one instance and the thread starts once.
        synchronized(lock) {
            if (null == instance) {
                instance = new TaskDispatcher();
                instance.startThread();
            }
        }
        return instance;
    }

    private TaskDispatcher() {
        // The main looper is preferred; a private HandlerThread is made only when getMainLooper
        // returns null.
        looper = Looper.getMainLooper();
        if (looper == null) {
            handlerThread = new HandlerThread(lookupStrings[1]);
            handlerThread.start();
            looper = handlerThread.getLooper();
        }
        // Kept so waitForCall and executeNow can tell whether the caller is the looper thread.
        looperThreadId = looper.getThread().getId();
    }

    Looper getLooper() {
        return looper;
    }

    private long getCurrentId() {
        return currentId;
    }

    private void startThread() {
        final CountDownLatch latch = new CountDownLatch(1);
        final Thread thread = new Thread(new DispatcherThreadRunner(this, latch));
        thread.setName(threadName);
        thread.setPriority(Thread.MAX_PRIORITY - 1);
        thread.start();
        try {
            // Blocks the creating thread until the latch reaches zero; an interrupt is logged and
            // construction still completes.
            latch.await();
        } catch (InterruptedException e) {
            ApptimizeLog.errorForced(threadName, lookupStrings[0] + e);
        }
    }

    // Processes pending calls while the dispatcher is running.
    final void drainCalls(){
        int localFlag = Apptimize.flowFlag;

        while (this.running){
            try
            {
                PendingCall call = null;
                synchronized(lock) {
                    // A pending call is taken only when no thread owns the dispatcher or the owner
                    // already is currentId; the taker then becomes owner with depth 1.
                    if (!this.pendingCalls.isEmpty() && (this.ownerId == null || this.ownerId.longValue() == this.currentId.longValue())){
                        this.ownerId = this.currentId;
                        this.ownerDepth = 1;
                        call = this.pendingCalls.poll();
                    }
                    else if (this.pendingCalls.isEmpty() && this.ownerId != null && this.ownerId.longValue() == this.currentId.longValue()){
                        this.ownerId = null;
                        this.ownerDepth = 0;
                        lock.notifyAll();
                        if (localFlag != 0) {
                            lock.wait();
                        }
                    }
                    else {
                        // Another thread owns the dispatcher or nothing is queued; sleep until a
                        // notifyAll from enqueue, a release or a new posted task.
                        lock.wait();
                    }
                }

                if (call != null){
                    // The task runs outside the lock so others can queue meanwhile. Ownership is
                    // kept while posted tasks drain, and the next pass releases it once the queue
                    // is empty.
                    SafeRunner.run(threadName, call.task);
                    call.done = true;
                    drainPosted();
                }
            }
            catch (Exception e)
            {
                ApptimizeLog.errorForced(threadName, lookupStrings[3], e);
                if (localFlag != 0) {
                    break;
                }
            }
        }
    }

    // Only the looper thread waits for the call, draining its sync tasks meanwhile.
    private void waitForCall(Describable call, int timeoutMicros){

        int localFlag = Apptimize.flowFlag;

        PendingCall waitCall = new PendingCall(this, call);
        synchronized(lock) {
            // Wakes drainCalls so it can pick up the new call.
            pendingCalls.add(waitCall);
            lock.notifyAll();
        }
        if (timeoutMicros > 0 && Thread.currentThread().getId() == this.looperThreadId){
            while(timeoutMicros > 0){
                try
                {
                    if (!waitCall.done){
                        synchronized(lock) {
                            // Sleeps only while the call is unfinished and no sync task is
                            // waiting; otherwise it falls through and drains.
                            if (!waitCall.done && this.syncTasks.isEmpty()) {
                                try {
                                    lock.wait();
                                } catch (InterruptedException e){
                                    // no-op
                                }
                            }
                        }
                        // Draining here lets a call that posts to the looper and blocks in
                        // runOnLooper finish, because the looper thread is busy in this method and
                        // cannot run the posted drainer. The budget drops by the number of tasks
                        // drained, not by elapsed time: with a budget of 2 and one task per
                        // wake-up, the loop ends after two wake-ups even if the call is
                        // unfinished.
                        int spent = drainSyncTasks();
                        timeoutMicros = timeoutMicros-spent;
                    }
                    else {
                        break;
                    }
                }
                finally {
                    if (localFlag != 0) {
                        break;
                    }
                }
            }
        }
    }

    private void executeNow(Describable task)
    {
        int localFlag = Apptimize.flowFlag;

        final long selfId = Thread.currentThread().getId();
        boolean acquired = false;
        while (task != null)
        {
            try
            {
                synchronized(lock)
                {
                    // The caller acquires when it is currentId, when nobody owns and no calls are
                    // pending (so pending calls go first), or re-entrantly when it already owns;
                    // each acquire raises the depth by one.
                    if (selfId == this.currentId ||
                            (this.ownerId == null && this.pendingCalls.isEmpty()) ||
                            (this.ownerId != null && this.ownerId == selfId))
                    {
                        acquired = true;
                        this.ownerId = selfId;
                        this.ownerDepth++;
                    }
                }

                if (selfId == this.looperThreadId)
                {
                    // On the looper thread, queued sync tasks run before the next attempt, so an
                    // owner blocked in runOnLooper can finish and release.
                    drainSyncTasks();
                }

                if (acquired)
                {
                    try
                    {
                        if (MethodTracer.current != null) {
                            // Tracing wraps only the run, and the finally block ends the trace
                            // even when run throws.
                            MethodTracer.current.traceError(task);
                        }
                        task.run();
                        task = null;
                    }
                    finally
                    {
                        if (MethodTracer.current != null) {
                            MethodTracer.current.endTrace();
                        }
                    }
                }
                else
                {
                    synchronized(lock)
                    {
                        // Waits only while another thread owns; the looper thread skips the wait
                        // when sync tasks are queued and loops to drain them instead.
                        if (this.ownerId != null && this.ownerId != selfId && !(this.looperThreadId == selfId && !this.syncTasks.isEmpty()))
                        {
                            try {
                                lock.wait();
                            } catch (InterruptedException e){
                                // no-op
                            }
                        }
                    }
                }
            }
            finally
            {
                if (acquired)
                {
                    boolean drain = false;
                    try
                    {
                        synchronized(lock)
                        {
                            this.ownerDepth--;
                            // Nested acquisitions only decrement. Only leaving the outermost level
                            // drains posted tasks and releases: execute inside execute goes to
                            // depth 1, then 2; the inner exit returns to 1 with no drain, and the
                            // outer exit reaches 0 and drains.
                            if (this.ownerDepth == 0) drain = true;
                        }
                        if (drain) drainPosted(); // must happen under ownership lock
                    }
                    finally
                    {
                        if (drain)
                        {
                            synchronized(lock)
                            {
                                // Released in finally, so a posted task that throws still frees
                                // ownership and wakes waiters.
                                this.ownerId = null;
                                lock.notifyAll();
                            }
                        }
                    }
                }
            }

            if (localFlag != 0) {
                break;
            }
        }
    }

    final int drainSyncTasks()
    {
        // Returns how many tasks ran; waitForCall subtracts this from its budget.
        int drained = 0;
        SyncTask task;

        do {
            task = null;
            synchronized(lock){
                if (!this.syncTasks.isEmpty()){
                    task = this.syncTasks.poll();
                }
            }
            if (task != null)
            {
                drained++;
                try
                {
                    SafeRunner.run(threadName, task.task);
                }
                finally
                {
                    // done is set and notified under the task's own monitor, the one runOnLooper
                    // waits on, so the waiter wakes even when the task threw.
                    synchronized(task)
                    {
                        task.done = true;
                        task.notify();
                    }
                }
            }
        }
        while (task != null);

        return drained;
    }

    private void drainPosted() {
        Describable task;

        do {
            task = null;
            synchronized (lock) {
                task = this.postedTasks.poll();
            }
            if (task != null) {
                // Each posted task goes through runOnLooper, which blocks until it finishes before
                // the next one is polled.
                this.runOnLooper(task);
            }
        }
        while (task != null);
    }

    private void runOnLooper(Describable task) {
        // On the main thread the task runs inline; from any other thread it is handed to the
        // looper and the caller blocks.
        if (AppEnvironment.isMainThread()) {
            try {
                if (MethodTracer.current != null) {
                    MethodTracer.current.traceFinish(task);
                }
                task.run();
            } finally {
                if (MethodTracer.current != null) {
                    MethodTracer.current.endTrace();
                }
            }
        } else {
            SyncTask dispatchTask = new SyncTask(task);
            synchronized(lock) {
                syncTasks.add(dispatchTask);
                lock.notifyAll();
            }
            Handler h = new Handler(this.looper);
            // The queued task may also be drained earlier by a looper thread that is waiting in
            // waitForCall or executeNow.
            h.post(drainTask);
            synchronized (dispatchTask) {
                try {
                    // done is checked under the task's monitor, so a completion that happened
                    // before this point is seen and no wait starts.
                    if (!dispatchTask.done) {
                        dispatchTask.wait();
                    }
                } catch (InterruptedException e) {
                    ApptimizeLog.errorLocal(threadName, lookupStrings[2], e);
                }
            }
        }
    }

    private void addPosted(Describable task) {
        synchronized (lock) {
            // The task runs only when an owner drains posted tasks: on release in executeNow, or
            // after a call in drainCalls.
            postedTasks.add(task);
            lock.notifyAll();
        }
    }

    /**
     * Messages by position: 0 for an interrupted latch wait, 1 for the fallback thread name, 2 for
     * an interrupted sync wait, 3 for a drain-loop error.
     */
    private static final String[] lookupStrings;
    static
    {
        lookupStrings = new String[] {
            "",
            "",
            "",
            "",
        };
    }
}
