package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores records for upload, keeping their sequence numbers, timestamps and session IDs
 * consistent.
 */
class EventUploader implements EventUploadController {

  final EventRecorder owner;

  private final EventUploadController delegate;

  /**
   * Whether {@link #stop()} has been called.
   */
  private volatile boolean stopped;

  /**
   * The timestamp of the last stored record.
   */
  private long lastTimestamp;

  /**
   * The sequence of the last stored record.
   */
  private long sequence;

  /**
   * The estimated number of stored records awaiting upload.
   */
  private int pendingCount;

  /**
   * Whether the record quota has been exceeded.
   */
  private boolean overflowed;

  /**
   * The session ID applied to stored records.
   */
  private String serverSessionId;

  /**
   * The most recently requested session ID, which may not have been applied yet.
   */
  private String lastSentSessionId;

  /**
   * Contains a {@link CountDownLatch} while a flush is pending.
   */
  private AtomicReference<CountDownLatch> pendingLatch;

  /**
   * The attributes of the most recently stored record.
   */
  private Map<String, Object> attributes;

  private Handler handler;

  private static final String[] strings;

  static {
    strings = new String[] {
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

  // Reverses the XOR obfuscation of a string constant.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 97;
          break;
        case 1:
          key = 74;
          break;
        case 2:
          key = 62;
          break;
        case 3:
          key = 107;
          break;
        default:
          key = 36;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  EventUploader(EventRecorder owner) {
    this.owner = owner;
    this.delegate = this;

    this.stopped = false;
    this.lastTimestamp = 0;
    this.sequence = 0;
    this.pendingCount = 0;
    this.overflowed = false;
    this.serverSessionId = null;
    this.lastSentSessionId = serverSessionId;
    this.pendingLatch = new AtomicReference<>(null);
    scheduleLoad();

    this.handler = null;
  }

  /**
   * Marks the uploader as stopped. Further API calls will not perform anything.
   */
  @Override
  public synchronized void stop() {
    stopped = true;
    owner.recordQueue.clearEvents();
  }

  /**
   * Gets whether {@link #stop()} has been called.
   */
  @Override
  public synchronized boolean isStopped() {
    return stopped;
  }


  /**
   * Schedules a flush unless one is already pending, and offers the stored records for upload.
   */
  @Override
  public void flushAsync() {
    final CountDownLatch latch = new CountDownLatch(1);
    if (pendingLatch.compareAndSet(null, latch)) {
      owner.worker.post(new FlushAndAwaitTask(this, latch));
      owner.recordQueue.requestUpload();
    }
  }

  /**
   * Stores the buffered records, once the records handed in before have reached the buffer.
   */
  @Override
  public void flushAll() {
    final CountDownLatch done = new CountDownLatch(1);
    owner.worker.post(new Runnable() {
      @Override
      public void run() {
        owner.recordQueue.flush();
        done.countDown();
      }
    });
    try {
      done.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }


  /**
   * Releases the current flush latch, if there is one.
   */
  @Override
  public void releaseLatch() {
    CountDownLatch latch = pendingLatch.getAndSet(null);
    if (latch != null) {
      latch.countDown();
    }
  }

  /**
   * Schedules a session ID update.
   */
  @Override
  public void updateSessionId(final String sessionId) {
    owner.worker.post(new UserIdSetTask(this, sessionId));
  }

  /**
   * Schedules a prepared record to be stored.
   *
   * @param record   The record to store.
   * @param priority the prioritization level to apply
   */
  @Override
  public void handleRecord(final BaseBuilder<?, ?> record,
                           final RecordPriority priority) {
    owner.worker.post(new EntryStoreTask(this, record, priority));
  }

  /**
   * Schedules a task to remove a set of posted records once the service has answered.
   *
   * @param records    The records that were posted.
   * @param connection The service response.
   */
  @Override
  public void handleResponse(final List<JSONObject> records, final HttpURLConnection connection) {
    owner.worker.post(new PostEntriesTask(this, records, connection));
  }

  /**
   * Schedules loading of the last stored state.
   */
  private void scheduleLoad() {
    if (owner.environment.eventDispatcher().isServiceProcess()) {
      owner.worker.post(new ResetTask(this));
    }
  }

  /**
   * Restores the cached state from the last stored record.
   */
  private void loadState() {
    // Temporarily allow disk access on this thread.
    StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
    try {
      DatabaseSession session = owner.database.getHelper().openSession();
      try {

        JSONObject record = session.readLastRecord();
        int recordCount = session.countRecords();
        try {
          session.markSuccessful();
          if (record != null) {
            sequence = RecordFactory.getSequence(record);
            lastTimestamp = RecordFactory.getTimestamp(record);
            attributes = Collections.unmodifiableMap(new HashMap<>(RecordFactory.getAttributes(record)));
            pendingCount = recordCount;
            serverSessionId = RecordFactory.getSessionId(record);
            lastSentSessionId = serverSessionId;
          }
        } catch (JSONException e) {
          throw e;
        }
      } catch (JSONException e) {
        ApptimizeLog.info(EventRecorder.logTag, strings[7], e);
      } finally {
        session.close();
      }
    } finally {
      StrictMode.setThreadPolicy(savedPolicy);
    }


  }

  /**
   * Sets the session ID to the value specified in updatedSessionId and stores records for the new
   * and the previous ID. Nothing happens once upload has been stopped.
   *
   * @param updatedSessionId The updated ID to set.
   */
  private void applySessionId(String updatedSessionId) {
    if (stopped) {
      return;
    }

    lastSentSessionId = updatedSessionId;

    // Don't proceed any further if nothing has changed or there's no space.
    if (JsonMapConverter.areEqual(serverSessionId, updatedSessionId) || !checkQuota(2)) {
      return;
    }

    StringKeyedBuilder entry = SessionRecordFactory.create();
    entry.setName(updatedSessionId);
    owner.stampTimes(entry);
    persistRecord(entry);

    // Stash the old ID since we need it below, then set the updated ID.
    String prevSessionId = serverSessionId;
    serverSessionId = updatedSessionId;

    TaggedBuilder userEntry = SessionIdRecordFactory.create();
    userEntry.setLabel(prevSessionId);
    owner.stampTimes(userEntry);
    persistRecord(userEntry);
  }

  /**
   * Stores a record and forwards it.
   *
   * @param record     The event to process.
   * @param prioritize Whether or not to use priority handling.
   */
  private void processRecord(BaseBuilder<?, ?> record, final RecordPriority prioritize) {

    owner.environment.eventDispatcher().verifyProcess();
    if (stopped) {
      return;
    }

    checkAttributes(record);

    // Give up if there's no space.
    if (!checkQuota(2)) {
      return;
    }

    fillTimeGap(record);
    persistRecord(record);

    // Request a prioritized upload if asked for.
    if (prioritize == RecordPriority.HIGH) {
      owner.recordQueue.requestUpload();
    }

    try {
      owner.eventForwarder.forward(record.build().toJson());
    } catch (JSONException e) {
      ApptimizeLog.error(EventRecorder.logTag, strings[1], e);
    }
  }

  /**
   * Logs when an incoming event's attributes differ from those of the previous event, then
   * remembers the new attributes.
   */
  private void checkAttributes(BaseBuilder<?, ?> msg) {
    owner.environment.eventDispatcher().verifyProcess();

    Map params = msg.getParams();
    if (attributes != null && !JsonMapConverter.areEqual(params, attributes) &&
      msg.getType() != RecordType.ATTRIBUTES) {
      ApptimizeLog
        .debug(EventRecorder.logTag, strings[0]);
    }
    attributes = params;
  }

  /**
   * Determines whether there is queue space for a given number of new events. The first time the
   * quota is exceeded, a single overrun record is stored.
   *
   * @param eventCount The count of events that are about to be recorded.
   * @return Whether there is enough queue space for the given number of events.
   */
  private boolean checkQuota(int eventCount) {
    if (!overflowed && pendingCount + eventCount <= 1000) {
      return true;
    }

    // Don't repeat the overrun if one is already stored.
    if (overflowed) {
      return false;
    }

    // Store an overrun event with the pending total.
    IntKeyedBuilder entry =
        QuotaRecordFactory.create();
    owner.stampTimes(entry);
    entry.setCount(pendingCount);
    persistRecord(entry);

    // Future calls will skip this step and fail early.
    overflowed = true;
    return false;
  }

  /**
   * Stores a gap record before the given event if it is at least a minute older than the last
   * stored timestamp.
   */
  private void fillTimeGap(BaseBuilder<?, ?> message) {
    if (message.getDuration() <= lastTimestamp - 60000L) {
      fillGap(message.getDuration(), message.getDelay());
    }
  }

  /**
   * Stamps an event with increasing local timestamps. {@link #lastTimestamp} is always set to the
   * stamped timestamp after calling this.
   */
  private void stampRecord(BaseBuilder<?, ?> msg) {
    if (msg.getDuration() > lastTimestamp) {
      msg.setDuration(msg.getDuration());
      lastTimestamp = msg.getDuration();
      if (!RecordFactory.debugMode) {
        return;
      }
    }
    msg.setDuration(lastTimestamp + 1);
    lastTimestamp += 1;
  }

  /**
   * Stores the given message.
   */
  private void persistRecord(BaseBuilder<?, ?> message) {
    message.setTag(serverSessionId);
    message.setStartTime(sequence + 1);
    sequence++;
    stampRecord(message);
    owner.recordQueue.addEvent(message.build());
    pendingCount++;
  }

  /**
   * Stores a record representing a gap in collected events and moves the last timestamp back to
   * just before the given event.
   */
  private void fillGap(long timestamp, long delay) {
    if (stopped) {
      return;
    }


    TimedBuilder note = GapRecordFactory.create();
    owner.prepareTimedRecord(note);
    note.setDuration(timestamp);
    note.setDelay(delay);
    note.setInterval(owner.appState);
    long firstTimestamp = lastTimestamp + 1;
    lastTimestamp = timestamp - 1;
    note.setMinDelay(firstTimestamp).setMaxDelay(timestamp);
    persistRecord(note);
  }

  /**
   * Removes a posted batch of records from the store, followed by a batch record.
   *
   * @param records    The records that were posted.
   * @param connection The service response.
   */
  public void uploadBatch(List<JSONObject> records, HttpURLConnection connection) {
    boolean debug = RecordFactory.debugMode;

    owner.environment.eventDispatcher().verifyProcess();
    if (records.size() == 0) {
      return;
    }

    // Keep the overflow state so it can be restored afterwards.
    boolean overflow = overflowed;

    StrictMode.ThreadPolicy savedPolicy = StrictMode.allowThreadDiskWrites();
    try {
      DatabaseEditor session = this.owner.database.getHelper().openEditor();
      boolean updated = false;
      synchronized (owner.recordQueue) {
        try {

          // Remove the posted records before the batch record.
          session.removeRecords(records);
          pendingCount = session.countRecords() + owner.recordQueue.pendingCount();
          // An empty store can't be in overflow.
          if (pendingCount == 0) {
            overflowed = false;
          }
          if (checkQuota(1)) {
            BaseBuilder<?, ?> entry = buildBatchRecord(records, connection);
            persistRecord(entry);
          }

          if (!JsonMapConverter.areEqual(lastSentSessionId, serverSessionId)) {
            applySessionId(lastSentSessionId);
          }
          owner.recordQueue.drainTo(session);
          session.markSuccessful();
          updated = true;
        } finally {
          session.close();
          if (updated) {
            owner.recordQueue.clearEvents();

            if (debug)
              overflowed = overflow;
          } else {
            overflowed = overflow;
          }
          pendingCount = owner.countPending();
        }
      }
    } finally {
      StrictMode.setThreadPolicy(savedPolicy);
    }
  }


  /**
   * Builds a batch record from the first and last received records and the server time taken
   * from the response header.
   */
  private BaseBuilder<?, ?> buildBatchRecord(List<JSONObject> records, HttpURLConnection connection) {

    owner.environment.eventDispatcher().verifyProcess();

    long minServerTimestamp = -1;
    long maxServerTimestamp = -1;
    try {
      minServerTimestamp = RecordFactory.getSequence(records.get(0));
      maxServerTimestamp = RecordFactory.getSequence(records.get(records.size() - 1));
    } catch (JSONException e) {
      ApptimizeLog.info(EventRecorder.logTag, strings[5], e);
    }

    long batchTimestamp = -1;
    String dateString = connection.getHeaderField(strings[6]);
    if (dateString != null) {
      try {
        batchTimestamp = new SimpleDateFormat(strings[4]).parse(dateString)
            .getTime();
      } catch (ParseException e) {
        ApptimizeLog.warning(EventRecorder.logTag, strings[3] + dateString, e);
        if (RecordFactory.debugMode) {
          ApptimizeLog
              .error(EventRecorder.logTag, strings[2]);
        }
      }
    } else {
      ApptimizeLog
          .error(EventRecorder.logTag, strings[2]);
    }

    TimedRangeBuilder entry =
        BatchRecordFactory.create();
    owner.stampTimes(entry);
    return entry
        .setStep(batchTimestamp)
        .setMinValue(minServerTimestamp)
        .setMaxValue(maxServerTimestamp);
  }

  /**
   * Runs a latch task on the handler thread, creating it if needed, and waits for it.
   */
  private void ensureHandler() {
    if(!EventRecorder.handlerEnabled) return;
    if (handler == null) {
      UploaderHandlerThread thread = new UploaderHandlerThread(this);
      thread.start();
      handler = new Handler(thread.waitForLooper());
    }
    CountDownLatch latch = new CountDownLatch(1);
    handler.post(new LatchCountDownTask(this, latch));
    try {
      latch.await();
    } catch (InterruptedException e) {
    }
  }

  // Static accessors for the helper classes.

  static void runEnsureHandler(EventUploader uploader) {
    uploader.ensureHandler();
  }

  static void runApplySessionId(EventUploader uploader, String sessionId) {
    uploader.applySessionId(sessionId);
  }

  static void runProcessRecord(EventUploader uploader, BaseBuilder<?, ?> record, RecordPriority priority) {
    uploader.processRecord(record, priority);
  }

  static void runLoadState(EventUploader uploader) {
    uploader.loadState();
  }

  static EventUploadController getDelegate(EventUploader uploader) {
    return uploader.delegate;
  }

}
