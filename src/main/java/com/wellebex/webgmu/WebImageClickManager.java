package com.wellebex.webgmu;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.google.zxing.Result;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.gmubase.utils.Base64Utils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.utils.URLWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WebImageClickManager {

    /**
     * Created in ImageClick, so it posts to the looper of the thread that handled the click;
     * sendToFriends and MyAsyncTask both need it to be set before they run.
     */
    private static Handler handler = null;

    /**
     * Last QR decode result, written by decodeImage and read by goIntent; it stays null when no
     * code was found.
     */
    private static Result result;

    /**
     * Set by decodeImage or by MyAsyncTask on error, and checked before the QR row is added to the
     * dialog.
     */
    private static boolean isQR;

    /**
     * Rebuilt by initAdapter for each dialog and refilled by MyAsyncTask once a QR code is found;
     * row positions must match the switch in showDialog.
     */
    private static ArrayAdapter<String> adapter;

    private static CustomDialog mCustomDialog;

    /**
     * True only when initAdapter found a non-empty share key; it decides whether row 0 is share or
     * save.
     */
    private static Boolean shareEnabled = false;
    private static ValidInterface validInterface = null;
    public  interface ValidInterface{
        void getResult(Bitmap result);
    }

    public static void setValidInterface(ValidInterface valinterface){
        validInterface = valinterface;
    }
    /**
     * Bitmap preloaded by ValidBase64Task; decodeImage, sendToFriends and saveImageToGallery use
     * it instead of fetching a network URL again.
     */
    private static Bitmap bitmap = null;
    /**
     * Extension of the last saved image, overwritten by each save path and by the what == 1
     * message.
     */
    private static String type = "";
    /**
     * Target of the last saveMyBitmap call.
     */
    private static File file;

    /**
     * Expects a JSON object with an "image" string; a missing key is caught and printed, and then
     * no task and no dialog start.
     */
    public static void ImageClick(JSONObject imageCallback){
        try {
            String imageSrc = imageCallback.getString("image");
            // Must be created before the task and dialog, because the QR result and share
            // callbacks post through this handler.
            handler = new Handler();
            //判断二维码开启线程获取
            MyAsyncTask mTask = new MyAsyncTask();
            mTask.execute(imageSrc);

            // The dialog opens at once with the share and save rows only; MyAsyncTask adds the QR
            // row later if decoding succeeds.
            showDialog(imageSrc);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Decodes or fetches the image off the main thread and hands the bitmap to validInterface; it
     * also caches the bitmap in the static field for later clicks.
     */
    public static void validUrl(String url){
        ValidBase64Task mTask = new ValidBase64Task();
        mTask.execute(url);
    }
    /**
     * Returns null when the text is not valid Base64 or the bytes are not a decodable image; the
     * exception is printed, not thrown.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        Bitmap bitmap = null;
        try
        {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return  bitmap;
    }
    /**
     * 判断是否有二维码
     * @param sUrl
     * @return
     */
    private static boolean decodeImage(String sUrl) {
        if (sUrl.startsWith("data:image") && sUrl.contains("base64,"))
        {
            // Removes everything up to and including the first comma, so
            // "data:image/png;base64,XYZ" leaves "XYZ" for Base64 decoding.
            result = DecodeImage.handleQRCodeFormBitmap(base64ToBitmap(sUrl.replace(sUrl.substring(0,sUrl.indexOf(",")+1),"")));
        }
        else if (sUrl.startsWith("base64://"))
        {
            result=  DecodeImage.handleQRCodeFormBitmap(base64ToBitmap(sUrl.substring(9, sUrl.length())));
        }
        else
        {
            // A bitmap preloaded by validUrl is preferred, which saves a second network fetch.
            if (bitmap != null)
            {
                result = DecodeImage.handleQRCodeFormBitmap(bitmap);
            }
            else
            {
                result = DecodeImage.handleQRCodeFormBitmap(getBitmap(sUrl));
            }
        }
        if (result == null){
            isQR = false;
        }else{
            isQR = true;
        }
        return isQR;
    }
    /**
     * 关闭显示菜单
     */
    public static void destoryDialog(){
        if (mCustomDialog != null) {
            mCustomDialog.dismiss();
        }
    }

    /**
     * 根据传入的URL获取Bitmap
     * @param sUrl
     * @return
     */
    public static Bitmap getBitmap(String sUrl) {
        Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
        if (sUrl.startsWith("file://")) {
            try {
                String newUrl = sUrl.substring(7);
                File file = new File(newUrl);
                FileInputStream in = new FileInputStream(file);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();

                return  bitmap;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            HttpURLConnection conn = null;
            try {
                URLWrapper urlWrapper = new URLWrapper(sUrl);
                conn = urlWrapper.openConnection("GET", 5000, null, null, null, true,
                        null, null, null);
                if (conn.getResponseCode() == 200) {
                    // The stream is decoded before the finally block disconnects the connection.
                    return BitmapFactory.decodeStream(conn.getInputStream());
                }

            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return null;
    }

    /**
     * 保存图片
     * @param mBitmap
     * @param bitName
     */
    public static void saveMyBitmap(Bitmap mBitmap, String bitName) {
        // The name is the given one plus ".jpg", in the root of external storage; the file is also
        // kept in the static field.
        file = new File(Environment.getExternalStorageDirectory() + "/" + bitName + ".jpg");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The stream is opened even when the bitmap is null, so this branch and the next one both
        // close it.
        if (fOut != null && mBitmap != null) {
            try {
                // Quality 100 keeps the most detail; saveBitmap uses 90.
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                fOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (fOut != null) {
            try {
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 保存图片
     * @param mBitmap
     * @param path
     */
    public static void saveBitmap(Bitmap mBitmap,String path) {
        // Same write steps as saveMyBitmap, but to an exact path and at JPEG quality 90, with no
        // static field updated.
        File file = new File(path);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if (fOut != null && mBitmap != null) {
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
                fOut.flush();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fOut != null) {
                        fOut.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (fOut != null) {
            try {
                fOut.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 根据传入URL获取本地的文件路径
     * @param imgUrl
     * @param type
     * @return
     */
    private static String getImagePath(String imgUrl,String type) {

        String imgCachePath = null;
        Context ctx = HybridCore.getInstance().getPageManager().getCurrentActivity();
        FutureTarget<File> future = Glide.with(ctx)
                .load(imgUrl)
                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        try {
            File cacheFile = future.get();
            imgCachePath = cacheFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();

            try {
                // The file name is built from the URL text, so the canonical path is checked to
                // stay inside external storage before anything is written.
                if (!isInsideDirectory(Environment.getExternalStorageDirectory(),
                        new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + imgUrl.substring(0,10)+"."+type))) {
                    return null;
                }
                Base64Utils.decodeToFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + imgUrl.substring(0,10)+"."+type, imgUrl);
                imgCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+ imgUrl.substring(0,10)+"."+type;

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return imgCachePath;
    }

    /**
     * 复制文件
     * @param oldPath
     * @param newPath
     */
    public static void copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ( (byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        }
        catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * 显示弹出框
     * @param url
     */
    private static void showDialog(final String url) {
        // The dialog takes its rows from the shared adapter, so initAdapter must fill it first.
        final Context ctx = HybridCore.getInstance().getPageManager().getCurrentActivity();
        initAdapter(ctx);
        mCustomDialog = new CustomDialog(ctx){

            @Override
            public void initViews() {
                ListView mListView= (ListView) findViewById(R.id.lv_dialog);
                mListView.setAdapter(adapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Row meaning shifts by one with shareEnabled: with share, 0 is share, 1
                        // save and 2 QR; without share, 0 is save and 1 QR.
                        if(shareEnabled){
                            switch (position) {
                                case 0:
                                    //分享
                                    sendToFriends(ctx, url);
                                    closeDialog();
                                    break;
                                case 1:
                                    //保存图片
                                    saveImageToGallery(ctx, url);
                                    closeDialog();
                                    break;
                                case 2:
                                    //二维码
                                    goIntent(ctx);
                                    closeDialog();
                                    break;
                                default:
                                    break;
                            }
                        }else{
                            switch (position) {
                                case 0:
                                    //保存图片
                                    saveImageToGallery(ctx, url);
                                    closeDialog();
                                    break;
                                case 1:
                                    //二维码
                                    goIntent(ctx);
                                    closeDialog();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }
        };
        mCustomDialog.show();
    }
    private static JSONObject mAppIdConfig;
    /**
     * 初始化适配器
     * @param context
     */
    private static void initAdapter(Context context){
        adapter = new ArrayAdapter<>(context, R.layout.item_dialog);
        shareEnabled = false;
        try {
            mAppIdConfig = GmuManager.getInstance().parseGmuConfig("share", null, null).getConfig();
            if ((mAppIdConfig.has("wechat_appKey") && mAppIdConfig.getString("wechat_appKey").length() > 0 ) ||
                    (mAppIdConfig.has("weibo_appKey") && mAppIdConfig.getString("weibo_appKey").length() > 0 ) ||
                    (mAppIdConfig.has("qq_appId") && mAppIdConfig.getString("qq_appId").length() > 0 ) ||
                    (mAppIdConfig.has("dingtalk_appKey") && mAppIdConfig.getString("dingtalk_appKey").length() > 0 )) {
                adapter.add("分享");
                shareEnabled = true;
            }else {
                shareEnabled = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Added last so that with share enabled it sits at position 1, as showDialog expects.
        adapter.add("保存到相册");
    }

    /**
     * 分享
     * @param url
     */
    private static void sendToFriends(final Context context, final String url){
        // 网络图片不能在主线程加载：取图在子线程，分享回到主线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap image;
                if (url.startsWith("data:image") && url.contains("base64,")) {
                    image = base64ToBitmap(url.replace(url.substring(0, url.indexOf(",") + 1), ""));
                } else if (url.startsWith("base64://")) {
                    image = base64ToBitmap(url.substring(9, url.length()));
                } else {
                    if (bitmap != null) {
                        image = bitmap;
                    } else {
                        image = getBitmap(url);
                    }
                }
                Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (image!= null) {
                    final Bitmap photoBmp = image;
                    // The handler from ImageClick brings the share call back to the thread that
                    // opened the dialog.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Loaded by name so this class builds without the share component;
                                // if the class is absent the user sees a toast instead.
                                Class<?> clazz = Class.forName("com.wellebex.sharegmu.manager.ShareManager");
                                Method getInstanceMethod = clazz.getMethod("getInstance");
                                Object shareManagerInstance = getInstanceMethod.invoke(null);
                                Method setShareParamsMethod = clazz.getMethod("setShareParams", Context.class, String.class, String.class, String.class, Bitmap.class);
                                // Title, text and link are passed empty, so only the image is
                                // shared.
                                setShareParamsMethod.invoke(shareManagerInstance, context, "", "", "", photoBmp);
                                Method showShareDialogMethod = clazz.getMethod("showShareDialog");
                                showShareDialogMethod.invoke(shareManagerInstance);
                            } catch (ClassNotFoundException e) {
                                Toast.makeText(context, "请加载分享组件才能进行分享", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            } catch (Exception e) {

                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * 根据传入的URL获取Bitmap
     * @param src
     * @return
     */
    public static Bitmap netPicToBmp(String src) {
        Bitmap bitmap = null;
        try {
            if (!src.startsWith("file://")) {
                URLWrapper urlWrapper = new URLWrapper(src);
                HttpURLConnection connection = urlWrapper.openConnection(null, null, null, null, null,
                        true, null, null, true);
                connection.connect();
                Bitmap myBitmap = BitmapFactory.decodeStream(connection.getInputStream());
                if (myBitmap == null) {
                    return null;
                }
                int newWidth = 200;
                int newHeigth = 200;
                int width = myBitmap.getWidth();
                int height = myBitmap.getHeight();
                // Each axis is scaled on its own, so the aspect ratio is not kept: a 400 by 100
                // image gets factors 0.5 and 2.0 and ends up 200 by 200.
                float scaleWidth = ((float) newWidth) / width;
                float scaleHeigth = ((float) newHeigth) / height;
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeigth);
                bitmap = Bitmap.createBitmap(myBitmap, 0, 0, width, height, matrix, true);
                return bitmap;
            }else {
                try {
                    String newUrl = src.substring(7);
                    File file = new File(newUrl);
                    FileInputStream in = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    saveMyBitmap(bitmap, System.currentTimeMillis()+"code");
                    return bitmap;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that first
     * loads this class. Message 1 comes from saveImageToGallery's worker and starts a download;
     * message 2 comes from downloadFile and registers the saved file.
     */
    private static Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                type = msg.getData().getString("imageType");
                String url = msg.getData().getString("path");
                // The target name is the current milliseconds plus the extension sent by the
                // worker, for example a type of "png" gives a name like 1700000000000.png.
                String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + System.currentTimeMillis() + "." + type;
                if (!isInsideDirectory(Environment.getExternalStorageDirectory(), new File(imagePath))) {
                    return;
                }
                downloadFile(url,imagePath);
            } else if (msg.what == 2){
                String localPath = (String) msg.obj;
                notifyGallyUpdate(localPath);
            }
        }
    };

    /**
     * 保存到相册
     * @param context
     * @param url
     */
    public static void saveImageToGallery(final Context context, final String url){
        Bitmap image;
        if (url.startsWith("data:image") && url.contains("base64,")) {
            // Takes the text between the first "/" and the first ";", so
            // "data:image/png;base64,..." gives "png".
            type = url.substring(url.indexOf("/")+1,url.indexOf(";"));
            image = base64ToBitmap(url.replace(url.substring(0, url.indexOf(",") + 1), ""));
            String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + System.currentTimeMillis() + "." + type;
            if (!isInsideDirectory(Environment.getExternalStorageDirectory(), new File(imagePath))) {
                return;
            }
            saveBitmap(image,imagePath);
            notifyGallyUpdate(imagePath);
        } else if (url.startsWith("base64://")) {
            image = base64ToBitmap(url.substring(9, url.length()));
            // No MIME type is present in this form, and saveBitmap always writes JPEG, so "jpg" is
            // used.
            type = "jpg";
            String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + System.currentTimeMillis() + "." + type;
            saveBitmap(image,imagePath);
            notifyGallyUpdate(imagePath);
        } else if (url.startsWith("file://")) {
            // A local image is copied as it is; the download below only speaks HTTP.
            type = url.substring(url.lastIndexOf(".") + 1);
            String imagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + System.currentTimeMillis() + "." + type;
            if (!isInsideDirectory(Environment.getExternalStorageDirectory(), new File(imagePath))) {
                return;
            }
            copyFile(url.substring(7), imagePath);
            notifyGallyUpdate(imagePath);
        } else {
            if (bitmap != null) {
                image = bitmap;
            } else {
                image = getBitmap(url);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Finding the file name needs a network request, so it runs off the caller's
                    // thread, and the result goes back to myHandler.
                    String fileName = getReallyFileName(url);
                    // With a name such as "b.png" the type is "png"; a name without a dot yields
                    // the whole name.
                    String tempType = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length());
                    Message message = Message.obtain();
                    message.what = 1;
                    Bundle dataBundle = new Bundle();
                    dataBundle.putString("path", url);
                    dataBundle.putString("imageType", tempType);
                    message.setData(dataBundle);
                    myHandler.sendMessage(message);
                }
            }).start();
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and links, and appends a separator so that a
     * sibling such as "/storage/emulated/01" does not pass as inside "/storage/emulated/0". An
     * IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File target) {
        try {
            String base = dir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Requires result to be set by decodeImage; only decoded text starting with "http" is opened,
     * and any other text is ignored.
     */
    public static void goIntent(final Context ctx){
        Uri uri = Uri.parse(result.toString());
        if (result.toString().startsWith("http")){
            GmuManager.getInstance().openGmu(ctx, uri.toString(),null,null);
        }

    }

    /**
     * 获取真实url的文件名
     * @param urlStr
     * @return
     */
    public static String getReallyFileName(String urlStr) {
        HttpURLConnection conn = null;
        String filenameString = "";

        if (urlStr == null || urlStr.length() < 1) {
            return null;
        }
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            // Reading the response code makes the request finish, so getURL reflects any redirect.
            conn.getResponseCode();
            URL absUrl = conn.getURL();
            filenameString = conn.getHeaderField("Content-Disposition");
            if (!TextUtils.isEmpty(filenameString)) {
                filenameString = URLDecoder.decode(filenameString, "UTF-8");
                String[] strArrs = filenameString.split(";");
                for (int i = 0, size = strArrs.length; i < size; i++) {
                    if (strArrs[i].contains("filename")) {
                        if (strArrs[i].contains("*=")) {
                            // The extended form filename*=UTF-8''a.jpg splits on quotes into
                            // "filename*=UTF-8", "" and "a.jpg", so index 2 is the name.
                            filenameString = strArrs[i].split("'")[2];
                        } else {
                            // The plain form filename=a.jpg keeps the text after the last '=',
                            // giving "a.jpg".
                            filenameString = strArrs[i].substring(strArrs[i].lastIndexOf('=') + 1);
                        }
                    }
                }
            }
            if (TextUtils.isEmpty(filenameString) || filenameString.length() < 1) {
                // Without a usable header the path of the final URL is used, for example
                // "/img/b.png", which is cut to "b.png" below.
                filenameString = absUrl.getPath();
            }
            Uri uri = Uri.parse(urlStr);
            if (TextUtils.isEmpty(filenameString)) {
                filenameString = uri.getPath().toString().substring(uri.getPath().toString().lastIndexOf("/") + 1, uri.getPath().toString().length());
            } else {
                filenameString = filenameString.substring(filenameString.lastIndexOf("/") + 1, filenameString.length());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return filenameString;
    }

    /**
     * Downloads on an AsyncTask worker and then sends message 2 with the saved path to myHandler.
     * Without the storage permission on API 23 and up, the copy runs in the permission callback
     * instead, after the connection is already open.
     */
    public static void downloadFile(final String urlPath, final String fileSavePath) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();


            }

            @Override
            protected Void doInBackground(Void... params) {
                // Below API 23 permissions are granted at install, so the default is granted.
                int permission = PackageManager.PERMISSION_GRANTED;
                final Activity activity = HybridCore.getInstance().getPageManager().getCurrentActivity();
                if (Build.VERSION.SDK_INT >= 23) {
                    permission = activity
                            .checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                }

                try {
                    if (!TextUtils.isEmpty(urlPath)) {

                        URL myFileUrl = new URL(urlPath);
                        final HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();

                        conn.setDoInput(true);
                        conn.connect();
                        // When permission is missing, the stream copy waits until
                        // PermissionsHelper reports success; on denial nothing is written and the
                        // open connection is left as it is.
                        if (permission != PackageManager.PERMISSION_GRANTED) {

                            PermissionsHelper.checkPermission(activity,
                                    new String[]{
                                            "android.permission.READ_EXTERNAL_STORAGE",
                                            "android.permission.WRITE_EXTERNAL_STORAGE"
                                    }, new PermissionCallBack() {

                                        @Override
                                        public void onSucessed(Bundle data) {

                                            try {
                                                InputStream is = conn.getInputStream();
                                                File file = new File(fileSavePath);
                                                OutputStream fos = new FileOutputStream(file);
                                                BufferedInputStream bis = new BufferedInputStream(is);
                                                int len;
                                                byte[] buf = new byte[1024 * 64];
                                                int total = 0;
                                                while ((len = bis.read(buf)) != -1) {
                                                    fos.write(buf, 0, len);
                                                    total = total + len;

                                                }

                                                fos.close();
                                                bis.close();
                                                is.close();

                                                // A zero-byte download is not announced, so empty
                                                // files are never added to the gallery.
                                                if (total != 0) {
                                                    Message message = Message.obtain();
                                                    message.what = 2;
                                                    message.obj = fileSavePath;
                                                    myHandler.sendMessage(message);

                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onFailed(Bundle data) {

                                        }
                                    });


                        } else {
                            // Same copy loop as the permission callback, with a 64 KB buffer, run
                            // directly on the worker.
                            try {
                                InputStream is = conn.getInputStream();
                                File file = new File(fileSavePath);
                                OutputStream fos = new FileOutputStream(file);
                                BufferedInputStream bis = new BufferedInputStream(is);
                                int len;
                                byte[] buf = new byte[1024 * 64];
                                int total = 0;
                                while ((len = bis.read(buf)) != -1) {
                                    fos.write(buf, 0, len);
                                    total = total + len;
                                }
                                fos.close();
                                bis.close();
                                is.close();
                                if (total != 0) {
                                    Message message = Message.obtain();
                                    message.what = 2;
                                    message.obj = fileSavePath;
                                    myHandler.sendMessage(message);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                } catch (Exception e) {

                }
                return null;
            }


            @Override
            protected void onPostExecute(Void downloadResult) {
                super.onPostExecute(downloadResult);
            }
        }.execute();
    }

    /**
     * Registers the saved file with the media store, stamps its EXIF capture time and shows a
     * success toast; the toast is skipped when any earlier step throws.
     */
    public static void notifyGallyUpdate(String filePath) {
        try {
            File files = new File(filePath);
            Context context = HybridCore.getInstance().getPageManager().getCurrentActivity();
            savePhotoToMedia(context, files, "code");
            modifTakePhotoTime(filePath);
            Toast.makeText(context, "保存图片成功", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Sets DateTimeOriginal to the current time in EXIF's "yyyy:MM:dd HH:mm:ss" form, for example
     * "2024:01:31 09:05:00"; failures are printed and the file is left unchanged.
     */
    public static void modifTakePhotoTime(String filePath) {
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            DateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
            String format = dateFormat.format(new Date());
            exifInterface.setAttribute("DateTimeOriginal", format);
            exifInterface.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts a MediaStore row pointing at the file with type image/jpeg, reads the path back from
     * that row and then asks the media scanner to scan it.
     */
    public static void savePhotoToMedia(Context context, File file, String fileName) throws FileNotFoundException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File files = new File(getRealPathFromURI(uri, context));
        updatePhotoMedia(files, context);

    }
    /**
     * The scan broadcast lets the gallery pick up the file at once.
     */
    private static void updatePhotoMedia(File file, Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        context.sendBroadcast(intent);
    }

    /**
     * Reads the DATA column of the first row for the given content URI and returns the file path
     * stored there.
     */
    private static String getRealPathFromURI(Uri contentUri, Context context) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String fileStr = cursor.getString(column_index);
        cursor.close();
        return fileStr;
    }

    /**
     * Runs the prefix-based decode or fetch on a worker thread, stores the bitmap in the static
     * field for later clicks, and delivers it, possibly null, to validInterface on the main
     * thread.
     */
    public static class ValidBase64Task extends AsyncTask<String, Void , Bitmap>{

        @Override
        protected Bitmap doInBackground(String... strings) {
            String images = strings[0];
            if (images.startsWith("data:image") && images.contains("base64,")) {
                bitmap = base64ToBitmap(images.replace(images.substring(0, images.indexOf(",") + 1), ""));
            } else if (images.startsWith("base64://")) {
                bitmap = base64ToBitmap(images.substring(9, images.length()));
            } else {
                bitmap = getBitmap(images);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (validInterface != null){
                validInterface.getResult(bitmap);
            }
        }
    }
    /**
     * Runs decodeImage on a worker; when a QR code was found, it posts runnableUi through the
     * ImageClick handler to add the QR row to the open dialog.
     */
    public static class MyAsyncTask extends AsyncTask<String, Void , String>{
        /**
         * Refills the adapter in the same order initAdapter uses and appends the QR row, so the
         * positions in showDialog stay valid.
         */
        Runnable runnableUi=new Runnable(){
            @Override
            public void run() {
                //更新界面
                if (isQR){
                    adapter.clear();
                    if(shareEnabled){
                        adapter.add("分享");
                        adapter.add("保存到相册");
                        adapter.add("识别图中二维码");
                    }else{

                        adapter.add("保存到相册");
                        adapter.add("识别图中二维码");
                    }

                }
                adapter.notifyDataSetChanged();
            }
        };
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // decodeImage has already set isQR by this point, so this thread only decides whether
            // to post the UI update.
            new Thread() {
                @Override
                public void run() {
                    if (isQR){
                        handler.post(runnableUi);
                    }
                }
            }.start();
        }

        @Override
        protected String doInBackground(String... params) {

            try{
                decodeImage(params[0]);
            }catch (Exception e){
                // A decode failure, such as a null bitmap from a failed fetch, counts as no QR
                // code, so no QR row is ever added.
                isQR = false;
                e.printStackTrace();
            }
            return null;
        }
    }
}
