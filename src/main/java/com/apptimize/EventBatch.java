/*
 * Holds hit and miss counters for one labeled, timestamped batch, plus an array of trace entries
 * sized by MethodTracer.maxDepth when the batch is created.
 */
package com.apptimize;

class EventBatch {
	long timestamp;
	String label;
	int hits;
	int misses;
	TraceEntry[] slots;
	final MethodTracer tracer;

	EventBatch(MethodTracer tracer, long timestamp, String label) {
		this.tracer = tracer;
		this.hits = 0;
		this.misses = 0;
		this.slots = new TraceEntry[MethodTracer.maxDepth];
		this.timestamp = timestamp;
		this.label = label;
	}

	@Override
	public String toString() {
		return "" + timestamp + " " + hits + " " + misses;
	}
}
