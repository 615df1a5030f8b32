package com.solrinex.tucsy;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Per-trip bookkeeping of the OBD service: consumption and speed histories, driving events, and
 * the fuel used with its cost.
 */
public class TripFuelTracker {
    public Double fuelPrice = 1.5; // €/L
    public int idleSpeedMax = 15; // km/h
    public float hardBrakeAccel = 0.15f; // g
    public float hardAccelerationAccel = 0.13f; // g
    /**
     * Odometer at the start of the trip; negative while unset.
     */
    public float startKm = -1000f;

    /**
     * km/L samples are clamped to 30.
     */
    public History consumptionHistory = new History(30f);
    public History speedHistory = new History(Float.MAX_VALUE);
    public DrivingEvents drivingEvents = new DrivingEvents();

    private float totalFuel = 0; // L
    private long lastFuelRateTime = -1;

    /**
     * Adds the fuel burnt at litresPerHour since the previous call.
     */
    public void addFuelRate(float litresPerHour) {
        long now = System.currentTimeMillis();
        if (lastFuelRateTime > 0) {
            totalFuel += litresPerHour * (now - lastFuelRateTime) / 3600000f;
        }
        lastFuelRateTime = now;
    }

    public float getTotalFuel() {
        return totalFuel;
    }

    public float getFuelCost() {
        return (float) (totalFuel * fuelPrice);
    }

    /**
     * One reading over the trip, kept as one average per minute of samples.
     */
    public static class History {
        private final float maxValue;
        private final ArrayList<Float> samples = new ArrayList<>();
        private float windowSum = 0;
        private int windowCount = 0;
        private long windowStart = -1;
        private long firstTime = -1;
        private long lastTime = -1;
        private float lastValue = 0;
        private float lastDelta = 0;

        History(float maxValue) {
            this.maxValue = maxValue;
        }

        /**
         * Replaces the samples with a stored history ("+"-joined values, newest first, as
         * getRecentHistory gives it). They are kept negated, so they show in the history but not
         * in the average or the complete history of this trip.
         */
        public void load(String[] history) {
            if (history == null) {
                return;
            }
            samples.clear();
            for (int i = history.length - 1; i >= 0; i--) {
                try {
                    samples.add(-Math.abs(Float.parseFloat(history[i])));
                } catch (NumberFormatException ignored) {
                }
            }
        }

        public void add(float value) {
            long now = System.currentTimeMillis();
            if (lastTime > 0 && now > lastTime) {
                // change per second, from the value before clamping
                lastDelta = (value - lastValue) / ((now - lastTime) / 1000f);
            }
            lastTime = now;
            lastValue = value;
            if (value > maxValue) {
                value = maxValue;
            }
            if (windowStart < 0) {
                windowStart = now;
            } else if (now - windowStart > 60000) {
                // a minute is closed: its average becomes one sample
                samples.add(windowAverage());
                windowSum = 0;
                windowCount = 0;
                windowStart = now;
            }
            if (firstTime < 0) {
                firstTime = now;
            }
            if (value > 0) {
                // only positive samples count toward the average
                windowSum += value;
                ++windowCount;
            }
        }

        private float windowAverage() {
            return windowCount > 0 ? windowSum / windowCount : 0;
        }

        /**
         * Mean of this trip's positive minute averages; until the first minute closes, the mean
         * of the open minute.
         */
        public float getAverage() {
            float sum = 0;
            int count = 0;
            for (Float f : samples) {
                if (f > 0) {
                    sum += f;
                    ++count;
                }
            }
            if (count <= 0) {
                return windowAverage();
            }
            return sum / count;
        }

        public float getLastDelta() {
            return lastDelta;
        }

        /**
         * Time since the first sample of this trip.
         */
        public long getElapsedMs() {
            if (firstTime < 0) {
                return 0;
            }
            return System.currentTimeMillis() - firstTime;
        }

        /**
         * The newest depth minute averages, stored ones included, newest first.
         */
        public String getRecentHistory(int depth) {
            return join(depth, false);
        }

        /**
         * Every minute average of this trip, newest first.
         */
        public String getCompleteHistory() {
            return join(-1, true);
        }

        private String join(int depth, boolean tripOnly) {
            StringBuilder result = new StringBuilder();
            ListIterator<Float> it = samples.listIterator(samples.size());
            int count = 0;
            while (it.hasPrevious() && (depth <= 0 || count < depth)) {
                Float f = it.previous();
                if (tripOnly && f < 0) {
                    continue;
                }
                if (result.length() > 0) {
                    result.append("+");
                }
                result.append(Math.abs(f));
                ++count;
            }
            return result.toString();
        }
    }

    /**
     * Hard brakes, hard accelerations, idle spells and the current stop, timed from the first
     * update.
     */
    public class DrivingEvents {
        private long startTime = -1;
        private final ArrayList<Long> brakeTimes = new ArrayList<>();
        private final ArrayList<Long> accelTimes = new ArrayList<>();
        private final ArrayList<long[]> idleSpells = new ArrayList<>();
        private long idleStart = -1;
        private long stopStart = -1;

        /**
         * @param accelG acceleration in g
         * @param kmh    speed
         * @param rpm    engine speed; idling needs a running engine
         */
        public void update(float accelG, float kmh, int rpm) {
            long now = System.currentTimeMillis();
            if (startTime < 0) {
                startTime = now;
            }
            long t = now - startTime;
            if (accelG < -hardBrakeAccel) {
                brakeTimes.add(t);
            }
            if (accelG > hardAccelerationAccel) {
                accelTimes.add(t);
            }
            if (kmh <= idleSpeedMax && rpm > 0) {
                if (idleStart < 0) {
                    idleStart = t;
                }
            } else if (idleStart >= 0) {
                idleSpells.add(new long[]{idleStart, t});
                idleStart = -1;
            }
            if (kmh <= 0) {
                if (stopStart < 0) {
                    stopStart = t;
                }
            } else {
                stopStart = -1;
            }
        }

        /**
         * Writes the event lists (seconds from the start, "+"-joined), their counts, the idle
         * time, the drive quality (100 less one point per event and per idle percent) and the
         * seconds of the current stop.
         */
        public void fillBundle(Bundle data) {
            long now = startTime < 0 ? 0 : System.currentTimeMillis() - startTime;
            StringBuilder idleStarts = new StringBuilder();
            StringBuilder idleStops = new StringBuilder();
            long idleMs = 0;
            ArrayList<long[]> spells = new ArrayList<>(idleSpells);
            if (idleStart >= 0) {
                // the spell in progress counts up to now
                spells.add(new long[]{idleStart, now});
            }
            for (long[] spell : spells) {
                if (idleStarts.length() > 0) {
                    idleStarts.append("+");
                    idleStops.append("+");
                }
                idleStarts.append(spell[0] / 1000);
                idleStops.append(spell[1] / 1000);
                idleMs += spell[1] - spell[0];
            }
            data.putString("!hardBrakes", joinSeconds(brakeTimes));
            data.putString("!hardAccels", joinSeconds(accelTimes));
            data.putString("!idleTimesStart", idleStarts.toString());
            data.putString("!idleTimesStop", idleStops.toString());
            long idleSec = idleMs / 1000;
            data.putLong("!totalIdleTime", idleSec);
            data.putLong("!hardBrakesCount", brakeTimes.size());
            data.putLong("!hardAccelsCount", accelTimes.size());
            float idlePercentage = now > 0 ? idleSec * 100f / (now / 1000f) : 0;
            data.putInt("!driveQuality", (int) (100.0 - (brakeTimes.size() + accelTimes.size() + idlePercentage)));
            data.putLong("!stopTime", stopStart < 0 ? 0 : (now - stopStart) / 1000);
        }

        private String joinSeconds(ArrayList<Long> times) {
            StringBuilder result = new StringBuilder();
            for (Long l : times) {
                if (result.length() > 0) {
                    result.append("+");
                }
                result.append(l / 1000);
            }
            return result.toString();
        }
    }
}
