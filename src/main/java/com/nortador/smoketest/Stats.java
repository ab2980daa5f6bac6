package com.nortador.smoketest;

import java.util.Arrays;

/** Rolling reply round-trip times, plus send, apply and skip counters and the
 * setup and server timings shown in the status rows. */
final class Stats {
    /**
     * At one reply per tick (20 Hz), 400 samples cover about the last 20 s.
     */
    private static final int WINDOW = 400;
    private final double[] rtt = new double[WINDOW];
    private int count;
    /**
     * Ring buffer: next wraps to 0 and overwrites the oldest sample, and count caps at WINDOW.
     */
    private int next;
    /**
     * Lifetime totals, not limited to the window.
     */
    private long sent, received, skipped, applied;

    /** Setup timings shown once per session. */
    volatile double apiMs, gpuWaitS, connectMs;
    /** Account balance, NaN until known. */
    volatile double balance = Double.NaN;
    /** Server-side timings (NaN until the first report): the feature pass and
     * the model pass, so their difference from the measured round trip
     * estimates the network. */
    volatile double serverCoreMs = Double.NaN, serverNodeMs = Double.NaN, serverGpuMs = Double.NaN;

    synchronized void sent() {
        sent++;
    }

    /** An action counted as too late. */
    synchronized void skipped() {
        skipped++;
    }

    synchronized void applied() {
        applied++;
    }

    synchronized long[] driving() {
        return new long[] {applied, skipped};
    }

    synchronized void reply(double ms) {
        received++;
        rtt[next] = ms;
        next = (next + 1) % WINDOW;
        if (count < WINDOW) count++;
    }

    void timing(double coreMs, double nodeMs, double gpuMs) {
        serverCoreMs = coreMs;
        serverNodeMs = nodeMs;
        serverGpuMs = gpuMs;
    }

    /** p50/p95/max of the rolling window, plus the reply-loss rate. */
    record Snapshot(long sent, long received, double p50, double p95, double max) {
        double lossPercent() {
            // Example: sent 200, received 194 gives 200 - 194 - 4 = 2 missing, so 1.0% lost.
            long missing = Math.max(0, sent - received - 4); // allowance for replies still in flight
            return sent == 0 ? 0 : 100.0 * missing / sent;
        }

        int ticksBehind() {
            // One tick is 50 ms: p50 50 gives 1 tick and p50 51 gives 2.
            return (int) Math.ceil(p50 / 50.0);
        }
    }

    synchronized Snapshot snapshot() {
        // An empty window gives NaN percentiles; sent and received are still real.
        if (count == 0) return new Snapshot(sent, received, Double.NaN, Double.NaN, Double.NaN);
        // Sorting a copy keeps the ring order intact for later writes.
        double[] s = Arrays.copyOf(rtt, count);
        Arrays.sort(s);
        return new Snapshot(sent, received,
            s[(int) (0.50 * (count - 1))],
            s[(int) (0.95 * (count - 1))],
            s[count - 1]);
    }

    /** PvP verdict thresholds: one game tick is 50 ms. */
    static String[] verdict(Snapshot s) {
        // Counts lifetime replies, not the window.
        if (s.received() < 20) return new String[] {"Measuring\u2026", "gray"};
        // Loss is checked before latency, so a fast but lossy link is still rejected.
        if (s.lossPercent() > 2.0) return new String[] {"Replies are being lost: not usable", "red"};
        double p95 = s.p95();
        if (p95 <= 50) return new String[] {"Real-time: every reply lands by the next tick", "green"};
        if (p95 <= 100) return new String[] {"Good: 1\u20132 ticks behind, fine for PvP", "green"};
        if (p95 <= 150) return new String[] {"Usable but late: 2\u20133 ticks behind", "yellow"};
        return new String[] {"Too slow for PvP from here: try the other region", "red"};
    }
}
