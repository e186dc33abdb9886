package com.jalvatia.hound.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.jalvatia.hound.TestSupport;
import com.jalvatia.hound.request.DurationRequest;

import java.net.URLDecoder;

import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DurationDaoTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void durationsAreStoredUpdatedUploadedAndCleared() throws Exception {
        TestSupport.resetSingletons();
        DurationDao dao = DurationDao.getInstance(app);
        dao.insertDurationTb(1000, 2000, 1000, 1);
        long second = dao.insertDurationTb(3000, 3500, 500, 0);
        assertTrue(dao.updateDurationTb(second, 4000, 1000));
        assertFalse(dao.updateDurationTb(second + 1, 1, 1));
        assertEquals(second, dao.queryLastDuration());
        assertEquals(2, dao.queryDurationCount());
        JSONArray rows = dao.queryDurationTb();
        assertEquals("[{\"s\":\"1000\",\"e\":\"2000\",\"i\":\"1000\",\"o\":1},"
                + "{\"s\":\"3000\",\"e\":\"4000\",\"i\":\"1000\",\"o\":0}]", rows.toString());
        // The upload's body is the URL-encoded JSON array of the rows.
        String body = EntityUtils.toString(new DurationRequest(app).getEntity());
        assertEquals(rows.toString(), URLDecoder.decode(body, "UTF-8"));

        assertEquals(2, dao.deleteContactTb());
        assertEquals(-1, dao.queryLastDuration());
        assertNull(new DurationRequest(app).getEntity());
    }

    @Test
    public void databaseThatCannotOpenGivesFailureResults() throws Exception {
        TestSupport.resetSingletons();
        // A folder where the database file belongs keeps it from opening.
        assertTrue(app.getDatabasePath("durationDB").mkdirs());
        DurationDao dao = DurationDao.getInstance(app);
        assertEquals(-1, dao.insertDurationTb(1000, 2000, 1000, 1));
        assertFalse(dao.updateDurationTb(1, 4000, 1000));
        assertNull(dao.queryDurationTb());
        assertEquals(-1, dao.queryDurationCount());
    }
}
