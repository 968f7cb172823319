/*
 * Answers server requests for app logs. It fetches the log tasks for the current user and finds
 * the hourly .log files under files/logs/file/<yyyy-MM-dd> that fall inside each task's time
 * range. Each file is zipped beside its source and uploaded. Control runs getLogTaskId →
 * pareResultJson → getUploadFileList → upLoadFileWithTaskId, then uploadFile2Server per task once
 * the server accepts that task's list. The fields carry state between steps: the folder scans fill
 * fileList, fileToZip fills fileZipList, and filemap maps each generated file id to its zip path
 * for the later uploads and deletions.
 */
package com.wellebex.servicegmu;

import android.text.TextUtils;
import android.util.Log;

import com.wellebex.gmubase.Interface.IAppLogManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.manager.UserManager;
import com.wellebex.gmubase.network.LightRequestCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLogManager implements IAppLogManager {
    private static final String LOG_GATEWAY = "loggw";
    private static AppLogManager mInstance = null;
    private static final String API_LOG_BASE = "/cs/v2/applog";
    private static final String FUNCTION_GET_LOG_TASK = "/get_log_task";
    private static final String FUNCTION_SAVE_LOG_LIST = "/save_log_list/";
    private static final String FUNCTION_UPLOAD_LOG = "/upload_log/";
    /**
     * Maps each generated file id to its zip path. It is cleared only at the start of
     * getUploadFileList and is read afterwards by the asynchronous upload callbacks.
     */
    private HashMap<Long, String> filemap = new HashMap<Long, String>();
    /**
     * Paths of .log files selected for the task being processed, filled by getFileList or
     * getDiffFileList.
     */
    private ArrayList<String> fileList = new ArrayList<String>();
    /**
     * Zip paths for the current task, added by fileToZip.
     */
    private ArrayList<String> fileZipList = new ArrayList<String>();
    /**
     * Evaluated when the singleton is built, so HybridCore must already hold a context by then.
     */
    String diskPath = HybridCore.getInstance().getContext().getFilesDir().getAbsolutePath();
    String folder = diskPath + File.separatorChar + "logs" + File.separator + "file";

    /**
     * Creates the single instance on first use; synchronized so that concurrent first calls do not
     * build two.
     */
    public static synchronized AppLogManager getInstance() {
        if (mInstance == null) {
            mInstance = new AppLogManager();
        }
        return mInstance;
    }

    @Override
    public void getLogTaskId()
    {
        try {
            final String function = API_LOG_BASE + FUNCTION_GET_LOG_TASK;
            JSONObject paramObj = new JSONObject();
            String uid = UserManager.getUid();
            // A null or empty uid is sent as "", so the userId key is always present.
            if(TextUtils.isEmpty(uid))
            {
                uid = "";
            }
            paramObj.put("userId", uid);

            // The GET is asynchronous; pareResultJson handles the response later.
            LightRequestHelper.getInstance().requestGet(LOG_GATEWAY, function, paramObj,
                    new LightRequestCallback() {
                        @Override
                        public void onResult(JSONObject param) {
                            pareResultJson(param);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void pareResultJson(JSONObject jsonObject) {
        if (jsonObject != null) {

            try {
                // Only err_no 0 with a non-empty data array leads to any work. A missing field
                // throws JSONException, which is only logged and drops the whole batch.
                final int errcode = jsonObject.getInt("err_no");
                if (errcode == 0) {
                    final JSONArray jsonArray = jsonObject.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        int size = jsonArray.length();
                        ArrayList<LogTaskBean> taskBeans = new ArrayList<LogTaskBean>();
                        for (int i = 0; i < size; i++) {
                            JSONObject logTaskJsonObj = (JSONObject) jsonArray.get(i);
                            LogTaskBean logTaskBean = new LogTaskBean();
                            logTaskBean.setAppId(logTaskJsonObj.getString("appId"));
                            logTaskBean.setUserId(logTaskJsonObj.getString("userId"));
                            logTaskBean.setTaskId(logTaskJsonObj.getLong("taskId"));
                            logTaskBean.setStarTime(logTaskJsonObj.getLong("startTime"));
                            logTaskBean.setEndTime(logTaskJsonObj.getLong("endTime"));
                            taskBeans.add(logTaskBean);
                        }
                        // Every task is resolved to files and zipped before any upload starts, so
                        // filemap holds the ids of the whole batch.
                        HashMap<Long, JSONObject> map = getUploadFileList(taskBeans);

                        upLoadFileWithTaskId(map);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void upLoadFileWithTaskId(final HashMap<Long, JSONObject> map) {
        for (Map.Entry<Long, JSONObject> entry : map.entrySet()) {
            final Long taskId = entry.getKey();
            // Each task's file list is posted to /save_log_list/<taskId>. The tasks are sent
            // independently, and their callbacks may finish in any order.
            String function = API_LOG_BASE + FUNCTION_SAVE_LOG_LIST + taskId;
            LightRequestHelper.getInstance().request(LOG_GATEWAY, function, entry.getValue(),
                    new LightRequestCallback() {
                        @Override
                        public void onResult(JSONObject param) {
                            try {
                                // A null response counts as -1, so files are uploaded only after
                                // the server accepted this task's list.
                                int errcode = param == null ? -1 : param.getInt("err_no");
                                if (errcode == 0) {
                                    uploadFile2Server(map, taskId);
                                } else {
                                    LogUtils.d("dfy", "上传文件列表失败");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    private void uploadFile2Server(HashMap<Long, JSONObject> map, Long taskId) {
        // The ids are taken back out of the task object built by getUploadFileList, so each one
        // matches a filemap key.
        JSONObject object = map.get(taskId);
        try {
            JSONArray logFileArray = object.getJSONArray("appLogFiles");
            int size = logFileArray.length();
            for (int i = 0; i < size; i++) {

                final long fileId = logFileArray.getJSONObject(i).optLong("id");

                String function = API_LOG_BASE + FUNCTION_UPLOAD_LOG + fileId;
                LightRequestHelper.getInstance().upload(LOG_GATEWAY, function, filemap.get(fileId), null,
                        new LightRequestCallback() {
                            @Override
                            public void onResult(JSONObject param) {
                                // 删除已上传的zip文件
                                String fileZipPath = filemap.get(fileId);
                                // The response is not inspected, so any call of onResult removes
                                // the zip.
                                File file = new File(fileZipPath);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        });

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public HashMap<Long, JSONObject> getUploadFileList(ArrayList<LogTaskBean> taskBeans) {

        // Stays null when taskBeans is null or empty. After a JSONException, the tasks built so
        // far are returned.
        HashMap<Long, JSONObject> taskmap = null;

        if (taskBeans != null && taskBeans.size() > 0) {
            try {
                taskmap = new HashMap<Long, JSONObject>();
                // Reset for each batch, so filemap holds only the zips found in this call.
                filemap.clear();
                Calendar calendar = Calendar.getInstance();
                for (LogTaskBean logTaskBean : taskBeans) {

                    // Calendar uses the default time zone and a zero-based MONTH, hence the +1.
                    // Date parts and hours are padded to two digits to form the folder name and
                    // the hour bounds.
                    calendar.setTimeInMillis(logTaskBean.getStarTime());
                    final int start_year = calendar.get(Calendar.YEAR);
                    final int start_month = calendar.get(Calendar.MONTH) + 1;
                    final int start_day = calendar.get(Calendar.DAY_OF_MONTH);
                    final int start_hour = calendar.get(Calendar.HOUR_OF_DAY);
                    String startHourStr = String.format("%02d", start_hour);
                    logTaskBean.setStartHour(startHourStr);
                    String timeline = start_year + "-" + String.format("%02d", start_month) + "-" + String.format("%02d", start_day);
                    logTaskBean.setStartYMD(timeline);

                    calendar.setTimeInMillis(logTaskBean.getEndTime());
                    final int end_year = calendar.get(Calendar.YEAR);
                    final int end_month = calendar.get(Calendar.MONTH) + 1;
                    final int end_day = calendar.get(Calendar.DAY_OF_MONTH);
                    int end_hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);
                    // An end time exactly on the hour leaves that hour's file out: 14:00 gives end
                    // hour 13, while 14:30 keeps 14.
                    if (minute == 0) {
                        end_hour = end_hour - 1;
                    }
                    String endHourStr = String.format("%02d", end_hour);
                    logTaskBean.setEndHour(endHourStr);
                    String endTimeLine = end_year + "-" + String.format("%02d", end_month) + "-" + String.format("%02d", end_day);
                    logTaskBean.setEndYMD(endTimeLine);

                    final long taskId = logTaskBean.getTaskId();

                    JSONObject taskObj = new JSONObject();
                    JSONObject appInfoObj = new JSONObject();
                    appInfoObj.put("platform", "android");
                    appInfoObj.put("udid", LightRequestHelper.getDeviceUUID());
                    appInfoObj.put("userName", UserManager.getNickname());
                    taskObj.put("appInfo", appInfoObj);
                    JSONArray logFilesArray = new JSONArray();

                    // Within one day a single hour range is used; across days the start folder is
                    // read from the start hour up, the folders of the days in between whole, and
                    // the end folder up to the end hour.
                    if (logTaskBean.getStartYMD().equals(logTaskBean.getEndYMD())) {
                        // fileList is cleared for each task; filemap keeps the zips of every task
                        // of the batch until their uploads run.
                        fileList.clear();
                        getFileList(folder + File.separator + logTaskBean.getStartYMD(), logTaskBean.getStartHour(), logTaskBean.getEndHour());
                    } else {
                        //取两不同文件夹的数据
                        fileList.clear();
                        getDiffFileList(folder + File.separator + logTaskBean.getStartYMD(), logTaskBean.getStartHour(), false);
                        calendar.setTimeInMillis(logTaskBean.getStarTime());
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        String day;
                        // %tF gives yyyy-MM-dd, the same zero-padded form as getEndYMD, so string
                        // comparison orders the days. The loop stops before the end day, which the
                        // next call reads with upToHour true.
                        while ((day = String.format("%tF", calendar)).compareTo(logTaskBean.getEndYMD()) < 0) {
                            // Hour 00 with upToHour false keeps every hourly log of a day that
                            // lies in between.
                            getDiffFileList(folder + File.separator + day, "00", false);
                            calendar.add(Calendar.DAY_OF_MONTH, 1);
                        }
                        getDiffFileList(folder + File.separator + logTaskBean.getEndYMD(), logTaskBean.getEndHour(), true);
                    }

                    // 将每个日志文件压缩到同目录下
                    fileZipList.clear();
                    for (String filePath : fileList) {
                        // Each zip is written next to its log, named after it with .zip appended:
                        // 13.log becomes 13.log.zip.
                        String logName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        fileToZip(filePath, filePath.substring(0, filePath.lastIndexOf("/")), logName);
                    }

                    for (String filePath : fileZipList) {
                        final String logName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        // dateStr is the text between the last '-' and the last '/'. That is the
                        // day part of the yyyy-MM-dd folder when the zip sits directly in it.
                        // logHour is the name up to its first dot.
                        final String dateStr = filePath.substring(filePath.lastIndexOf("-") + 1, filePath.lastIndexOf("/"));
                        String logHour = logName.substring(0, logName.indexOf("."));
                        // The id is 4, then taskId padded to 11 digits, then the day and the hour.
                        // taskId 123, day 07 and hour 13 give 4000000001230713.
                        String fileIdStr = String.format("4%011d%s%s", taskId, dateStr, logHour);
                        long fileId = Long.valueOf(fileIdStr);
                        filemap.put(fileId, filePath);

                        JSONObject logFileObj = new JSONObject();
                        logFileObj.put("id", fileId);
                        logFileObj.put("name", logName);

                        logFilesArray.put(logFileObj);
                    }

                    taskObj.put("appLogFiles", logFilesArray);
                    taskmap.put(taskId, taskObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return taskmap;
    }

    /**
     * upToHour false keeps logs with hour >= the given hour (start folder, or a whole day with "00");
     * upToHour true keeps hour <= it (end folder). Subfolders are searched recursively.
     */
    public void getDiffFileList(String strPath, String boundaryHour, boolean upToHour) {


        File f = new File(strPath);
        // A missing folder only logs a message, so days without logs add nothing.
        if (f.exists()) {

            File[] files = f.listFiles();

            if (files == null) {
                return;
            }

            if (files.length == 0) {
                return;
            }

            for (File file : files) {
                if (file.isDirectory()) {
                    getDiffFileList(file.getAbsolutePath(), boundaryHour, upToHour);
                } else {
                    String filePath = file.getAbsolutePath();
                    if (filePath.endsWith(".log")) {
                        String logName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        // The hour is the file name up to its first dot. It is compared as an
                        // integer, so 9 and 09 count as equal.
                        String logHour = logName.substring(0, logName.indexOf("."));

                        if (upToHour) {
                            if (Integer.parseInt(logHour) <= Integer.parseInt(boundaryHour)) {
                                fileList.add(file.getAbsolutePath());
                            }
                        } else {

                            if (Integer.parseInt(logHour) >= Integer.parseInt(boundaryHour)) {
                                fileList.add(file.getAbsolutePath());
                            }
                        }
                    }
                }
            }

        } else {
            Log.d("dfy", "文件不存在!");
        }

    }

    /**
     * Same-day variant of getDiffFileList: it adds, searching recursively, the .log files whose
     * hour lies in startHour..endHour inclusive. For example, 09..13 keeps 09.log through 13.log.
     */
    public void getFileList(String strPath, String startHour, String endHour) {

        File f = new File(strPath);
        if (f.exists()) {

            File[] files = f.listFiles();

            if (files == null) {
                return;
            }

            if (files.length == 0) {
                return;
            }

            for (File file : files) {
                if (file.isDirectory()) {

                    getFileList(file.getAbsolutePath(), startHour, endHour);
                } else {
                    String filePath = file.getAbsolutePath();
                    if (filePath.endsWith(".log")) {
                        String logName = filePath.substring(filePath.lastIndexOf("/") + 1);
                        String logHour = logName.substring(0, logName.indexOf("."));

                        if ((Integer.parseInt(logHour) >= Integer.parseInt(startHour)) && (Integer.parseInt(logHour) <= Integer.parseInt(endHour))) {
                            fileList.add(file.getAbsolutePath());
                        }
                    }
                }
            }
        } else {
            Log.d("dfy", "文件不存在!");
        }
    }

    /**
     * Writes sourceFile as the single entry of zipFilePath/zipName.zip and records the zip's path
     * in fileZipList. An existing zip is listed and reused without rewriting, but the method then
     * returns false. true means a new zip was written and closed.
     */
    public boolean fileToZip(String sourceFilePath, String zipFilePath, String zipName) {
        boolean flag = false;
        File sourceFile = new File(sourceFilePath);
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        // A missing source returns false and lists nothing.
        if (sourceFile.exists() == false) {
            return flag;
        } else {
            File zipFile = new File(zipFilePath + "/" + zipName +
                    ".zip");
            try {
                if (zipFile.exists()) {
                    fileZipList.add(zipFile.getAbsolutePath());
                } else {
                    fos = new FileOutputStream(zipFile);
                    zos = new ZipOutputStream(new BufferedOutputStream
                            (fos));

                    // Copies in 10 KB chunks until read returns -1 at end of file.
                    byte[] bufs = new byte[1024 * 10];
                    ZipEntry zipEntry = new ZipEntry(sourceFile.getName());
                    zos.putNextEntry(zipEntry);
                    // 读取待压缩的文件并写进压缩包里
                    fis = new FileInputStream(sourceFile);
                    bis = new BufferedInputStream(fis, 1024 * 10);
                    int read = 0;

                    while ((read = bis.read(bufs, 0, 1024 * 10)) != -1) {
                        zos.write(bufs, 0, read);
                    }
                    fileZipList.add(zipFile.getAbsolutePath());
                    flag = true;
                }
            } catch (FileNotFoundException e) {
                // An I/O failure (e.g. a full disk) leaves this log out of the batch; the others
                // are still uploaded.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // 关闭流
                try {
                    // Closing zos finishes the zip and also closes the wrapped
                    // BufferedOutputStream and fos. A failure here turns the result to false.
                    if (null != bis) bis.close();
                    if (null != zos) zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    flag = false;
                }
                // A zip begun here and not completed is neither listed nor kept to be reused.
                if (null != zos && !flag) {
                    fileZipList.remove(zipFile.getAbsolutePath());
                    zipFile.delete();
                }
            }
        }
        return flag;
    }
}
