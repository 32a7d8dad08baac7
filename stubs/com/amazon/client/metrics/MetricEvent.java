// Stand-in for the vendor's metrics client (com.amazon.client.metrics): one event of named counters and timers.
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {
    final String mProgram;
    final String mSource;
    final Map<String, Double> mCounters = new LinkedHashMap<>();
    final Map<String, Double> mTimers = new LinkedHashMap<>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    public void incrementCounter(String name, double value) {
        mCounters.merge(name, value, Double::sum);
    }

    public void addTimer(String name, double millis) {
        mTimers.merge(name, millis, Double::sum);
    }

    @Override
    public String toString() {
        return mProgram + "/" + mSource + " counters=" + mCounters + " timers=" + mTimers;
    }
}
