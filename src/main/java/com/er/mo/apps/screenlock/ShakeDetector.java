/*
 * Detects a shake from accelerometer events. Each event is marked active when its acceleration
 * magnitude exceeds the threshold, then added to a time window of recent samples. When the window
 * spans at least a quarter second and enough of its samples are active, the window is cleared and
 * the callback's onDone runs on the thread that delivers sensor events. Samples form a linked list
 * and are recycled through a pool.
 */
package com.er.mo.apps.screenlock;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

public class ShakeDetector implements SensorEventListener {

    private static final int MIN_SAMPLES = 4;

    /**
     * Half a second in nanoseconds, the unit of SensorEvent.timestamp. Samples older than this
     * relative to the newest one are expired.
     */
    private static final long WINDOW = 500000000L;

    /**
     * A quarter second; the window must span at least this long before a shake can be reported.
     */
    private static final long MIN_SHAKE_DURATION = 250000000L;

    private final Callback listener;

    private int threshold = 13;
    private final SampleWindow window = new SampleWindow();

    public ShakeDetector(Callback listener) {
        this.listener = listener;
    }

    private boolean isAboveThreshold(SensorEvent event) {
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];
        // Comparing squares avoids a square root. With threshold 13 the bound is 169. A device at
        // rest reads about 9.8 from gravity, about 96 when squared, so it is inactive, while x=10,
        // y=5, z=8 gives 189 and counts as active.
        return (x * x + y * y + z * z) > (threshold * threshold);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean accepted = isAboveThreshold(event);
        long timestamp = event.timestamp;
        window.add(timestamp, accepted);
        if (window.isShaking()) {
            // Clearing before the callback means the samples that triggered this shake cannot
            // trigger another one.
            window.clear();
            listener.onDone();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void reset() {
        if (window != null) {
            window.clear();
        }
    }

    static class SampleWindow {
        private final SamplePool pool = new SamplePool();
        private Sample oldest;
        private Sample newest;
        private int size;
        private int activeCount;

        void add(long timestamp, boolean active) {
            // Expiry runs first, against the new timestamp, so the window holds only the last half
            // second apart from the minimum samples it keeps.
            expire(timestamp - WINDOW);

            Sample s = pool.obtain();
            s.timestamp = timestamp;
            s.active = active;
            // A pooled sample's next still points into the pool's free list, so it must be cut
            // before the sample becomes the tail.
            s.next = null;

            if (newest != null) {
                newest.next = s;
            }
            newest = s;

            if (oldest == null) {
                oldest = s;
            }

            size++;
            if (active) {
                activeCount++;
            }
        }

        /**
         * The required active count is floor(size/2) + floor(size/4): for 10 samples that is 5 + 2
         * = 7, and for 4 samples it is 2 + 1 = 3.
         */
        boolean isShaking() {
            if (newest == null || oldest == null) {
                return false;
            }

            long duration = newest.timestamp - oldest.timestamp;
            if (duration < MIN_SHAKE_DURATION) {
                return false;
            }

            // Shaking when at least three quarters of the samples exceed the threshold
            return activeCount >= (size >> 1) + (size >> 2);
        }

        void clear() {
            Sample s = oldest;
            while (s != null) {
                Sample next = s.next;
                // Every sample goes back to the pool, so after clear the window holds none.
                pool.recycle(s);
                s = next;
            }
            oldest = null;
            newest = null;
            size = 0;
            activeCount = 0;
        }

        // Drops samples older than the boundary, always keeping at least MIN_SAMPLES - 1
        void expire(long boundary) {
            // With MIN_SAMPLES at 4, a window of 4 samples can shrink to 3 but no further.
            // activeCount drops together with size so the ratio in isShaking stays exact.
            while (size >= MIN_SAMPLES && oldest != null && (boundary - oldest.timestamp) > 0) {
                Sample expired = oldest;
                if (expired.active) {
                    activeCount--;
                }
                size--;
                oldest = expired.next;
                if (oldest == null) {
                    newest = null;
                }
                pool.recycle(expired);
            }
        }
    }

    static class Sample {
        long timestamp;
        boolean active;
        Sample next;
    }

    /**
     * Free list of spare samples linked through next. obtain reuses the head or allocates when the
     * list is empty, so after warm-up, sensor events allocate no new samples.
     */
    static class SamplePool {
        private Sample head;

        Sample obtain() {
            Sample sample = head;
            if (sample == null) {
                sample = new Sample();
            } else {
                head = sample.next;
            }
            return sample;
        }

        void recycle(Sample sample) {
            sample.next = head;
            head = sample;
        }
    }
}
