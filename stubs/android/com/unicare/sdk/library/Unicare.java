/*
 * Stand-in for the Unicare SDK's fetal heart-rate analysis (com.unicare.sdk.library.Unicare): a
 * small analysis of its own, in the style of a classic non-stress-test (NST) reading, computing the
 * nine figures the app stores from the series it is given. Not a medical algorithm.
 * Written for this app, not the SDK's code.
 */
package com.unicare.sdk.library;

public class Unicare {
    /** FHMonitorFragment stores one heart-rate value per second (its timer counts values). */
    private static final int SAMPLES_PER_SECOND = 1;
    private static final int MINUTE = 60 * SAMPLES_PER_SECOND;

    /**
     * Analyses a series of heart rates (bpm, one per second; 0 or anything outside 50..240 means
     * no reading) and returns:
     * [0] baseline: the most frequent 10-second mean, rounded to 5 bpm;
     * [1] amplitude variation: mean per-minute range (max - min) of the samples within 25 bpm of
     *     the baseline;
     * [2] cyclic variation: mean per-minute number of oscillation cycles (baseline crossings / 2);
     * [3] accelerations: rises of at least 15 bpm above the baseline lasting at least 15 s;
     * [4] small accelerations: rises of at least 10 bpm lasting at least 10 s that are not
     *     accelerations;
     * [5] decelerations: falls of at least 15 bpm below the baseline lasting at least 15 s;
     * [6] svd: mean absolute difference of successive readings, times 10;
     * [7] mvd: mean per-minute range of all readings;
     * [8] total score 0..10: 0-2 points each for baseline, amplitude, cycles, accelerations and
     *     decelerations.
     * A minute counts when at least half of it holds readings. Without any reading all are 0.
     */
    public static int[] unicareFH(int[] heartRates) {
        int[] result = new int[9];
        int baseline = baseline(heartRates);
        if (baseline == 0) {
            return result;
        }
        int minutes = 0, amplitudeSum = 0, crossingSum = 0, rangeSum = 0;
        for (int start = 0; start < heartRates.length; start += MINUTE) {
            int end = Math.min(start + MINUTE, heartRates.length);
            int count = 0, min = Integer.MAX_VALUE, max = 0, bandMin = Integer.MAX_VALUE, bandMax = 0;
            int side = 0, crossings = 0;
            for (int i = start; i < end; i++) {
                int v = heartRates[i];
                if (!valid(v)) {
                    continue;
                }
                count++;
                min = Math.min(min, v);
                max = Math.max(max, v);
                if (Math.abs(v - baseline) < 25) {
                    bandMin = Math.min(bandMin, v);
                    bandMax = Math.max(bandMax, v);
                }
                // Readings within 1 bpm of the baseline keep the previous side.
                int s = v > baseline + 1 ? 1 : v < baseline - 1 ? -1 : side;
                if (side != 0 && s != side) {
                    crossings++;
                }
                side = s;
            }
            if (count * 2 < MINUTE) {
                continue;
            }
            minutes++;
            rangeSum += max - min;
            amplitudeSum += bandMax >= bandMin ? bandMax - bandMin : 0;
            crossingSum += crossings;
        }
        int[] rises = episodes(heartRates, baseline, 1);
        int svdSum = 0, pairs = 0;
        for (int i = 1; i < heartRates.length; i++) {
            if (valid(heartRates[i]) && valid(heartRates[i - 1])) {
                svdSum += Math.abs(heartRates[i] - heartRates[i - 1]);
                pairs++;
            }
        }
        result[0] = baseline;
        result[1] = minutes > 0 ? Math.round((float) amplitudeSum / minutes) : 0;
        result[2] = minutes > 0 ? Math.round(crossingSum / 2f / minutes) : 0;
        result[3] = rises[0];
        result[4] = rises[1];
        result[5] = episodes(heartRates, baseline, -1)[0];
        result[6] = pairs > 0 ? Math.round(svdSum * 10f / pairs) : 0;
        result[7] = minutes > 0 ? Math.round((float) rangeSum / minutes) : 0;
        result[8] = score(result[0], result[1], result[2], result[3], result[5]);
        return result;
    }

    private static boolean valid(int v) {
        return v >= 50 && v <= 240;
    }

    /** The most frequent 10-second mean (windows at least half full), rounded to 5 bpm; 0 if none. */
    private static int baseline(int[] heartRates) {
        int window = 10 * SAMPLES_PER_SECOND;
        int[] votes = new int[240 / 5 + 1];
        for (int start = 0; start + window <= heartRates.length; start += window) {
            int sum = 0, count = 0;
            for (int i = start; i < start + window; i++) {
                if (valid(heartRates[i])) {
                    sum += heartRates[i];
                    count++;
                }
            }
            if (count * 2 >= window) {
                votes[Math.round(sum / (5f * count))]++;
            }
        }
        int best = 0;
        for (int i = 1; i < votes.length; i++) {
            if (votes[i] > votes[best]) {
                best = i;
            }
        }
        return votes[best] > 0 ? best * 5 : 0;
    }

    /**
     * Scans the runs of readings at least 10 bpm above (sign 1) or below (sign -1) the baseline.
     * Returns {runs holding 15 bpm or more for at least 15 s, other runs lasting at least 10 s}.
     */
    private static int[] episodes(int[] heartRates, int baseline, int sign) {
        int[] counts = new int[2];
        int i = 0;
        while (i < heartRates.length) {
            if (!beyond(heartRates[i], baseline, sign, 10)) {
                i++;
                continue;
            }
            int start = i, run = 0, longest = 0;
            for (; i < heartRates.length && beyond(heartRates[i], baseline, sign, 10); i++) {
                run = beyond(heartRates[i], baseline, sign, 15) ? run + 1 : 0;
                longest = Math.max(longest, run);
            }
            if (longest >= 15 * SAMPLES_PER_SECOND) {
                counts[0]++;
            } else if (i - start >= 10 * SAMPLES_PER_SECOND) {
                counts[1]++;
            }
        }
        return counts;
    }

    private static boolean beyond(int v, int baseline, int sign, int bpm) {
        return valid(v) && sign * (v - baseline) >= bpm;
    }

    private static int score(int baseline, int amplitude, int cycles, int accelerations, int decelerations) {
        int score = baseline >= 110 && baseline <= 160 ? 2 : baseline >= 100 && baseline <= 180 ? 1 : 0;
        score += amplitude >= 10 && amplitude <= 25 ? 2 : amplitude >= 5 ? 1 : 0;
        score += cycles > 6 ? 2 : cycles >= 2 ? 1 : 0;
        score += Math.min(accelerations, 2);
        score += decelerations == 0 ? 2 : decelerations == 1 ? 1 : 0;
        return score;
    }
}
