// Stand-in for the vendor's metrics client (com.amazon.client.metrics): makes metric events and records them.
package com.amazon.client.metrics;

public interface MetricsFactory {
    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
