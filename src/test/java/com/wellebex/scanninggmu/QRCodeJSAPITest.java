/*
 * Tests the qrcode JSAPI through the web page bridge. gen must answer a Base64 PNG of the asked
 * size that decodes back to desc, and must reject a missing or blank desc and a size that is not a
 * positive whole number. scan must reject frame fractions outside their range before any activity
 * starts. Otherwise it opens ScanningGMUActivity, where a camera preview frame holding a QR code
 * leads to an answer on the page and the activity finishing. setUp keeps the application so the
 * tests can read which activity it was asked to start.
 */
package com.wellebex.scanninggmu;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.Base64;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellebex.plugin.WebPageHarness;
import com.wellebex.webgmu.DecodeImage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static com.wellebex.plugin.WebPageHarness.code;
import static com.wellebex.plugin.WebPageHarness.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeJSAPITest {
    private Application mApp;
    private WebView mWebView;

    @Before
    public void setUp() throws Exception {
        mApp = WebPageHarness.start();
        mWebView = WebPageHarness.openWebPage("www/index.html");
    }

    /**
     * data.result is decoded as Base64 without line breaks and then as an image. decodeByteArray
     * yields null for bytes that are not an image, so a later getWidth would fail.
     */
    private static Bitmap png(JSONObject answer) throws Exception {
        byte[] bytes = Base64.decode(answer.getJSONObject("data").getString("result"), Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Test
    public void genAnswersABase64PngOfTheSizeThatDecodesToDesc() throws Exception {
        // desc holds a non-ASCII character and size is passed as a string, so the round trip
        // checks both the text encoding and string sizes.
        Bitmap bitmap = png(exec(mWebView, "qrcode.gen", "{\"desc\":\"https://wellebex.com/a?b=中\",\"size\":\"160\"}"));
        assertEquals(160, bitmap.getWidth());
        assertEquals(160, bitmap.getHeight());
        assertEquals("https://wellebex.com/a?b=中", DecodeImage.handleQRCodeFormBitmap(bitmap).getText());
    }

    @Test
    public void genChecksDescAndSize() throws Exception {
        // A missing desc gives 10001 naming the field, and a desc of one space gives 10002, so a
        // blank counts as empty. For size, a blank, "-5" and 1.5 all give the same 10002 message.
        assertEquals("10001 缺少必要的参数:[desc]", code(exec(mWebView, "qrcode.gen", "{\"size\":100}")));
        assertEquals("10002 参数格式不正确:[desc]不能为空或者是空格!", code(exec(mWebView, "qrcode.gen", "{\"desc\":\" \"}")));
        String badSize = "10002 参数格式不正确:size须为字符串或整数类型的数字";
        assertEquals(badSize, code(exec(mWebView, "qrcode.gen", "{\"desc\":\"a\",\"size\":\" \"}")));
        assertEquals(badSize, code(exec(mWebView, "qrcode.gen", "{\"desc\":\"a\",\"size\":\"-5\"}")));
        assertEquals(badSize, code(exec(mWebView, "qrcode.gen", "{\"desc\":\"a\",\"size\":1.5}")));
        // Without size the image is 300 pixels wide, and an integer size of 120 is used as given.
        assertEquals(300, png(exec(mWebView, "qrcode.gen", "{\"desc\":\"a\"}")).getWidth());
        assertEquals(120, png(exec(mWebView, "qrcode.gen", "{\"desc\":\"a\",\"size\":120}")).getWidth());
    }

    @Test
    public void scanRejectsOutOfRangeFrameWithoutOpeningTheScanner() throws Exception {
        // Each case puts one field out of range: sideLength 0 or 1.2, offsetX -0.1, or offsetY 2.
        // args is the assert message, so a failure names the case.
        for (String args : new String[]{"{\"sideLength\":0}", "{\"sideLength\":1.2}", "{\"offsetX\":-0.1}", "{\"offsetY\":2}"}) {
            assertEquals(args, "10002 参数格式不正确:Invalid parameter", code(exec(mWebView, "qrcode.scan", args)));
        }
        // No started activity shows that the checks run before the scanner is opened.
        assertNull(shadowOf(mApp).getNextStartedActivity());
    }

    @Test
    public void scanOpensTheScannerAndACameraFrameWithAQRCodeReachesThePage() throws Exception {
        // The camera permission is granted before scan is called, so the scanner set up below has
        // it when it opens its camera.
        shadowOf(mApp).grantPermissions("android.permission.CAMERA");
        String id = WebPageHarness.call(mWebView, "qrcode.scan", "{\"title\":\"扫一扫\",\"sideLength\":0.8,\"offsetY\":0.05}");
        // call has already idled the looper, so the scanner's intent is recorded. Building the
        // activity from it passes the call's arguments, which getGMUInputParam returns.
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ScanningGMUActivity.class.getName(), intent.getComponent().getClassName());
        ScanningGMUActivity scanner = Robolectric.buildActivity(ScanningGMUActivity.class, intent).setup().get();
        assertEquals("扫一扫", scanner.getGMUInputParam().getString("title"));
        assertEquals(0.8, scanner.getGMUInputParam().getDouble("sideLength"), 0);

        Camera camera = ReflectionHelpers.getField(scanner, "mCamera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is half the preview height on each side; for a 640x480 preview it is 240 by
        // 240.
        BitMatrix code = new QRCodeWriter().encode("scanned text", BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        // width*height*3/2 is the size of a YUV 4:2:0 frame; 640x480 gives 307200 luminance bytes
        // plus 153600 chroma bytes. Only the luminance plane is drawn, and the chroma is left at
        // zero.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // cx and cy map a frame pixel into the centred code; for a 640x480 preview with a
                // 240 code, cx = x - 200 and cy = y - 120.
                int cx = x - (size.width - code.getWidth()) / 2;
                int cy = y - (size.height - code.getHeight()) / 2;
                boolean dark = cx >= 0 && cy >= 0 && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                // Dark modules get luminance 0, and every other pixel gets 255, which leaves a
                // white border around the code.
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        // The frame goes to the scanner's preview callback. await idles and polls for up to 10 s
        // because the answer may arrive only after later turns of the looper.
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals("scanned text", WebPageHarness.await(mWebView, id).getJSONObject("data").getString("result"));
        assertEquals(true, scanner.isFinishing());
    }
}
