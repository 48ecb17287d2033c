/*
 * Robolectric tests for Logger, read back through ShadowLog and files under the app's external
 * files folder. A message longer than 4000 characters is split into chunks at the same level, and
 * disableLog stops logcat output. dataLog writes to a file only after createDataLoggerFile has set
 * up a "logger" folder; that call deletes files older than the cut-off, and messages also go to
 * logcat. If the folder cannot be made, dataLog still reaches logcat.
 */
package com.norrilor.lib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.norrilor.lib.utils.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Before
    public void setUp() {
        // Logger is used through static calls, and one test disables it, so each test re-enables
        // it and starts from an empty ShadowLog.
        Logger.enableLog();
        ShadowLog.clear();
    }

    @Test
    public void longMessagesAreSplitInto4000CharChunks() {
        // 9000 characters split into 4000 + 4000 + 1000, giving three entries whose text joins
        // back into the original.
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < 9000; i++) {
            msg.append((char) ('a' + i % 26));
        }
        Logger.w(msg.toString());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("norriLor-And");
        assertEquals(3, logs.size());
        assertEquals(4000, logs.get(1).msg.length());
        assertEquals(msg.toString(), logs.get(0).msg + logs.get(1).msg + logs.get(2).msg);
        for (ShadowLog.LogItem item : logs) {
            assertEquals(Log.WARN, item.type);
        }

        // Once disabled, even an error adds no entry, so the count stays at 3.
        Logger.disableLog();
        Logger.e(msg.toString());
        assertEquals(3, ShadowLog.getLogsForTag("norriLor-And").size());
    }

    @Test
    public void dataLogIsWrittenToTheFileOnceCreated() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getExternalFilesDir(null), "logger");
        // Before createDataLoggerFile, dataLog must not create the folder.
        Logger.dataLog("before");
        assertFalse(dir.exists());

        assertTrue(dir.mkdir());
        File old = new File(dir, "old.txt");
        File recent = new File(dir, "recent.txt");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Ages of 8 and 6 days put the deletion cut-off between them: the older file goes and the
        // newer one stays.
        old.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        recent.setLastModified(System.currentTimeMillis() - 6 * 24 * 3600 * 1000L);
        Logger.createDataLoggerFile(app);
        assertFalse(old.exists());
        assertTrue(recent.exists());

        Logger.dataLog("weight 60.5");
        Logger.dataLog("weight 61.0");
        // The data file is named by today's TimeUtils.dateString() plus ".txt".
        List<String> lines = Files.readAllLines(
                new File(dir, TimeUtils.dateString() + ".txt").toPath(), StandardCharsets.UTF_8);
        assertEquals(2, lines.size());
        // Each line is a bracketed date and time stamp, then " , " and the message.
        assertTrue(lines.get(0), lines.get(0).matches("\\[\\d{4}-\\d\\d-\\d\\d\\|\\d\\d:\\d\\d:\\d\\d] , weight 60\\.5"));
        assertTrue(lines.get(1).endsWith(", weight 61.0"));
        // Data messages also go to logcat under the same tag; the last one is the third entry.
        assertEquals("weight 61.0", ShadowLog.getLogsForTag("norriLor-And").get(2).msg);
    }

    @Test
    public void loggerFolderThatCannotBeMadeLeavesLogcatOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A plain file named "logger" blocks the folder, yet dataLog still logs to logcat.
        assertTrue(new File(app.getExternalFilesDir(null), "logger").createNewFile());
        Logger.createDataLoggerFile(app);
        Logger.dataLog("weight 60.5");
        assertEquals("weight 60.5", ShadowLog.getLogsForTag("norriLor-And").get(0).msg);
    }
}
