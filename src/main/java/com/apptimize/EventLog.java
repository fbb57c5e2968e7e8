package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The experiment manager's log: tracked events, state and enrollment changes and participations, kept until
 * an upload has taken them; flushes, session ids and the stop go on to the stored-record pipeline.
 */
class EventLog {
    private final Clock clock;
    private final EventUploadController uploader;
    private final List<EventRecord> pending = new ArrayList<EventRecord>();
    private String customerUserId;
    /**
     * Never reset once true: from then on every add is ignored.
     */
    private boolean shutdown = false;

    EventLog(Clock clock, EventUploadController uploader, String customerUserId) {
        this.clock = clock;
        this.uploader = uploader;
        this.customerUserId = customerUserId;
    }

    synchronized void logEvent(String name, EventType type, Map<String, Object> args) {
        // Args are copied so later changes by the caller do not alter the record; null args become
        // an empty map. -1 marks no state index.
        add(new EventRecord(EventRecord.Kind.EVENT, name, type, copy(args), -1, null, null, clock.now(), customerUserId));
    }

    synchronized void logCustomEvent(String eventType, Map<String, Object> args) {
        add(new EventRecord(EventRecord.Kind.CUSTOM_EVENT, eventType, EventType.CUSTOM, copy(args), -1, null, null,
                clock.now(), customerUserId));
    }

    synchronized void logState(int stateIndex, Set<Long> experimentIds, List<ExperimentRecord> experiments) {
        // Ids and experiments are copied for the same reason.
        add(new EventRecord(EventRecord.Kind.STATE, null, null, null, stateIndex, new HashSet<Long>(experimentIds),
                new ArrayList<ExperimentRecord>(experiments), clock.now(), customerUserId));
    }

    synchronized void logEnrollments(Set<Long> experimentIds, List<ExperimentRecord> experiments) {
        add(new EventRecord(EventRecord.Kind.ENROLLMENTS, null, null, null, -1, new HashSet<Long>(experimentIds),
                new ArrayList<ExperimentRecord>(experiments), clock.now(), customerUserId));
    }

    synchronized void logParticipation(ExperimentRecord record) {
        List<ExperimentRecord> experiments = new ArrayList<ExperimentRecord>();
        experiments.add(record);
        Set<Long> ids = new HashSet<Long>();
        // A participation record names only this one experiment.
        ids.add(record.experimentId);
        add(new EventRecord(EventRecord.Kind.PARTICIPATION, null, null, null, -1, ids, experiments, clock.now(),
                customerUserId));
    }

    synchronized boolean hasPendingEvents() {
        return !pending.isEmpty();
    }

    synchronized List<EventRecord> getPendingEvents() {
        // A copy, so an upload can iterate while new records are added under the lock.
        return new ArrayList<EventRecord>(pending);
    }

    /** The upload that carried these records has succeeded: drop them. */
    synchronized void onUploaded(List<EventRecord> events, HttpURLConnection connection) {
        // EventRecord does not override equals, so only these very records are removed; records
        // added during the upload stay pending.
        pending.removeAll(events);
    }

    synchronized void addEvents(List<EventRecord> events) {
        // After shutdown, returned records are not put back.
        if (shutdown) {
            return;
        }
        pending.addAll(events);
    }

    synchronized void removeEvents(List<EventRecord> events) {
        pending.removeAll(events);
    }

    /** Later records carry the new id, and the record pipeline starts a new session for it. */
    synchronized void setCustomerUserId(String userId) {
        // Both steps happen under the lock, so no record is logged between the id change and the
        // new session.
        customerUserId = userId;
        uploader.updateSessionId(userId);
    }

    /** Writes out what the record pipeline holds; called when the app goes to the background. */
    void flush() {
        // Not synchronized: pending records are untouched, only the record pipeline is flushed.
        uploader.flushAsync();
    }

    /** The app is in the foreground again; records kept in the background stay pending, so nothing restarts. */
    void start() {
    }

    synchronized void shutdown() {
        // The flag is set before clearing, and the whole shutdown holds the lock, so no add can
        // slip in afterwards.
        shutdown = true;
        pending.clear();
        uploader.stop();
    }

    /** Keeps the record for upload and hands it to the record pipeline, which stores it with its sequence. */
    private void add(EventRecord record) {
        if (shutdown) {
            return;
        }
        pending.add(record);
        // State, enrollment and participation records reach the pipeline with a null name and no
        // params; their ids stay only in pending. The record time is passed through setDuration.
        uploader.handleRecord(new DefaultStringKeyedBuilder(RecordType.EVENT).setName(record.name)
                .setParams(copy(record.attributes)).setDuration(record.timestamp), RecordPriority.NORMAL);
    }

    private static Map<String, Object> copy(Map<String, Object> args) {
        // A null map gives an empty one. The copy is shallow: the values are shared.
        return args == null ? new HashMap<String, Object>() : new HashMap<String, Object>(args);
    }
}
