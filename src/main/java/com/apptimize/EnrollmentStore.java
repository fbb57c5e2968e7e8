package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The tests the user is enrolled in, since when, and those the app has run (participated in), with the variant.
 */
class EnrollmentStore {
    private final Clock clock;
    /** Experiment id -> time of enrollment. */
    private final Map<Long, Long> enrollmentTimes = new HashMap<Long, Long>();
    /** Enrolled id (as the snapshot lists it) -> experiment id. */
    private final Map<Long, Long> experimentIds = new HashMap<Long, Long>();
    /** Experiment id -> variant index the app ran. */
    private final Map<Long, Integer> participations = new HashMap<Long, Integer>();

    EnrollmentStore(Clock clock) {
        this.clock = clock;
    }

    /** Keeps the enrollments of the snapshot: new ones get the current time, those no longer enrolled are dropped. */
    synchronized void update(ExperimentSnapshot snapshot) {
        Set<Long> ids = snapshot.getExperimentIds();
        Map<Long, Long> current = new HashMap<Long, Long>();
        // Enrolled ids with a variant record map to that variant's experiment.
        for (Variant variant : snapshot.filterRecords(ids)) {
            current.put(variant.getId(), variant.getExperimentId());
        }
        // Enrolled ids with no variant record map to themselves and are taken as experiment ids.
        for (Long id : ids) {
            if (!current.containsKey(id)) {
                current.put(id, id);
            }
        }
        // Several enrolled ids of one experiment collapse to one experiment id here.
        Set<Long> enrolled = new HashSet<Long>(current.values());
        long now = clock.now();
        // Existing times are kept, so a later update does not move an enrollment time.
        for (Long experimentId : enrolled) {
            if (!enrollmentTimes.containsKey(experimentId)) {
                enrollmentTimes.put(experimentId, now);
            }
        }
        // Experiments gone from the snapshot lose both time and participation; enrolling again
        // later counts as new.
        enrollmentTimes.keySet().retainAll(enrolled);
        participations.keySet().retainAll(enrolled);
        experimentIds.clear();
        experimentIds.putAll(current);
    }

    /**
     * Records that the app ran the test in the given variant; true when this is its first run there.
     */
    synchronized boolean enroll(long id, int variantIndex) {
        // An id that the last snapshot does not list is taken as an experiment id.
        Long experimentId = experimentIds.get(id);
        if (experimentId == null) {
            experimentId = id;
        }
        // A run can come before any snapshot update; only the first one sets the time.
        if (!enrollmentTimes.containsKey(experimentId)) {
            enrollmentTimes.put(experimentId, clock.now());
        }
        Integer previous = participations.put(experimentId, variantIndex);
        // previous unboxes, so values are compared. Example: previous 1 and now 2 gives true;
        // previous 2 and now 2 gives false.
        return previous == null || previous != variantIndex;
    }

    synchronized Map<Long, Long> getEnrollmentTimes() {
        // A copy, so callers can read it outside the lock and cannot change the store.
        return new HashMap<Long, Long>(enrollmentTimes);
    }

    synchronized boolean isParticipating(Long experimentId) {
        return participations.containsKey(experimentId);
    }
}
