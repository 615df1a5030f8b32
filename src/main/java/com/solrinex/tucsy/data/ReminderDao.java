/*
 * Room DAO contract for the Reminder table. It offers a LiveData list ordered newest first by
 * insert_timestamp, blocking lookups, an insert that replaces a row with the same id, and deletes
 * by entity, by id or of every row.
 */
package com.solrinex.tucsy.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface ReminderDao {
    @Query("SELECT * FROM Reminder ORDER BY insert_timestamp DESC")
    LiveData<List<Reminder>> getAllLive();

    @Query("SELECT * FROM Reminder")
    Reminder[] getAll();

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM Reminder WHERE id=:reminderId")
    Reminder getReminder(long reminderId);

    /**
     * REPLACE lets an existing reminder be rewritten by inserting it again with its id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Reminder reminder);

    @Delete
    void delete(Reminder reminder);

    @Query("DELETE FROM Reminder WHERE id=:reminderId")
    void deleteById(long reminderId);

    @Query("DELETE FROM Reminder")
    void deleteAll();
}
