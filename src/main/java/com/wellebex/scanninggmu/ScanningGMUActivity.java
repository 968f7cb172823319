/*
 * Shows a full-screen camera preview and passes each preview frame to a ZXing reader until one
 * decodes, then hands the text to the static callback and closes the page. onInitPage fixes the
 * reader's formats from the input, and onCreateContentView supplies the SurfaceView. The camera
 * opens only once the permission is granted and the page is resumed, whichever comes second.
 * onPause releases the camera and onResume opens it again, until a result sets mDone, which stops
 * later frames and any reopening.
 */
package com.wellebex.scanninggmu;

import android.Manifest;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.wellebex.gmubase.utils.LogUtils;
import com.wellebex.gmubase.utils.PermissionCallBack;
import com.wellebex.gmubase.utils.PermissionsHelper;
import com.wellebex.gmubase.widget.PageBaseActivity;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * 扫码页（"scanning" 模板）：相机预览帧交给 ZXing 识别，识别出的文本交给回调后关闭页面。
 * 输入参数（见 scanninggmu.JSAPI.LightJSAPI.scan）：title、navigationbarisShow 控制标题栏；type 为 qrcode 或 barcode；
 * sideLength 为识别框边长占预览短边的比例，offsetX / offsetY 为识别框从居中位置向右 / 向下
 * 移动的距离占预览宽 / 高的比例（移出画面时贴边）。没有 sideLength 时识别整帧。
 */
public class ScanningGMUActivity extends PageBaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "ScanningGMUActivity";
    /**
     * Static, so every instance shares it and it stays set after the page closes; it must be set
     * before a scan for the result to reach anyone.
     */
    private static IScanningGMUCallback sCallback;

    private final MultiFormatReader mReader = new MultiFormatReader();
    private SurfaceView mSurfaceView;
    private Camera mCamera;
    /**
     * mCameraAllowed and mResumed together gate openCamera; mHasSurface tells openCamera whether a
     * display can be attached now; mDone turns true on the first decoded frame and is not reset in
     * this class.
     */
    private boolean mCameraAllowed;
    private boolean mResumed;
    private boolean mHasSurface;
    private boolean mDone;
    /**
     * Preview size read when the camera opens. setDisplayOrientation rotates only the on-screen
     * preview, not the frame bytes, so the crop in decode works in these unrotated dimensions.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * NaN means no sideLength was given, because optDouble returns NaN for a missing key; decode
     * then reads the whole frame.
     */
    private double mSideLength = Double.NaN;
    private double mOffsetX;
    private double mOffsetY;

    public static void setScanningResultCallback(IScanningGMUCallback callback) {
        sCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionsHelper.checkPermission(this, new String[]{Manifest.permission.CAMERA}, new PermissionCallBack() {
            @Override
            public void onSucessed(Bundle bundle) {
                mCameraAllowed = true;
                // The permission answer can arrive before onResume, in which case onResume opens
                // the camera instead.
                if (mResumed) {
                    openCamera();
                }
            }

            @Override
            public void onFailed(Bundle bundle) {
                LogUtils.e(TAG, "camera permission denied");
                finish();
            }
        });
    }

    @Override
    protected void onInitPage() {
        mSideLength = mInputParam.optDouble("sideLength");
        mOffsetX = mInputParam.optDouble("offsetX", 0);
        mOffsetY = mInputParam.optDouble("offsetY", 0);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // Only the exact type "barcode" selects the one-dimensional formats; any other or missing
        // type limits decoding to QR codes.
        if ("barcode".equals(mInputParam.optString("type"))) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                    BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128));
        } else {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.QR_CODE));
        }
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mReader.setHints(hints);
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mInputParam.has("navigationbarisShow")) {
            getHeader().setVisibility(mInputParam.optBoolean("navigationbarisShow") ? View.VISIBLE : View.GONE);
        }
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.getHolder().addCallback(this);
        return mSurfaceView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        if (mCameraAllowed) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        mResumed = false;
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        // Stops a second open when both the permission callback and onResume call in, and stops
        // any reopening after a result.
        if (mCamera != null || mDone) {
            return;
        }
        try {
            mCamera = Camera.open();
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setDisplayOrientation(90);
            if (mHasSurface) {
                mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            }
            // Without a display yet, the preview starts once surfaceCreated supplies one.
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            LogUtils.e(TAG, "open camera failed: " + e.getMessage());
            releaseCamera();
            finish();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The preview callback is cleared before stopping so that no further frame arrives for
            // a camera being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mDone || data == null) {
            return;
        }
        String text = decode(data, mPreviewWidth, mPreviewHeight);
        if (text != null) {
            // Set before releasing the camera and calling out, so any frame already queued returns
            // at the top without decoding again.
            mDone = true;
            releaseCamera();
            if (sCallback != null) {
                sCallback.scanResultCallback(text);
            }
            finish();
        }
    }

    /**
     * 识别一帧 NV21 数据（只取识别框内的亮度），没有结果时返回 null。
     */
    private String decode(byte[] data, int width, int height) {
        int left = 0;
        int top = 0;
        int cropWidth = width;
        int cropHeight = height;
        // Example: a 1280x720 frame with sideLength 0.5 and offsetX 0.1 gives side 360, left
        // 920/2+128 = 588 (max 920) and top 180. With offsetX 0.8, left would be 1484 and clamps
        // to 920, the right edge. A sideLength above 1 is capped at 1.
        if (!Double.isNaN(mSideLength) && mSideLength > 0) {
            int side = (int) (Math.min(width, height) * Math.min(mSideLength, 1));
            left = clamp((width - side) / 2 + (int) (mOffsetX * width), width - side);
            top = clamp((height - side) / 2 + (int) (mOffsetY * height), height - side);
            cropWidth = side;
            cropHeight = side;
        }
        try {
            // A crop that does not fit the frame, or a frame with no readable code, throws and
            // ends as null.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                    left, top, cropWidth, cropHeight, false);
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            return null;
        } finally {
            // Reset after every attempt, hit or miss, so state from one frame does not carry into
            // the next.
            mReader.reset();
        }
    }

    private static int clamp(int value, int max) {
        // Pins value into 0..max; max stays non-negative because side never exceeds the frame's
        // shorter side.
        return Math.max(0, Math.min(value, max));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                LogUtils.e(TAG, "preview display failed: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }
}
