/*
 * Room entity for one reminder row. A value of -1 in any timestamp or km field means unset, and
 * values below -1 are read as negated targets of a reminder marked done.
 */
package com.solrinex.tucsy.data;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity (
        tableName = "Reminder"
)
public class Reminder {
    // Left at 0 for a new reminder, so the insert binds NULL and SQLite assigns the id.
    @PrimaryKey (autoGenerate = true)
    @ColumnInfo(name = "id")
    public long reminderId;

    @ColumnInfo(name = "insert_timestamp")
    public long insertTimestamp = -1;

    @ColumnInfo(name = "insert_km")
    public long insertKm = -1;

    @ColumnInfo(name = "expire_timestamp")
    public long expireTimestamp = -1;

    @ColumnInfo(name = "expire_km")
    public long expireKm = -1;

    @ColumnInfo(name="text")
    public String text;
}
