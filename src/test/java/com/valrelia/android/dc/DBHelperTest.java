/*
 * Round-trips DataUpModel records through DBHelper's table on the Robolectric application context.
 * One test checks that every declared field survives insert and query, apart from the generated
 * id. The other checks that delete and deleteAll report whether a row was removed.
 */
package com.valrelia.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrelia.android.dc.domain.db.DBHelper;
import com.valrelia.android.dc.domain.model.DataUpModel;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    @Test
    public void insertedRecordReadsBackWithEveryColumn() throws Exception {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        DataUpModel model = record("u1");
        assertTrue(db.insert(model));

        List<DataUpModel> rows = db.queryAll();
        assertEquals(1, rows.size());
        DataUpModel row = rows.get(0);
        // Reflection over all declared fields means a field added to the model is checked without
        // editing this test. The database assigns id, so for id only a positive value is required.
        for (Field field : DataUpModel.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (!field.getName().equals("id")) {
                assertEquals(field.getName(), field.get(model), field.get(row));
            }
        }
        assertTrue(row.getId() > 0);
    }

    @Test
    public void deleteRemovesOnlyThatRow_deleteAllEmptiesTheTable() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.insert(record("u1"));
        db.insert(record("u2"));
        // queryAll must return rows in insertion order, since the first row is taken to be u1 and
        // u2 is expected to remain.
        int first = db.queryAll().get(0).getId();

        assertTrue(db.delete(first));
        // Deleting the same id twice returns false the second time, so the result reflects whether
        // a row was removed.
        assertFalse(db.delete(first));
        List<DataUpModel> rows = db.queryAll();
        assertEquals(1, rows.size());
        assertEquals("u2", rows.get(0).getUid());

        assertTrue(db.deleteAll());
        assertTrue(db.queryAll().isEmpty());
        // deleteAll on an empty table returns false too.
        assertFalse(db.deleteAll());
    }

    private static DataUpModel record(String uid) {
        // Every setter is given a value so that a dropped column shows up as a mismatch; the new*
        // calls generate the report time and the uuids.
        DataUpModel model = new DataUpModel();
        model.setServer_id("1334");
        model.setApp_id("app");
        model.setUid(uid);
        model.setSdk_log_type(1);
        model.setVer("1.4.4");
        model.setSdk_ver("2.0");
        model.setChannel_id("1");
        model.setPlatform(3);
        model.setNet(4);
        model.setOperators(5);
        model.setModel("m");
        model.setPf_ver("15");
        model.setUdid("udid");
        model.setDp("1080*2340");
        model.setIdfa("0");
        model.newReport_time();
        model.newLogin_uuid();
        model.newRequest_uuid();
        model.setMerchant_id("1");
        model.setReal_time(true);
        model.setClient_count(7L);
        model.setInterval_time(90);
        return model;
    }
}
