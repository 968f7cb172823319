/*
 * Tests AppLogManager's log upload against a local BackendServer whose files sit in a temporary
 * folder. A task gives a task id and a time range; the manager zips each hourly log file in that
 * range, posts a file list, uploads each zip under logs/uploads/<taskId> and then deletes the zip.
 * The tests start either from app start, which asks the backend for tasks.json, or from
 * pareResultJson given a task answer directly. They check upload ids, file names and the cases
 * where nothing is uploaded. setUp points the singleton at this test's folders and the config at
 * the server.
 */
package com.wellebex.servicegmu;

import android.app.Application;
import android.os.Looper;

import com.wellebex.backendstub.BackendServer;
import com.wellebex.gmubase.manager.AppConfig;
import com.wellebex.gmubase.manager.PagesTestEnv;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.template.StartExample;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLogManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer server;
    private File backend;
    private File logs;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The environment is reset both before and after each test, so every test starts from the
        // same state.
        PagesTestEnv.reset();
        logs = LogUtils.getLogFolder();
        // The singleton keeps the files dir of the app that built it; each test has a new one.
        AppLogManager.getInstance().diskPath = app.getFilesDir().getAbsolutePath();
        // The manager reads from the folder where LogUtils writes, which is also where the tests
        // put their log files.
        AppLogManager.getInstance().folder = logs.getPath();
        backend = tmp.newFolder("backend");
        // Port 0 lets the server take a free port, and getBaseUrl reports it for LightBaseUrl.
        server = new BackendServer(backend, 0).start();
        AppConfig.setConfig("LightBaseUrl", server.getBaseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        PagesTestEnv.reset();
    }

    @Test
    public void startAsksForLogTasksAndUploadsTheZippedHourLogs() throws Exception {
        // The task covers the current hour from minute 0 to minute 59, so only this hour's file
        // falls in its range.
        Calendar hour = Calendar.getInstance();
        hour.set(Calendar.MINUTE, 0);
        hour.set(Calendar.SECOND, 0);
        long start = hour.getTimeInMillis();
        writeTasks(task(7, start, start + 59 * 60_000L));

        // App start writes lines such as "splash" to this hour's log and asks the backend for
        // tasks.json.
        assertTrue(StartExample.start() != null);
        File list = new File(backend, "logs/uploads/7/list.json");
        // Both list.json and one upload must exist, because the list post and the file upload
        // arrive separately.
        waitFor(() -> list.isFile() && uploads(7).size() == 1);

        // LogUtils wrote this hour's lines to logs/file/<day>/<HH>.log; its zip was uploaded, then deleted.
        String day = String.format("%tF", hour);
        String hh = String.format("%tH", hour);
        File log = new File(logs, day + "/" + hh + ".log");
        assertTrue(read(log).contains("splash"));
        JSONArray files = new JSONObject(read(list)).getJSONArray("appLogFiles");
        assertEquals(1, files.length());
        // The id is 4, then the task id padded to 11 digits, then the day of month and the hour;
        // task 7 on day 05 at hour 09 gives 4000000000070509.
        long id = Long.parseLong(String.format("4%011d%s%s", 7, day.substring(8), hh));
        assertEquals(id, files.getJSONObject(0).getLong("id"));
        assertEquals(hh + ".log.zip", files.getJSONObject(0).getString("name"));
        // The uploaded file is named with the id, an underscore and the zip's name.
        File uploaded = new File(backend, "logs/uploads/7/" + id + "_" + hh + ".log.zip");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(uploaded))) {
            assertEquals(hh + ".log", zip.getNextEntry().getName());
        }
        // The zip is deleted only after its upload is answered, so the test waits for that.
        waitFor(() -> !new File(log.getPath() + ".zip").exists());
    }

    @Test
    public void eachTaskUploadsTheHoursOfItsRangeSameDayAndAcrossDays() throws Exception {
        // The 08 file lies before task 1's range and the 22 file before task 2's, so neither
        // should be uploaded.
        for (String name : new String[]{"2020-01-05/08", "2020-01-05/09", "2020-01-05/10", "2020-01-05/22",
                "2020-01-05/23", "2020-01-06/01", "2020-01-07/00", "2020-01-07/01", "2020-01-07/02"}) {
            write(new File(logs, name + ".log"), name);
        }
        // Task 1: 09:30 to 11:00 the same day; an end on the hour leaves that hour out.
        // Task 2: 2020-01-05 23:10 to 2020-01-07 01:20; the day in between is read whole.
        JSONObject answer = new JSONObject().put("err_no", 0).put("data", new JSONArray()
                .put(task(1, time(5, 9, 30), time(5, 11, 0)))
                .put(task(2, time(5, 23, 10), time(7, 1, 20))));

        // pareResultJson takes a task answer directly, with err_no 0 and the tasks under data, so
        // no fetch from the backend is needed.
        AppLogManager.getInstance().pareResultJson(answer);

        waitFor(() -> uploads(1).size() == 2 && uploads(2).size() == 4);
        // Task 1 gets hour 09, although it starts at 09:30, and hour 10. Task 2 gets 23 on the
        // 5th, the 6th's only file (01), and 00 and 01 on the 7th; 02 lies past 01:20. For
        // example, 4000000000020601 is task 2, day 06, hour 01.
        assertEquals(Arrays.asList("4000000000010509_09.log.zip", "4000000000010510_10.log.zip"), uploads(1));
        assertEquals(Arrays.asList("4000000000020523_23.log.zip", "4000000000020601_01.log.zip",
                "4000000000020700_00.log.zip", "4000000000020701_01.log.zip"), uploads(2));
        // Each uploaded zip is deleted, whichever answer comes last; 08 was never zipped.
        waitFor(() -> Arrays.stream(new String[]{"5/09", "5/10", "5/23", "6/01", "7/00", "7/01", "5/08"})
                .noneMatch(name -> new File(logs, "2020-01-0" + name + ".log.zip").exists()));
    }

    @Test
    public void aTaskLackingAFieldOrAFailedListPostUploadsNothing() throws Exception {
        write(new File(logs, "2020-01-05/09.log"), "line");
        // This task has no endTime, and the test expects it to be dropped before any zip is made.
        JSONObject noEnd = new JSONObject().put("appId", "a").put("userId", "").put("taskId", 3)
                .put("startTime", time(5, 9, 0));
        AppLogManager.getInstance().pareResultJson(new JSONObject().put("err_no", 0)
                .put("data", new JSONArray().put(noEnd)));
        assertFalse(new File(logs, "2020-01-05/09.log.zip").exists());

        // The list post gets no answer: the zip is made, nothing is uploaded and the failure is logged.
        BackendServer gone = new BackendServer(backend, 0).start();
        AppConfig.setConfig("LightBaseUrl", gone.getBaseUrl());
        gone.stop();
        AppLogManager.getInstance().pareResultJson(new JSONObject().put("err_no", 0)
                .put("data", new JSONArray().put(task(3, time(5, 9, 0), time(5, 9, 30)))));
        File zip = new File(logs, "2020-01-05/09.log.zip");
        // The failure goes to the current hour's log, with a path built the way LogUtils names its
        // files: a %tF day folder and a %tH hour file.
        File log = new File(logs, String.format("%1$tF/%1$tH.log", Calendar.getInstance()));
        waitFor(() -> log.isFile() && read(log).contains("上传文件列表失败"));
        // The zip remains because no upload took place to be followed by deletion.
        assertTrue(zip.exists());
        assertFalse(new File(backend, "logs/uploads").exists());
    }

    /**
     * clear() zeroes seconds and milliseconds, so each value is an exact minute in January 2020 in
     * the default time zone.
     */
    private static long time(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2020, Calendar.JANUARY, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static JSONObject task(long id, long start, long end) throws Exception {
        return new JSONObject().put("appId", "a").put("userId", "").put("taskId", id)
                .put("startTime", start).put("endTime", end);
    }

    private void writeTasks(JSONObject... tasks) throws Exception {
        write(new File(backend, "logs/tasks.json"), new JSONArray(Arrays.asList(tasks)).toString());
    }

    /**
     * These are the file names in the task's upload folder, without list.json and sorted. A folder
     * that does not exist gives an empty list.
     */
    private List<String> uploads(long taskId) {
        List<String> names = new ArrayList<>();
        String[] all = new File(backend, "logs/uploads/" + taskId).list();
        for (String name : all == null ? new String[0] : all) {
            if (!name.equals("list.json")) {
                names.add(name);
            }
        }
        Collections.sort(names);
        return names;
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper (where the answers arrive) until the condition holds, 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before the first idle, so one that already holds returns at
        // once. The final assertTrue fails the test if it still does not hold after 200 rounds.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
