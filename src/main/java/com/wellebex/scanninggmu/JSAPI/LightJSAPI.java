/*
 * Bridges JavaScript calls to a barcode scanner page and to an on-device QR code generator, and
 * answers through one shared static IPluginCallback. setPluginCallback must run first: it stores
 * the callback and registers this object with ScanningGMUActivity. A scan result later arrives in
 * scanResultCallback and goes to JavaScript through sendQRCodeResult. scan checks the caller's
 * options and copies them into the parameters that open the scanning page, while gen encodes text
 * as a QR bitmap and returns it as a Base64 PNG. Failures go back as 10001 (missing field), 10002
 * (bad format) or 10004 (internal error).
 */
package com.wellebex.scanninggmu.JSAPI;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wellebex.JSAPI.IPluginCallback;
import com.wellebex.gmubase.manager.GmuManager;
import com.wellebex.gmubase.manager.HybridCore;
import com.wellebex.scanninggmu.IScanningGMUCallback;
import com.wellebex.scanninggmu.ScanningGMUActivity;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LightJSAPI implements IScanningGMUCallback
{
	/**
	 * Static so that the static sendQRCodeResult can reach the callback from the latest
	 * setPluginCallback; every instance shares it.
	 */
	private static IPluginCallback mPluginCallback = null;
	public static String JSON_KEY_START_FROM_JS = "start_from_js";
	public void setPluginCallback(IPluginCallback pluginCallback)
	{
		mPluginCallback = pluginCallback;
		ScanningGMUActivity.setScanningResultCallback(this);
	}

	/**
	 * @param param JSONObject{"title":"","navigationbarisShow":false,
	 *              "sideLength":0.9,"offsetX":0,"offsetY":0,"type":"qrcode/barcode"}
	 */
	public void scan(JSONObject param)
	{
		try {
			// The scanning page always gets a hidden navigation bar object and the start_from_js
			// flag. When param is null, no other option is set, not even type.
			JSONObject paramObject = new JSONObject();
			JSONObject navigationBarObject = new JSONObject();
			navigationBarObject.put("show", "false");
			paramObject.put("navigationbar", navigationBarObject);
			paramObject.put(JSON_KEY_START_FROM_JS, "true");
			if (param != null) {
				paramObject.put("navigationbarisShow", param.optBoolean("navigationbarisShow", false));
				/*要显示标题,则添加上*/
				if(!TextUtils.isEmpty(param.optString("title", ""))){
					paramObject.put("title", param.optString("title", ""));
				}
				// optDouble returns NaN for a missing or non-numeric key, and every comparison
				// with NaN is false. Absent values therefore pass the range check, and the isNaN
				// tests below leave them out.
				Double sideLength 	= param.optDouble("sideLength");
				Double offsetXTemp 	= param.optDouble("offsetX");
				Double offsetYTemp 	= param.optDouble("offsetY");
				// Each given value must lie in 0..1, and sideLength must be above 0. sideLength
				// 0.9 with offsetX 0 passes; sideLength 1.2 or offsetY -0.1 is answered with 10002
				// and the page is not opened.
				if( sideLength <= 0 || offsetYTemp < 0 || offsetXTemp < 0 || sideLength > 1 || offsetYTemp > 1 || offsetXTemp > 1){
					mPluginCallback.sendFailInfoJavascript(null, "10002","参数格式不正确:Invalid parameter");
					return;
				}

				if(!Double.isNaN(sideLength)){
					paramObject.put("sideLength", sideLength);
				}
				if(!Double.isNaN(offsetXTemp)){
					paramObject.put("offsetX", offsetXTemp);
				}
				if(!Double.isNaN(offsetYTemp)){
					paramObject.put("offsetY", offsetYTemp);
				}
				// Any type other than exactly qrcode or barcode, including a missing one, falls
				// back to qrcode.
				String codetype = param.optString("type", "");
				if (!TextUtils.isEmpty(codetype) && (codetype.equals("qrcode") || codetype.equals("barcode"))) {
					paramObject.put("type", codetype);
				} else {
					paramObject.put("type", "qrcode");
				}
			}

			// The scanned text does not come from this call; it arrives later through
			// scanResultCallback.
			GmuManager.getInstance().openGmu(HybridCore.getInstance().getPageManager().getCurrentActivity(), "gmu://scanning", paramObject, null);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @param param JSONObject{"size":"","desc":""}
	 */
	public void gen(JSONObject param)
	{
		// A missing desc key is reported as 10001, while a desc that is present but blank is
		// reported as 10002 below.
		if (null == param || !param.has("desc")) {
			if (mPluginCallback != null) {
				mPluginCallback.sendFailInfoJavascript(null, "10001","缺少必要的参数:[desc]");
			}
			return;
		}

		try {
			String desc = param.optString("desc").trim();
			String sizeStr = param.optString("size").trim();
			// Default edge length in pixels, kept when the size key is absent.
			int size = 300;
			if (TextUtils.isEmpty(desc)) {
				if (mPluginCallback != null) {
					mPluginCallback.sendFailInfoJavascript(null, "10002","参数格式不正确:[desc]不能为空或者是空格!");
				}
				return;
			}

			// An empty or blank size fails only when the key was actually given; omitting it keeps
			// 300.
			if (TextUtils.isEmpty(sizeStr)) {
				if(param.has("size")){
					if (mPluginCallback != null) {
						mPluginCallback.sendFailInfoJavascript(null, "10002","参数格式不正确:size须为字符串或整数类型的数字");
					}
					return;
				}
			} else {
				// Only digit characters pass, so "-5" or "12.5" are refused. A digit string too
				// large for an int makes Integer.valueOf throw, and the catch below reports it as
				// 10004.
				if (!isNumeric(sizeStr)) {
					if (mPluginCallback != null) {
						mPluginCallback.sendFailInfoJavascript(null, "10002","参数格式不正确:size须为字符串或整数类型的数字");
					}
					return;
				}
				size = Integer.valueOf(sizeStr);
			}

			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// UTF-8 lets desc text outside ASCII be encoded.
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix bitMatrix = new QRCodeWriter().encode(desc,
					BarcodeFormat.QR_CODE, size, size, hints);
			// Row-major buffer: module (x, y) goes to index y * size + x, so with size 300 the
			// point x 5, y 2 lands at 605. Set modules become black and the others white.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					if (bitMatrix.get(x, y)) {
						pixels[y * size + x] = Color.BLACK;
					} else {
						pixels[y * size + x] = Color.WHITE;
					}
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(size, size,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] pngBytes = baos.toByteArray();
			// NO_WRAP keeps the Base64 text free of line breaks, so it fits in one JSON string
			// value.
			String base64Png = new String(Base64.encode(pngBytes, Base64.NO_WRAP));

			JSONObject result = new JSONObject();
			result.put("result", base64Png);

			if (mPluginCallback != null) {
				mPluginCallback.sendSuccessInfoJavascript(result);
			}
		} catch (Exception e) {
			if (mPluginCallback != null) {
				mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
			}
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing until a callback has been set; otherwise the text is wrapped as the result
	 * field of the success object.
	 */
	public static void sendQRCodeResult(String result) {
		if (mPluginCallback != null) {
			try {
				JSONObject object = new JSONObject();
				object.put("result", result);
				mPluginCallback.sendSuccessInfoJavascript(object);
			} catch (Exception e) {
				e.printStackTrace();
				mPluginCallback.sendFailInfoJavascript(null, "10004", "API内部错误:" + e.getMessage());
			}
		}
	}

	/**
	 * Returns true when every character is a digit. An empty string has no characters and also
	 * returns true, so callers check emptiness first, as gen does.
	 */
	public static boolean isNumeric(String str) {
		int i = str.length();
		while (--i >= 0) {
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * Reached from ScanningGMUActivity after setPluginCallback registered this object; it forwards
	 * the text as {"result": text}.
	 */
	@Override
	public void scanResultCallback(String result) {
		sendQRCodeResult(result);
	}
}
