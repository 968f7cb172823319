package com.wellebex.webgmu;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellebex.backendstub.BackendServer;
import com.wellebex.gmubase.manager.GmuConfig;
import com.wellebex.plugin.WebPageHarness;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebImageClickManagerTest {
    /**
     * Menu items are matched by these labels as the adapter returns them, in menu order.
     */
    private static final String SAVE = "保存到相册";
    private static final String QR = "识别图中二维码";
    private Application mApp;
    private WebView mWebView;

    @Before
    public void setUp() throws Exception {
        mApp = WebPageHarness.start();
        mWebView = WebPageHarness.openWebPage("www/index.html");
    }

    /** A PNG: a QR code of text, or plain white when text is null. */
    private static byte[] png(String text) throws Exception {
        // With no text the matrix stays null, so the loop below paints every pixel white and the
        // image holds no QR code.
        BitMatrix matrix = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, matrix != null && matrix.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Long-presses an image of the page; returns the menu's list once it shows `items`. */
    private ListView longPressImage(String src, String... items) throws Exception {
        // The menu code reads the image source from this hit-test result.
        shadowOf(mWebView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, src));
        // The Robolectric WebView provider drops performLongClick: hand the press to the listener.
        assertTrue(shadowOf(mWebView).getOnLongClickListener().onLongClick(mWebView));
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lv_dialog);
        // Items can appear after the dialog shows, so this waits about 5 s (100 × 50 ms) for the
        // exact list and order.
        for (int i = 0; i < 100 && !items(list).equals(Arrays.asList(items)); i++) {
            Thread.sleep(50);
            WebPageHarness.idle();
        }
        assertEquals(Arrays.asList(items), items(list));
        return list;
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }

    private static void click(ListView list, String item) {
        int position = items(list).indexOf(item);
        // The position doubles as the item id.
        list.performItemClick(null, position, position);
    }

    private void writeShareGmu(String wechatAppKey) throws Exception {
        // The share item shows only when this file holds a non-empty wechat_appKey, so it is
        // rewritten before each press.
        File gmu = new File(mApp.getFilesDir(), "gmu/share.gmu");
        gmu.getParentFile().mkdirs();
        Files.write(gmu.toPath(), ("{\"name\":\"share\",\"config\":{\"wechat_appKey\":\"" + wechatAppKey + "\"}}")
                .getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void imageWithAQRCodeGetsTheQRItemWhichOpensTheDecodedHttpUrl() throws Exception {
        String src = "data:image/png;base64," + Base64.encodeToString(png("http://127.0.0.1:1/a.html"), Base64.NO_WRAP);
        // The menu is expected to offer both SAVE and QR here, because the image holds a QR code.
        click(longPressImage(src, SAVE, QR), QR);
        Intent page = shadowOf(mApp).getNextStartedActivity();
        GmuConfig config = page.getParcelableExtra("bundle_key_gmu_config");
        assertEquals(WebGmuFragment.class.getName(), page.getStringExtra("bundle_key_fragment_class"));
        // The decoded text reaches the new page as its startPage input parameter.
        assertEquals("http://127.0.0.1:1/a.html", config.getInputParams().getString("startPage"));
    }

    @Test
    public void shareItemNeedsAShareAppKeyAndWithoutTheShareModuleShowsItsToast() throws Exception {
        String src = "base64://" + Base64.encodeToString(png(null), Base64.NO_WRAP);
        writeShareGmu("");
        // With an empty appKey the menu offers only SAVE: no share item, and no QR item for the
        // white image.
        longPressImage(src, SAVE);
        writeShareGmu("wx0001");
        File folder = Files.createTempDirectory("images").toFile();
        new File(folder, "widgets/img").mkdirs();
        Files.write(new File(folder, "widgets/img/w.png").toPath(), png(null));
        // Files under widgets/img are fetched through the server's /img/ path.
        BackendServer server = new BackendServer(folder, 0).start();
        try {
            for (String image : new String[]{src, server.getBaseUrl() + "/img/w.png"}) {
                int shown = ShadowToast.shownToastCount();
                click(longPressImage(image, "分享", SAVE), "分享");
                // The image loads off the main thread (no network there); the share follows on it.
                assertEquals(image, shown, ShadowToast.shownToastCount());
                for (int i = 0; i < 100 && ShadowToast.shownToastCount() == shown; i++) {
                    Thread.sleep(50);
                    WebPageHarness.idle();
                }
                assertEquals(image, shown + 1, ShadowToast.shownToastCount());
                // The share module is not loaded in this setup, so each share ends in this toast.
                assertEquals("请加载分享组件才能进行分享", ShadowToast.getTextOfLatestToast());
            }
        } finally {
            server.stop();
        }
    }

    /** Saves the image through the menu and returns the file that appeared in external storage. */
    private File save(String src) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        // Names present before the save; the saved image is the new, non-empty entry.
        List<String> before = Arrays.asList(dir.list());
        click(longPressImage(src, SAVE, QR), SAVE);
        for (int i = 0; i < 100; i++) {
            WebPageHarness.idle();
            for (File file : dir.listFiles()) {
                if (!before.contains(file.getName()) && file.length() > 0) {
                    // A short pause before returning, because the file may still be growing when
                    // first seen non-empty.
                    Thread.sleep(100);
                    return file;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing saved for " + src);
    }

    @Test
    public void savingWritesBase64HttpAndFileImagesToStorage() throws Exception {
        // The save is expected to write to external storage only with this permission granted.
        shadowOf(mApp).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        byte[] png = png("http://127.0.0.1:1/b.html");
        String base64 = Base64.encodeToString(png, Base64.NO_WRAP);
        File folder = Files.createTempDirectory("images").toFile();
        File image = new File(folder, "widgets/img/qr.png");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), png);
        BackendServer server = new BackendServer(folder, 0).start();
        try {
            String[] sources = {"data:image/png;base64," + base64, "base64://" + base64,
                    server.getBaseUrl() + "/img/qr.png", "file://" + image.getAbsolutePath()};
            String[] types = {".png", ".jpg", ".png", ".png"};
            for (int i = 0; i < sources.length; i++) {
                File saved = save(sources[i]);
                assertTrue(saved.getName(), saved.getName().endsWith(types[i]));
                // The saved file must still decode to an image whose QR code can be read.
                assertNotNull(sources[i], DecodeImage.handleQRCodeFormBitmap(BitmapFactory.decodeFile(saved.getPath())));
            }
            // Data that is no image decodes to null, as on a device.
            ShadowBitmapFactory.setAllowInvalidImageData(false);
            Files.write(new File(folder, "widgets/img/bad.png").toPath(), "no image".getBytes(StandardCharsets.UTF_8));
            assertNull(WebImageClickManager.netPicToBmp(server.getBaseUrl() + "/img/bad.png"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void validUrlHandsTheBitmapToTheValidInterface() throws Exception {
        final Bitmap[] got = new Bitmap[1];
        WebImageClickManager.setValidInterface(result -> got[0] = result);
        // The bitmap arrives later through the interface, so the loop polls until got[0] is set.
        WebImageClickManager.validUrl("base64://" + Base64.encodeToString(png("v"), Base64.NO_WRAP));
        for (int i = 0; i < 100 && got[0] == null; i++) {
            Thread.sleep(50);
            WebPageHarness.idle();
        }
        assertEquals("v", DecodeImage.handleQRCodeFormBitmap(got[0]).getText());
        // validUrl keeps its bitmap for later image clicks: leave none behind for other tests.
        WebImageClickManager.validUrl("file:///nonexistent.png");
        for (int i = 0; i < 100 && got[0] != null; i++) {
            Thread.sleep(50);
            WebPageHarness.idle();
        }
        // Unhooks the listener so later tests don't write into this test's array.
        WebImageClickManager.setValidInterface(null);
    }
}
