/*
 * Small helpers over Android's services for the managers: files, the browser, vibration, screen
 * brightness, memory, the gallery, screenshots, network, battery and Wi-Fi state, and images.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("deprecation")
public class SystemAPI {

	/**
	 * Deletes the folder and everything in it; nothing when it is missing.
	 */
	public static void deleteDirectoryFile(File dir) {
		if (!dir.exists())
			return;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files)
				deleteDirectoryFile(file);
		}
		dir.delete();
	}

	public static void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppActivity.s_instance.startActivity(intent);
	}

	public static void shake() {
		Vibrator vibrator = (Vibrator) AppActivity.s_instance.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(100);
	}

	/**
	 * brightness runs from 0 to 255, the window's screen brightness from 0 to 1.
	 */
	public static void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = brightness / 255.0f;
		activity.getWindow().setAttributes(lp);
	}

	public static String getMemroyStr() {
		return String.valueOf(SystemManager.getMemroyToLua());
	}

	/**
	 * Puts the image file into MediaStore's images and tells the media scanner.
	 */
	public static void saveImageToGallery(String path) {
		File file = new File(path);
		ContentResolver resolver = AppActivity.s_instance.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The file is opened before the gallery row is added, so a missing file adds no row.
		try (InputStream in = new FileInputStream(file);
				OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		AppActivity.s_instance.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}

	/**
	 * Draws the activity's window into a bitmap, saves it under the files folder and puts it into
	 * the gallery.
	 */
	public static void takeScreenShot() {
		View view = AppActivity.s_instance.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		String path = AppActivity.s_instance.getFilesDir().getAbsolutePath() + "/screenshot_" + System.currentTimeMillis() + ".jpg";
		if (saveImage(bitmap, path))
			saveImageToGallery(path);
		bitmap.recycle();
	}

	/**
	 * The active network's type name ("WIFI", "MOBILE", ...), or "NONE".
	 */
	public static String getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "NONE";
		return info.getTypeName();
	}

	public static int getBatteryLevel(Context context, Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return scale > 0 ? level * 100 / scale : 0;
	}

	/**
	 * The Wi-Fi connection's signal level, 0 to 4.
	 */
	public static int getWifiSignalLevel(Context context, Intent intent) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
	}

	public static Uri getUri(Intent intent) {
		return intent.getData();
	}

	/**
	 * Writes the bitmap as a JPEG at the path; false when either is null or the write fails.
	 */
	public static boolean saveImage(Bitmap bitmap, String path) {
		if (bitmap == null || path == null)
			return false;
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The file path MediaStore holds for the Uri, null when none.
	 */
	public static String getRealPathFromURI(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = AppActivity.s_instance.getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			cursor.close();
		}
	}
}
