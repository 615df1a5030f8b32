/*
 * Mutable summary of one drive: start and end times, averages, total fuel, start position, encoded
 * route and speed history, idle time, and counts of hard brakes and hard accelerations.
 */
package com.solrinex.tucsy.data;

/**
 * Timestamps default to -1 and the history strings to empty rather than null.
 */
public class Trip {
    public long startTimestamp = -1L;
    public long endTimestamp = -1L;
    public float avgConsumption = 0.0F;
    public float avgSpeed = 0.0F;
    public float totalFuelUsage = 0.0F;
    public String encodedLocationHistory = "";
    public double startLatitude = 0.0;
    public double startLongitude = 0.0;
    public String speedHistory = "";
    public long idleTime = 0L;
    public int hardBrakesCount = 0;
    public int hardAccelsCount = 0;
}
