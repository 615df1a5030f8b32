package com.solrinex.tucsy.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity (
        tableName = "Trip2"
)
public class Trip2 {
    @PrimaryKey (autoGenerate = true)
    @ColumnInfo(name="trip_id")
    public long tripId = -1;

    public long startTimestamp = -1;
    public long endTimestamp = -1;
    public long startKm = -1;
    public long endKm = -1;
    public String startPlace = "";
    public String endPlace = "";
    public String notes = "";
    public String label = "";
    public float averageSpeed = 0;
    public float maxSpeed = 0;
    public long durationMillis = 0;
    public int score = 100;
    public long brakeCount = 0;
    public long accelerationCount = 0;
    public long turnCount = 0;
    public String routeName = "";
    public String vehicle = "";
    public String driver = "";

    // name has no default, so it stays null until set.
    public String name;

    public float brakeScore = 0;
    public float accelerationScore = 0;
    public float turnScore = 0;
    public float speedScore = 0;
    public float fuelScore = 0;
    public float overallScore = 0;
}
