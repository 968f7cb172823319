/*
 * Keeps one widget's local H5 resource folder in step with a server manifest and maps request URLs
 * onto the files in that folder. startH5ResourceUpdateTask fetches the manifest on a worker
 * thread. The result is posted to H5ManifestFileDownloadHandler, which parses it and compares
 * server MD5s against the local files. When files are needed, a second worker thread downloads a
 * zip, and H5ResourcesZipFileDownloadHandler unpacks it and refreshes the path list. Both handlers
 * run on the looper of the thread that built the session, and each finished path ends that looper
 * through quitLooper.
 */
package com.wellebex.h5update;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.network.LightRequestCallback;
import com.wellebex.gmubase.network.LightRequestHelper;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.webresourcespace.WebResourceSpaceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per widget ID. The manifest map and the add/delete lists are filled in the order
 * manifest → analysis → zip request, and later steps read what earlier ones stored.
 */
public class H5ResourceUpdateSession {
    private String TAG = "H5ResourceUpdateSession";
    /**
     * Passed as the downloadUrl of the manifest GET, together with the "flowgw" first argument and
     * an "id" parameter.
     */
    private static String API_FLOW_MANIFEST = "/as/v2/build/flow/manifest";
    private String widgetID = "";
    private String H5ResourceURL;
    private String H5ManifestURL = null;
    private String h5ManifestTagVersion = "";
    private String h5ManifestTagInstId = "";
    private String h5ManifestTagTimestamp = "";
    private String H5ResourceZipFileName = "h5res.zip";
    /**
     * Used as Message.what by both download callbacks and checked by both handlers, so the value 0
     * marks a finished download.
     */
    private int fileDownloadFinished = 0;
    /**
     * Field initializers run before the constructor body, while widgetID is still "", so these two
     * paths first point at the bare webTemp and data folders and are rebuilt in the constructor.
     */
    private String H5ResourceTempDirectory = HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile() + "/webTemp/" + widgetID;
    private String H5ResourceDirectory = HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile() + "/data/" + widgetID;

    /**
     * Maps each manifest "src" to its "md5". A src that is listed twice keeps the last md5 read.
     */
    private HashMap<String,String> SrcAndMD5FromServerHashMap = new HashMap<String, String>();
    /**
     * Paths relative to H5ResourceDirectory, each starting with a separator, such as "/js/app.js".
     * matchURLResouceWithLocalH5Resources compares URLs against these.
     */
    private ArrayList<String> localH5FilesPathArrayList = new ArrayList<String>();
    /**
     * File objects of every regular file under the formal directory, filled by
     * getLocalH5FilesArrayList and read only by the analysis.
     */
    private ArrayList<File> localH5FilesArrayList = new ArrayList<File>();
    /**
     * Manifest src values that are missing locally or have a different MD5. They become the
     * "files" list of the zip request.
     */
    private ArrayList<String> needAddFilesArrayList = new ArrayList<String>();
    /**
     * Local files whose MD5 differs or that the manifest no longer lists.
     */
    private ArrayList<File> needDeleteFilesArrayList = new ArrayList<File>();

    /**
     *  核心功能：初始化组件对应的临时目录和正式目录路径
     * **/
    public H5ResourceUpdateSession(String widgetIDInput) {
        widgetID = widgetIDInput;
        // Rebuilt here so both paths end in the widget ID, for example <filesDir>/webTemp/w1 and
        // <filesDir>/data/w1.
        H5ResourceTempDirectory = HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile() + "/webTemp/" + widgetID;
        H5ResourceDirectory = HybridCore.getInstance().getContext().getFilesDir().getAbsoluteFile() + "/data/" + widgetID;
    }

    /**
     *  核心功能：开始进行H5资源更新任务
     * **/
    public void startH5ResourceUpdateTask() {
        /**
         * 删除组件临时文件夹
         * */
        File destinationTempDirectoryFile = new File(H5ResourceTempDirectory);
        // File.delete removes a directory only when it is empty.
        if(destinationTempDirectoryFile.exists()) {
            destinationTempDirectoryFile.delete();
        }

        /**
         * 开始更新H5资源目录后的文件路径集合
         * **/
        startUpdateLocalH5FilesPathTask();

        // The manifest request runs off the calling thread. Its callback hands the data to a
        // Handler that was created on the session's construction thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The manifest result is sent to H5ManifestFileDownloadHandler.
                downLoadFileFromServer(API_FLOW_MANIFEST, widgetID, H5ManifestFileDownloadHandler);
            }
        });
        thread.start();
    }

    /**
     *  核心功能：开始更新H5资源目录后的文件路径集合本地H5资源文件路径集合
     * **/
    private void startUpdateLocalH5FilesPathTask() {
        // Cleared first because updateLocalH5FilesPathArrayList only appends. Without this, a
        // refresh would keep stale paths next to the new ones.
        localH5FilesPathArrayList.clear();
        //H5文件夹内的资源文件换做为路径集合
        updateLocalH5FilesPathArrayList(H5ResourceDirectory);
    }

    /**
     *  核心功能：下载H5资源清单文件并处理下载完成的信息
     * **/
    public void downLoadFileFromServer(final String downloadUrl,final String widgetID,final Handler handler) {
        // Builds the query {"id": widgetID} and returns as soon as the request is issued. Both the
        // success and failure handling happen later in onResult.
        try {
            JSONObject params = new JSONObject();
            params.put("id", widgetID);
            // A JSONException from params.put is the only failure caught here, and in that case no
            // request is sent.
            LightRequestHelper.getInstance().requestGet("flowgw",downloadUrl, params, new LightRequestCallback() {
                @Override
                public void onResult(JSONObject param) {
                    // optInt returns 0 when "error_no" is absent, so a reply without that key but
                    // with "data" still counts as success. Only the "data" object is forwarded, as
                    // message.obj.
                    if (handler != null && param != null && param.optInt("error_no")==0 && param.has("data")) {
                        Message message = handler.obtainMessage();
                        message.obj = param.optJSONObject("data");
                        message.what = fileDownloadFinished;
                        handler.sendMessage(message);
                    }else{
                        //如果获取这个组件的H5清单文件不成功，要清除掉DownloadH5ResourceWidgetIDHashSet(下载未成功的组件ID集合)
                        //例如这个组件的线上H5资源包被删除之类
                        H5ResourceUpdateSessionManager.getInstance().deleteProcessedH5ResourceUpdateWidgetID(widgetID);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread running the field initializers, so
     * the session must be constructed on a thread that has one. quitLooper later stops that same
     * Looper.
     */
    private Handler H5ManifestFileDownloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == fileDownloadFinished) {
                LogUtils.d(TAG, " H5ManifestFile下载完成");
                if (msg.obj != null && msg.obj instanceof JSONObject) {
                    // A false result means "files" was missing or empty, or parsing threw. The
                    // widget is then treated as not supporting streamed updates.
                    boolean parseResult = parseH5ManifestJSONFile((JSONObject)msg.obj);
                    //如果在解析过程中发现没有解析到相应的文件，说明该H5组件是不支持流式更新的
                    if(parseResult == false) {
                        LogUtils.d(TAG," 组件ID "+widgetID+" 不支持流式更新，其对应的H5ResourceUpdateSession没有被加入到H5ResourceUpdateSessionManager中");
                        LogUtils.d(TAG," 组件ID "+widgetID+" 不支持流式更新，如果存在其正式资源目录，将被删除");

                        //若存在本地H5组件正式目录，将其删除
                        File destinationDirectoryFile = new File(H5ResourceDirectory);
                        if(destinationDirectoryFile.exists()) {
                            LogUtils.d(TAG," 组件ID "+widgetID+" 不支持流式更新,删除其整体目录正式文件");
                            // deleteAllFiles empties the tree but leaves the root, so the next
                            // line removes the now-empty directory itself.
                            deleteAllFiles(destinationDirectoryFile);
                            destinationDirectoryFile.delete();
                        }
                        //添加该无效组件到黑名单集合中，禁止访问
                        H5ResourceUpdateSessionManager.getInstance().addInvalidateWidgetIDtoBlackName(widgetID);
                        // Every branch that ends the update calls quitLooper, so the looper thread
                        // does not stay alive after the work is done.
                        quitLooper();
                        return ;
                    }
                    //分析服务器端与本地端的H5文件，得出需要更新的文件集合
                    analysizeFileBetweenServerAndLocal();

                    //needAddFilesArrayList为空说明不需要获取服务器端的H5资源包
                    if(needAddFilesArrayList == null || needAddFilesArrayList.size() <= 0) {
                        // Reached when every manifest file already matches locally.
                        // needDeleteFilesArrayList may still hold entries, but this path does not
                        // touch them.
                        quitLooper();
                        return ;
                    }
                    /**
                     * 开启子线程向服务器发送请求下载H5资源压缩包
                     * */
                    Thread thread = new Thread(new Runnable() {
                        @Override public void run() {
                            // Runs on a new thread because the zip request is started from the
                            // looper thread. Its completion comes back as a message to the second
                            // handler.
                            getH5ResourcesZipFileFromServer(H5ResourcesZipFileDownloadHandler);
                        }
                    });
                    thread.start();
                }
            }
        }
    };

    /**
     * Created during field initialization on the same thread as the manifest handler, so both
     * share one Looper, and quitLooper through the manifest handler also stops this one.
     */
    private Handler H5ResourcesZipFileDownloadHandler = new Handler() { public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == fileDownloadFinished) {
            LogUtils.d(TAG, "H5资源压缩文件下载成功");
            //解压
            LogUtils.d(TAG,"开始解压缩H5资源压缩文件到H5资源整体目录临时文件");
            // The zip is unpacked into the temporary widget folder, while the path list refreshed
            // next is built from H5ResourceDirectory.
            unZipH5ResourcesZipFile(H5ResourceTempDirectory);

            //更新H5资源目录后的文件路径集合
            startUpdateLocalH5FilesPathTask();

            //更新当前组件（widgetID）最后一次被访问的时间
            WebResourceSpaceManager.getInstance().updateWidgeIDAccessTime(widgetID);

            LogUtils.d("WebResourceSpaceManager","widgetID="+widgetID+"的压缩包下载解压完成，判断缓存空间大小");

            // Runs after the access time is updated, so this widget's new timestamp is already
            // recorded when the cache size is judged.
            WebResourceSpaceManager.getInstance().widgetMaxCacheSpaceJudge(true);

            // Last step of a successful update. No message is handled after this.
            quitLooper();
        }
    }
    };

    /**
     *  核心功能：解析H5清单json文件
     * **/
    public boolean parseH5ManifestJSONFile(JSONObject rootJsonObject) {
        // Stays false unless "files" exists and has at least one entry. The header tags are stored
        // even when the result is false.
        boolean parseResult = false;
        try {
            if(rootJsonObject != null) {
                if(rootJsonObject.has("timestamp")) {
                    h5ManifestTagTimestamp = rootJsonObject.optString("timestamp");
                }
                if(rootJsonObject.has("instId")) {
                    h5ManifestTagInstId = rootJsonObject.optString("instId");
                }
                if(rootJsonObject.has("version")) {
                    h5ManifestTagVersion = rootJsonObject.optString("version");
                }
                if(rootJsonObject.has("url")) {
                    H5ResourceURL = rootJsonObject.optString("url");
                }
                LogUtils.d(TAG,"H5ResourceUpdateURL=="+H5ResourceURL);
                // If "files" exists but is not an array, optJSONArray gives null and the length
                // call throws. The catch below then returns false.
                if(rootJsonObject.has("files")) {
                    JSONArray fileJSONArray = rootJsonObject.optJSONArray("files");
                    // An empty array means the widget supports no streamed update, and the session
                    // is not registered.
                    if(fileJSONArray.length() == 0) {
                        parseResult = false;
                    }else {
                        parseResult = true;
                        for(int i=0;i<fileJSONArray.length();i++) {
                            JSONObject elementJSONObject = fileJSONArray.getJSONObject(i);
                            LogUtils.d(TAG,"src="+elementJSONObject.optString("src")+"     md5="+elementJSONObject.optString("md5"));
                            // optString gives "" for a missing key, so an entry without "src" is
                            // stored under the key "".
                            SrcAndMD5FromServerHashMap.put(elementJSONObject.optString("src"),elementJSONObject.optString("md5"));
                        }
                        /**
                         * 这一个组件的H5资源清单文件已解析完成，并且还支持流式更新，加入到当前这个组件id对应的H5ResourceUpdateSession信息存储区域
                         * */
                        H5ResourceUpdateSessionManager.getInstance().addH5ResourceUpdateSession(widgetID, this);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true only after the session has been handed to addH5ResourceUpdateSession for
        // this widget ID.
        return parseResult;
    }

    /**
     *  核心功能：分析“服务器端H5文件集合"和"本地端H5文件集合"
     * **/
    public void analysizeFileBetweenServerAndLocal() {
        try {
            //本地组建目录，如果不存在(第一次加载正式H5文件)，那么服务器上的所有文件，就都是需要更新的;
            File h5ResourceDirectoryFile = new File(H5ResourceDirectory);
            // With no formal directory, every manifest src is added and nothing is marked for
            // deletion.
            if(!h5ResourceDirectoryFile.exists()) {
                if(SrcAndMD5FromServerHashMap.size() > 0) {
                    Set<Map.Entry<String,String>> map = SrcAndMD5FromServerHashMap.entrySet();
                    Iterator<Map.Entry<String, String>> iterator = map.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> element = iterator.next();
                        String src = element.getKey();
                        if(!needAddFilesArrayList.contains(src)) {
                            needAddFilesArrayList.add(src);
                            LogUtils.d(TAG,"H5资源整体目录正式文件第一次被创建"+"   "+src+"这个文件是需要新加的");
                        }
                    }
                }
            }else {
                //开始遍历本地H5整体资源目录所有文件,转换为集合
                getLocalH5FilesArrayList(H5ResourceDirectory);
                if(SrcAndMD5FromServerHashMap.size() > 0) {
                    Set<Map.Entry<String,String>> map = SrcAndMD5FromServerHashMap.entrySet();
                    Iterator<Map.Entry<String, String>> iterator = map.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> element = iterator.next();
                        String src = element.getKey();
                        String md5 = element.getValue();
                        //拼接本地路径
                        File elementFile = new File(H5ResourceDirectory + "/" + src);
                        // Canonical paths resolve "..": a src of "../w2/a.js" for widget w1 points
                        // at data/w2/a.js and is skipped, so it is neither downloaded nor
                        // compared.
                        if(!isInsideDirectory(h5ResourceDirectoryFile, elementFile)) {
                            LogUtils.e(TAG,src+"这个文件路径不在H5资源整体目录内，已跳过");
                            continue;
                        }
                        //如果为false,则原本本地路径不存在资源，直接加入needAddFilesArrayList集合
                        if(!elementFile.exists()) {
                            if(!needAddFilesArrayList.contains(src)) {
                                needAddFilesArrayList.add(src);
                                LogUtils.d(TAG,elementFile.getName()+"这个文件是需要新加的");
                            }
                        }else {
                            // Reached only when the file exists. The MD5 string is compared with
                            // the manifest value using equals, so a difference in letter case also
                            // counts as a mismatch.
                            String localMD5 = H5ResourceMD5Utils.getInstance().getFileMD5String(elementFile);
                            // On a mismatch the src is queued for download and the old File is
                            // queued for deletion, which makes this the replace case.
                            if(!localMD5.equals(md5)) {
                                LogUtils.d(TAG,elementFile.getName()+"这个文件是需要被替换的，因为md5不同"+"  原md5="+md5+"   服务器给的md5="+localMD5);
                                if(!needAddFilesArrayList.contains(src)) {
                                    needAddFilesArrayList.add(src);
                                }
                                if(!(needDeleteFilesArrayList.contains(elementFile))) {
                                    needDeleteFilesArrayList.add(elementFile);
                                }
                            }else {
                                LogUtils.d(TAG,elementFile.getName()+"这个文件的本地MD5码和服务器给的MD5码是一致的"+"  "+"md5="+localMD5);
                            }
                        }
                    }
                }

                //判断本地资源集合中有无服务器没有的文件，有的话加入需要删除的文件集合(统一处理)
                if(localH5FilesArrayList.size() > 0) {
                    //遍历本地H5文件集合，然后遍历H5清单文件获取的文件集合，判断本地文件有无在清单集合中的，如果没有就标记需要删除
                    for(int i=0;i<localH5FilesArrayList.size();i++) {
                        // Each local file is compared by absolute path against every manifest
                        // entry. That costs local count × manifest count path builds.
                        File localFileElement = localH5FilesArrayList.get(i);
                        String localFileElementPath = localFileElement.getAbsolutePath();
                        Set<Map.Entry<String,String>> map = SrcAndMD5FromServerHashMap.entrySet();
                        Iterator<Map.Entry<String, String>> iterator = map.iterator();
                        boolean needDeleteFlag = false;
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> element = iterator.next();
                            String src = element.getKey();
                            // A local file is kept if it is the file of any manifest src in the
                            // component directory. The flag is reset on every entry, so it ends
                            // true only when no src matched. With an empty manifest map the loop
                            // never runs and the flag stays false, so nothing is marked for
                            // deletion.
                            if(localFileElementPath.equals(new File(H5ResourceDirectory + "/" + src).getAbsolutePath())) {
                                needDeleteFlag = false;
                                break;
                            }else {
                                needDeleteFlag = true;
                            }
                        }
                        // Manifest entries and stale local files can both point at the same File,
                        // so the contains check keeps each File listed once.
                        if((needDeleteFlag == true) && (!needDeleteFilesArrayList.contains(localFileElement))) {
                            needDeleteFilesArrayList.add(localFileElement);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Any failure stops the comparison. The lists keep what was added so far, and the
            // handler goes on with them.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *  核心功能：遍历本地H5整体资源目录所有文件,转换为集合
     * **/
    public void getLocalH5FilesArrayList(String path) {
        // Depth-first walk: directories are not added, only the regular files inside them at any
        // depth.
        File file = new File(path);
        if(file.exists()) {
            // listFiles returns null for a path that is not a directory or cannot be read.
            File[] files = file.listFiles();
            if(files.length == 0) {
                LogUtils.d(TAG,"H5资源整体目录正式文件是空的!");
            }else {
                for(int i = 0 ; i < files.length ; i ++) {
                    File child =files[i];
                    if(child.isDirectory()) {
                        LogUtils.d(TAG, "当前本地文件夹:"+child.getAbsolutePath());
                        getLocalH5FilesArrayList(child.getAbsolutePath());
                    }else {
                        LogUtils.d(TAG, "当前本地文件:"+child.getAbsolutePath());
                        // Appends without clearing, so calling this twice on one session lists
                        // each file twice.
                        localH5FilesArrayList.add(child);
                    }
                }
            }
        }else {
            LogUtils.d(TAG,"H5资源整体目录正式文件不存在!");
        }
    }

    /**
     *  核心功能：向服务器请求下载这一组件对应的H5资源压缩文件
     * **/
    public void getH5ResourcesZipFileFromServer(final Handler handler) {
        // The request carries the manifest header tags and only the src values in
        // needAddFilesArrayList, as built by buildH5ResourcesUpdateFiles.
        JSONObject params = buildH5ResourcesUpdateFiles();

        /**
         * 调用网络层API进行下载
         * */
        LightRequestHelper.getInstance().download(null,H5ResourceURL, H5ResourceTempDirectory + "/" + H5ResourceZipFileName, params, new LightRequestCallback() {
            @Override
            public void onResult(JSONObject param) {
                // The check uses the key "err_no", unlike the manifest reply's "error_no". A
                // missing key counts as 0 and therefore as success.
                if (param != null && param.optInt("err_no") == 0) {
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = fileDownloadFinished;
                        handler.sendMessage(message);
                    }
                }else{
                    // The zip download failed: allow another try and end this widget's thread.
                    H5ResourceUpdateSessionManager.getInstance().deleteProcessedH5ResourceUpdateWidgetID(widgetID);
                }
            }
        });
    }

    /**
     *  核心功能：解压缩H5资源压缩文件
     * **/
    public int unZipH5ResourcesZipFile(String destinationDirectoryPath) {
        // Counts only the file entries written. Directory entries and skipped entries are not
        // counted.
        int filesNum = 0;
        try {
            // The archive is always read from the temporary widget folder, whatever destination is
            // given. If it is absent, the method returns 0 and does nothing.
            File zipFile = new File(H5ResourceTempDirectory + "/" + H5ResourceZipFileName);
            if(zipFile.exists()) {

                File  destinationDirectory  = new File(destinationDirectoryPath);
                if(!destinationDirectory.exists()) {
                    destinationDirectory.mkdirs();
                }
                FileInputStream fins = new FileInputStream(zipFile);
                ZipInputStream zins = new ZipInputStream(fins);

                // Entries are copied in chunks of up to 1024 bytes. The read returns -1 at the end
                // of the current entry, not at the end of the whole archive.
                byte ch[] = new byte[1024];
                int i = 0;

                while(true) {
                    ZipEntry ze = zins.getNextEntry();
                    if (ze == null) {
                        break;
                    }
                    String zeName = ze.getName();

                    // Entry names use "/" as the separator, and the name is appended to the
                    // destination path as it is.
                    File zfile = new  File(destinationDirectoryPath+"/"+zeName);
                    //跳过解压后不在目标目录内的条目，防止路径穿越
                    if(!isInsideDirectory(destinationDirectory, zfile)){
                        LogUtils.e(TAG,"unsecurity zipfile!");
                        continue;
                    }
                    // Parent folder of the entry. It is created for file entries whose directory
                    // entry came later or was absent.
                    File fpath = new File (zfile .getParentFile().getPath());

                    // 判断该条目是否为目录
                    if (ze.isDirectory()) {
                        // mkdirs creates any missing ancestors too, so nested directory entries
                        // work in any order.
                        if (!zfile.exists())
                            zfile.mkdirs ();
                        zins.closeEntry ();
                    } else {
                        if (!fpath.exists()) {
                            fpath.mkdirs();
                        }
                        FileOutputStream fouts = new FileOutputStream(zfile);
                        // An existing file at this path is overwritten, because FileOutputStream
                        // truncates it.
                        while ((i = zins.read(ch)) != -1) {
                            fouts.write(ch, 0, i);
                        }
                        zins.closeEntry();
                        fouts.close();
                        // Example: an archive with "js/", "js/app.js" and "index.html" returns 2.
                        filesNum ++;
                    }
                }
                fins.close();
                zins.close();

                // The archive is deleted only after a full pass. On an exception it stays, and the
                // count reached so far is returned.
                zipFile.delete();
                LogUtils.d(TAG, "H5资源压缩文件解压缩成功!" + "------"+"共解压出"+filesNum+"个文件");
                return filesNum;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the zip is missing (0) or after an exception (the partial count).
        return filesNum;
    }

    /**
     *  核心功能：删除本地H5资源包中无效的文件
     * **/
    private void deleteNeedDeletedFiles() {
        //首先进行本地H5包中无效文件的删除，然后刷新本地H5资源文件路径集合
        if(needDeleteFilesArrayList.size() > 0) {
            // A File that is already gone is skipped. After deleting, the path list is rebuilt so
            // URL matching stops returning removed files.
            for(int i=0; i<needDeleteFilesArrayList.size(); i++) {
                File file = needDeleteFilesArrayList.get(i);
                if(file.exists()) {
                    file.delete();
                    LogUtils.d(TAG,file.getName()+"本地H5资源文件删除成功!");
                }
            }
            //开始更新H5资源文件路径集合
            startUpdateLocalH5FilesPathTask();
        }
    }

    /**
     *  核心功能：构造H5资源压缩包请求参数----对应需要更新的文件列表文件
     * **/
    private JSONObject buildH5ResourcesUpdateFiles() {
        // Example result:
        // {"id":"w1","timestamp":"…","instId":"…","version":"…","files":[{"src":"js/app.js"}]}.
        // The tags are "" if the manifest lacked them.
        JSONObject rootJsonObject = new JSONObject();
        try {
            rootJsonObject.put("id", widgetID);
            rootJsonObject.put("timestamp", h5ManifestTagTimestamp);
            rootJsonObject.put("instId", h5ManifestTagInstId);
            rootJsonObject.put("version", h5ManifestTagVersion);

            JSONArray fileJSONArray = new JSONArray();
            // The array is attached before it is filled. JSONObject keeps the array object itself,
            // so entries added afterwards still appear in the result.
            rootJsonObject.put("files", fileJSONArray);
            if(needAddFilesArrayList.size() > 0 ) {
                for(int i=0;i<needAddFilesArrayList.size();i++) {
                    String name = needAddFilesArrayList.get(i);
                    JSONObject fileJson = new JSONObject();
                    fileJson.put("src", name);
                    fileJSONArray.put(fileJson);
                }
            }
            LogUtils.d(TAG,"向服务器下载H5资源压缩包时的文件列表:"+rootJsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On a JSONException this returns whatever keys were set before the failure.
        return rootJsonObject;
    }

    /**
     *  核心功能：更新本地H5资源路径整体集合
     * **/
    public void updateLocalH5FilesPathArrayList(String path) {
        // Same depth-first walk as getLocalH5FilesArrayList, but it stores strings relative to the
        // formal directory.
        File file = new File(path);
        if(file.exists()) {
            File[] files = file.listFiles();
            if(files.length == 0) {
                LogUtils.d(TAG,"进入url匹配检查准备程序-----H5资源整体目录正式文件是空的!");
            }
            else {
                for(int i = 0 ; i < files.length ; i ++) {
                    File child =files[i];
                    if(child.isDirectory()) {
                        LogUtils.d(TAG,"进入url匹配检查准备程序-----当前本地文件夹路径:"+child.getAbsolutePath());
                        updateLocalH5FilesPathArrayList(child.getAbsolutePath());
                    }else {
                        LogUtils.d(TAG,"进入url匹配检查准备程序-----当前本地文件路径:"+child.getAbsolutePath());
                        // replace removes every occurrence of the directory string. For
                        // <filesDir>/data/w1/js/app.js this stores "/js/app.js".
                        localH5FilesPathArrayList.add(child.getAbsolutePath().replace(H5ResourceDirectory,""));
                    }
                }
            }
        }else {
            LogUtils.d(TAG,"H5资源整体目录正式文件不存在!");
        }
    }

    /**
     *  核心功能：匹配Url链接，返回H5文件的本地最终代理路径
     * **/
    public String matchURLResouceWithLocalH5Resources(String url) {
        // Returns "" when nothing matches. Callers can test the result with TextUtils.isEmpty.
        String matchURL = "";
        //用url的末尾与本地文件的相对路径进行匹配
        LogUtils.d(TAG,"本地H5资源文件路径集合："+localH5FilesPathArrayList.toString());
        for (int i = 0; i < localH5FilesPathArrayList.size(); i++) {
            if (url.endsWith(localH5FilesPathArrayList.get(i))) {
                LogUtils.d(TAG,"匹配到与url相同的文件地址： url:" + url + "  被匹配到的地址:" + localH5FilesPathArrayList.get(i));
                LogUtils.d(TAG,"返回的匹配地址全路径："+H5ResourceDirectory + localH5FilesPathArrayList.get(i));
                matchURL = H5ResourceDirectory + localH5FilesPathArrayList.get(i);
                break;
            }
        }
        if(TextUtils.isEmpty(matchURL)) {
            LogUtils.d(TAG,"未找到任何与" + url + "匹配的本地文件地址");
        }
        // An absolute local path is built as H5ResourceDirectory plus the matched relative path.
        return matchURL;
    }

    /**
     * Public, so outside code can also end this session's looper thread.
     */
    public void quitLooper(){
        if(H5ManifestFileDownloadHandler != null){
            LogUtils.d(TAG,"结束处理H5资源更新工作，关闭widgetID="+widgetID+"线程的Looper");
            // Stops the Looper that both handlers share. Messages not yet handled are dropped.
            H5ManifestFileDownloadHandler.getLooper().quit();
        }
    }


    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. It throws IOException
     * if either path cannot be resolved.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops sibling prefixes from matching: base /data/w1 gives the
        // prefix /data/w1/, so /data/w10/a.js is rejected.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Deletes everything below root but not root itself. A null listing, as for a missing folder,
     * does nothing.
     */
    private void deleteAllFiles(File root) {
        File files[] = root.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    // Children are removed first, so the directory is empty when its own delete
                    // runs.
                    deleteAllFiles(f);
                    try {
                        f.delete();
                    } catch (Exception e) {
                    }
                } else {
                    if (f.exists()) { // 判断是否存在
                        // For a regular file listFiles returns null, so this call does nothing and
                        // the file is deleted next.
                        deleteAllFiles(f);
                        try {
                            f.delete();
                        } catch (Exception e) {
                        }
                    }
                }
            }
    }

}
