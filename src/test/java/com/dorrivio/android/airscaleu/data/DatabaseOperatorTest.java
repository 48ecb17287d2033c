package com.dorrivio.android.airscaleu.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorrivio.android.airscaleu.bean.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOperatorTest {

    private static Record record(int uid, String time, float weight, int isSync) {
        Record r = new Record();
        r.uid = uid;
        r.time = time;
        r.weight = weight;
        r.isSync = isSync;
        return r;
    }

    @Test
    public void keepsEachUsersUnsyncedRecordsAndLastRecord() {
        DatabaseOperator db = new DatabaseOperator(RuntimeEnvironment.getApplication());
        Record late = record(7, "2026-03-02 08:00:00", 70.5f, 0);
        Record early = record(7, "2026-03-01 08:00:00", 71f, 0);
        db.addRecord(late);
        db.addRecord(early);
        db.addRecord(record(7, "2026-02-01 08:00:00", 72f, 1));
        db.addRecord(record(8, "2026-03-03 08:00:00", 55f, 0));

        ArrayList<Record> unsynced = db.getUnsyncedRecordOfUser(7);
        assertEquals(2, unsynced.size());
        assertEquals(early.id, unsynced.get(0).id);
        assertEquals(late.id, unsynced.get(1).id);
        assertEquals(70.5f, db.getLastRecord(7).weight, 0f);
        assertEquals(55f, db.getLastRecord(8).weight, 0f);
        assertNull(db.getLastRecord(9));
        assertEquals(2, db.getRecordsBetween(7, "2026-02-01 08:00:00", "2026-03-01 08:00:00").size());

        early.isSync = 1;
        db.updateRecord(early);
        assertEquals(1, db.getUnsyncedRecordOfUser(7).size());
        late.isSync = 1;
        db.updateRecords(Arrays.asList(late));
        assertTrue(db.getUnsyncedRecordOfUser(7).isEmpty());
        assertEquals(1, db.getUnsyncedRecordOfUser(8).size());
    }
}
