/*
 * Connects the Lua game layer to Android system services: Tencent location updates, screen
 * orientation, the orientation sensor, battery, Wi-Fi and network broadcasts, free memory, and
 * photos from the album or camera. Static entry points post a message to s_handler, so the real
 * work runs on the looper thread that initialized this class. Results return to Lua by queueing a
 * Runnable on the Cocos2dx GL thread, which calls a global Lua function with a string. init must
 * run before anything else, because every path dereferences s_instance. The broadcast receiver is
 * registered only in resume, so a resume must come before the first pause.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;
import android.widget.Toast;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

import java.io.File;
import java.io.InputStream;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * All state lives in the one instance that init creates. Every static method reaches it through
 * s_instance, so any call before init throws NullPointerException.
 */
@SuppressLint("NewApi")
public class SystemManager {
	
	/**
	 * Message codes for s_handler's switch. Each public wrapper below posts exactly one of them.
	 */
	final private static int OPEN_LOCATION = 1;
	final private static int CLOSE_LOCATION = 2;
	final private static int SET_BRIGHTNESS = 3;
	final private static int GET_BRIGHTNESS = 4;
	final private static int GET_IMAGE_ALBUM = 5;
	final private static int GET_IMAGE_CAMERA = 6;
	final private static int GET_MEMORY = 7;
	final private static int SAVE_IMG_TO_GALLERY = 8;
	final private static int TAKE_SCREEN_SHOT = 9;
	
	/**
	 * Request codes passed to startActivityForResult. The activity's result handling must match on
	 * these to route the Intent to the album or camera callback.
	 */
	public static final int REQUEST_CODE_PICK_IMAGE=9;  
    public static final int REQUEST_CODE_CAPTURE_CAMEIA = 10;
    
    /**
     * Values kept in _curOrientation and reported to AppActivity.onOrientationChanged.
     */
    public static final int ORIENTATION_LEFT = 1;
    public static final int ORIENTATION_RIGHT = 2;
    
    /**
     * Subdirectory of the app's internal files dir where every saved photo is written.
     */
    private static final String SAVED_IMAGE_DIR_PATH = "/upLoadImages";  
    /**
     * Target file for the next saved photo. The camera start and the album callback set it;
     * compressImageAndPushToLua and sendPhotoPathToLua read it.
     */
    private static String s_savedImagePath = null;
    /**
     * MediaStore entry that the camera writes into. The camera callback reads it when the result
     * Intent has no data.
     */
    private static Uri s_capturePath = null;
    
    private static SystemManager s_instance = null;
    
    //处理handler消息
    private static Handler s_handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case OPEN_LOCATION:
				openLocationOnMainThread();
				break;
			case CLOSE_LOCATION:
				closeLocationOnMainThread();
				break;
			case SET_BRIGHTNESS:
				// A non-numeric string makes parseInt throw NumberFormatException out of
				// handleMessage.
				int brightness = Integer.parseInt((String)msg.obj);
				SystemAPI.setBrightness(AppActivity.s_instance,brightness);
				break;
			case GET_IMAGE_ALBUM://从相册中获取照片
				// These are instance calls, so they need init to have set s_instance.
				s_instance.getImageFromAlbumOnMainThread();
				break;
			case GET_IMAGE_CAMERA://拍照获取照片
				s_instance.getImageFromCameraOnMainThread();
				break;
			case GET_MEMORY:
				pushMemValueToC(SystemAPI.getMemroyStr());
				break;
			case SAVE_IMG_TO_GALLERY:
				SystemAPI.saveImageToGallery((String)msg.obj);
				break;
			case TAKE_SCREEN_SHOT:
				SystemAPI.takeScreenShot();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Starts as LEFT. A first reading in 45–135 therefore changes nothing; only 225–315 triggers
	 * an update.
	 */
	private int _curOrientation = ORIENTATION_LEFT;
	/**
	 * Built in init but used only when resume registers the receiver.
	 */
	private IntentFilter _intentFilter = null;
	private OrientationEventListener _orientationListener = null;
	private SensorEventListener _sensorListener = null;
	
	public TencentLocation _lastLocation = null; //地理位置变化回调时保存最后的位置信息
	/**
	 * Set once the Tencent listener is registered and never cleared. Later opens only resume
	 * updates.
	 */
	private boolean _isRequestLocationUpdate = false;
	/**
	 * Whether updates should be running; pause and resume check this flag.
	 */
	private boolean _isOpenLocation = false;
	
	/**
	 * Cached by _broadcastReceiver and re-sent by the getWifiStatus, getBatteryPercent and
	 * getNetworkStatus wrappers.
	 */
	public int _batteryLevel = 0;
	public int _wifiSignalLevel = 0;
	public String _networkStatus = "";
	
	public static void init()
	{
		// Each call replaces s_instance with a fresh object whose cached values are back to their
		// defaults.
		s_instance = new SystemManager();
		
		//注册获取系统电量、WIFI信号强度、网络状态的接收器
		s_instance._intentFilter = new IntentFilter();
		s_instance._intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		s_instance._intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		s_instance._intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		//注册屏幕旋转接收器
		s_instance._orientationListener = new OrientationEventListener(AppActivity.s_instance) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				// While the screen is locked, readings are dropped and _curOrientation keeps its
				// old value.
				if( AppActivity.s_instance._isLockScreen ) return;
				s_instance.changeOrientation(orientation);
			}
		};
		s_instance._orientationListener.enable();
		
		// The first memory push runs synchronously on the caller's thread, not through the
		// handler.
		pushMemValueToC(SystemAPI.getMemroyStr());
	}
	
	/**
	 * Takes degrees from OrientationEventListener. Example: 90 → LEFT and REVERSE_LANDSCAPE; 270 →
	 * RIGHT and LANDSCAPE. Readings near 0 or 180, exact bounds such as 45 or 135, and -1
	 * (unknown) match neither band, so the current mode stays.
	 */
	public void changeOrientation(int orientation)
	{
		if(         (orientation > 45  && orientation < 135) || (orientation > 225 && orientation < 315) ) {
			// Acting only on a change stops repeated readings in the same band from re-requesting
			// the orientation or re-notifying the activity.
			if( (orientation > 45 && orientation < 135) && _curOrientation != ORIENTATION_LEFT) {
				_curOrientation = ORIENTATION_LEFT;
				AppActivity.s_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	            AppActivity.s_instance.onOrientationChanged(_curOrientation);
	        }
	        else if( (orientation > 225 && orientation < 315) && _curOrientation != ORIENTATION_RIGHT) {
	        	_curOrientation = ORIENTATION_RIGHT;
	        	AppActivity.s_instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        	AppActivity.s_instance.onOrientationChanged(_curOrientation);
	        }
		}
	}
		
	public static void pause() {
		// Android throws IllegalArgumentException when unregistering a receiver that isn't
		// registered, so pause must follow a resume.
		AppActivity.s_instance.unregisterReceiver(s_instance._broadcastReceiver);
		
		s_instance._orientationListener.disable();
		// Only pauses delivery; the Tencent listener stays registered so resume can continue it.
		if(s_instance._isOpenLocation) {
			TencentLocationManager lcnManager = TencentLocationManager.getInstance(AppActivity.s_instance);
			lcnManager.pauseLocationUpdates();
		}
		
		// _sensorListener stays non-null here so resume can register it again.
		if(s_instance._sensorListener != null) {
			SensorManager sensorManager = (SensorManager) AppActivity.s_instance.getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(s_instance._sensorListener);
		}
	}
	
	public static void resume() {
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery state at once.
		AppActivity.s_instance.registerReceiver(s_instance._broadcastReceiver, s_instance._intentFilter);
		
		s_instance._orientationListener.enable();
		if(s_instance._isOpenLocation) {
			TencentLocationManager lcnManager = TencentLocationManager.getInstance(AppActivity.s_instance);
			lcnManager.resumeLocationUpdates();
		}
		
		if(s_instance._sensorListener != null) {
			SensorManager sensorManager = (SensorManager) AppActivity.s_instance.getSystemService(Context.SENSOR_SERVICE);
			Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			sensorManager.registerListener(s_instance._sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	
	/**
	 * Setting _sensorListener is what makes pause and resume manage the sensor from now on.
	 */
	public static void initSensor() {
		SensorManager sensorManager = (SensorManager)AppActivity.s_instance.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		s_instance._sensorListener = new SensorEventListener()
		{	
			@Override
			public void onSensorChanged(SensorEvent event) {
				AppActivity.s_instance.onSensorChanged(event);
			}
			
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				
			}
		};
		sensorManager.registerListener(s_instance._sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * Clearing the field stops resume from registering the sensor again.
	 */
	public static void destorySensor() {
		if(s_instance._sensorListener != null) {
			SensorManager sensorManager = (SensorManager) AppActivity.s_instance.getSystemService(Context.SENSOR_SERVICE);
			Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			sensorManager.unregisterListener(s_instance._sensorListener, orientationSensor);
			s_instance._sensorListener = null;
		}
	}
	
	/**
	 * Lua-facing wrappers only post messages, so the location manager is always driven from the
	 * handler's thread.
	 */
	public static void openLocation() {
		Message msg = new Message();
		msg.what = OPEN_LOCATION;
		s_handler.sendMessage(msg);
	}
	
	public static void closeLocation() {
		Message msg = new Message();
		msg.what = CLOSE_LOCATION;
		s_handler.sendMessage(msg);
	}
	
	public static void setBrightness(String brightness) {
		Message msg = new Message();
		msg.what = SET_BRIGHTNESS;
		msg.obj = brightness;
		s_handler.sendMessage(msg);
	}
	
	public static void getBrightness() {
		Message msg = new Message();
		msg.what = GET_BRIGHTNESS;
		s_handler.sendMessage(msg);
	}
	
	/**
	 * Null until the first successful fix.
	 */
	public static TencentLocation getLastLocation() {
		return s_instance._lastLocation;
	}
	
	/**
	 * Re-sends the cached value instead of querying the system. Before entering the game, nothing
	 * is sent.
	 */
	public static void getWifiStatus() {
		if (AppActivity.isEnterGame())
    	{
    		refreshWifiSignalLevel(s_instance._wifiSignalLevel);
    	}
	}
	
	public static void getBatteryPercent() {
    	if (AppActivity.isEnterGame())
    	{
    		refreshBatteryPercent(s_instance._batteryLevel);
    	}
    }
	
	public static void saveImageToGallery(String path) {
		Message msg = new Message();
		msg.what = SAVE_IMG_TO_GALLERY;
		msg.obj = path;
		s_handler.sendMessage(msg);
	}
	
    /**
     * 获取网络状态
     */
    public static void getNetworkStatus() {
    	if (AppActivity.isEnterGame())
    	{
    		refreshNetworkStatus(s_instance._networkStatus);
    	}
    }
    
	//开启定位
	public static void openLocationOnMainThread() {
		TencentLocationManager lcnManager = TencentLocationManager.getInstance(AppActivity.s_instance);
		// The first successful open registers the listener. Every later open just resumes updates.
		if (!s_instance._isRequestLocationUpdate) {
			// On failure it returns before any flag is set, so a later call retries the whole
			// check.
			if( !isGPSLocationServiceOpen(AppActivity.s_instance)) {
				openLocationFailedAlert(AppActivity.s_instance);
				return;
			}
			s_instance._isRequestLocationUpdate = true;
			TencentLocationRequest request = TencentLocationRequest.create();
			request.setRequestLevel(3);
			lcnManager.requestLocationUpdates(request, new TencentLocationListener() {
				@Override
				public void onLocationChanged(TencentLocation location, int error, String reason) {
					// Fixes with an error are ignored, and _lastLocation keeps the previous fix.
					if (error == TencentLocation.ERROR_OK) {
						// 定位成功
						s_instance._lastLocation = location;
						// Lua gets the full fix first; the activity then gets only the
						// coordinates.
						refreshLocation(location.getLatitude(), location.getLongitude(), location.getProvince(), location.getCity());
						AppActivity.s_instance.onLocationChanged(location.getLatitude(), location.getLongitude());
					}
				}

				@Override
				public void onStatusUpdate(String name, int status, String desc) {
				}
			});
		} else {
			lcnManager.resumeLocationUpdates();
		}
		s_instance._isOpenLocation = true;
	}
	
	//关闭定位
	public static void closeLocationOnMainThread() {
		// If no request was ever made, there is nothing to pause and _isOpenLocation is already
		// false.
		if (s_instance._isRequestLocationUpdate) {
			TencentLocationManager lcnManager = TencentLocationManager.getInstance(AppActivity.s_instance);
			lcnManager.pauseLocationUpdates();
			s_instance._isOpenLocation = false;
		}
	}
	
	//打开定位失败提示
	public static void openLocationFailedAlert(Context context)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("请进入系统【设置】-【定位服务】中打开定位服务，并允许使用");
        dialog.setTitle("定位失败");
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            	dialog.dismiss();
            	// Dismisses the dialog, then opens the system location settings.
            	gotoLocServiceSettings(context);
            }
        });

        dialog.create().show();
	}
	
	//跳转到定位服务设置窗口
	public static void gotoLocServiceSettings(Context context)
	{
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
	}
	
	//判断定位服务是否打开
	public static boolean isGPSLocationServiceOpen(Context context)
	{
		LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		// True only when both providers are on; GPS alone is not enough.
		return gps && network;
	}
	
	//从相册获取图片
	public static void getImageFromAlbum() {
		Message msg = new Message();
		msg.what = GET_IMAGE_ALBUM;
		s_handler.sendMessage(msg);
	}
	
	//拍照获取图片
	public static void getImageFromCamera() {
		Message msg = new Message();
		msg.what = GET_IMAGE_CAMERA;
		s_handler.sendMessage(msg);
	}
	
	//打开相册选择图片
	public void getImageFromAlbumOnMainThread() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		// The chosen image comes back through onGetImageFromAlbumCallBack.
		AppActivity.s_instance.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
	}
	
	//打开相机拍照
	public void getImageFromCameraOnMainThread() {
		// Required because the capture target is inserted into external MediaStore storage.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String dirPath = AppActivity.s_instance.getFilesDir().getAbsolutePath() + SAVED_IMAGE_DIR_PATH;
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Final save path in internal storage. The camera itself writes to s_capturePath, and
			// the callback copies from there to this path.
			s_savedImagePath = dirPath + "/IMG_" + System.currentTimeMillis() + ".jpg";
			ContentValues values = new ContentValues(3);
			values.put("_display_name", "testing");
			values.put("description", "this is description");
			values.put("mime_type", "image/jpeg");
			// Creates an empty MediaStore image entry. EXTRA_OUTPUT tells the camera to write the
			// full photo into it.
			s_capturePath = AppActivity.s_instance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, s_capturePath);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
			AppActivity.s_instance.startActivityForResult(intent, REQUEST_CODE_CAPTURE_CAMEIA);
		} else {
			Toast.makeText(AppActivity.s_instance.getApplicationContext(), "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
		}
	}
	
	//获得系统可用内存
	public static float getMemroyToLua() {
		ActivityManager am = (ActivityManager) AppActivity.s_instance.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);

		// availMem is a long, so the division is integer before the float conversion. Example:
		// 1,234,567,890 bytes gives 1234.0.
		float mem = mi.availMem/1000000;
		return mem;
	}
	
	public static void getMemory()
	{	
		Message msg = new Message();
		msg.what = GET_MEMORY;
		s_handler.sendMessage(msg);
	}
	
	public static void takeScreenShot()
	{
		Message msg = new Message();
		msg.what = TAKE_SCREEN_SHOT;
		s_handler.sendMessage(msg);
	}
	
	public static String getNetworkStatuValue()
	{
		return SystemAPI.getNetworkStatus(AppActivity.s_instance);
	}
	
	/**
	 * Implemented in native code through JNI. init calls it, so the native library must already be
	 * loaded.
	 */
	private static native void pushMemValueToC(String memValue);
	
	//==================================================================================================
	
	private BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				s_instance._batteryLevel = SystemAPI.getBatteryLevel(context, intent);
				refreshBatteryPercent(s_instance._batteryLevel);

			}
			else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				s_instance._wifiSignalLevel = SystemAPI.getWifiSignalLevel(context, intent);
				refreshWifiSignalLevel(s_instance._wifiSignalLevel);
			}
			else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				s_instance._networkStatus = SystemAPI.getNetworkStatus(context);
				refreshNetworkStatus(s_instance._networkStatus);
			}
		}
	};
	
	
    /**
     * Does nothing before the game is entered. queueEvent runs the call on the GL thread, where
     * Lua is driven.
     */
    public static void refreshWifiSignalLevel(final int wifiSignalLevel)
    {
    	if (AppActivity.isEnterGame())
    	{
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {

				@SuppressLint("DefaultLocale")
				@Override
				public void run() {
					// The bridge passes only strings, so the level is formatted as a decimal.
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gRefreshWIFIStatus", String.format("%d", wifiSignalLevel));
				}

			});
    	}
	}
	
    public static void refreshBatteryPercent(final int percent)
    {
    	if (AppActivity.isEnterGame())
    	{
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {

				@SuppressLint("DefaultLocale")
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gRefreshBatteryPercent", String.format("%d", percent));
				}
			});
    	}
	}

    public static void refreshNetworkStatus(final String netStatus)
    {
    	if (AppActivity.isEnterGame())
    	{
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
			{
				@Override
				public void run() 
				{
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gRefreshNetworkStatus", netStatus);
				}
	
			});
    	}
	}
    
    @SuppressLint("DefaultLocale")
    public static void refreshLocation(final double dLatitude, final double dLontitude, final String strStateName, final String strCityName)
    {
    	// Example: latitude 30.5, longitude 114.25, province P, city C gives
    	// "30.500000,114.250000,P,C". Unlike the other refresh methods, there is no isEnterGame
    	// check.
    	final String str = String.format("%f,%f,%s,%s", dLatitude, dLontitude, strStateName, strCityName);
		Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
		{
			@Override
			public void run() 
			{
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gCollectUpdateLocationAndroid", str);
			}

		});
	}
	
	
	
	
	
	//从相册获取回调
	public static void onGetImageFromAlbumCallBack(Intent data) {  
		// A cancelled pick or a missing URI sends nothing to Lua.
		if(data!=null&&data.getData()!=null) {    
			Uri originalUri = SystemAPI.getUri(data); // 获得图片的uri  
			File f = new File(AppActivity.s_instance.getFilesDir().getAbsolutePath() + SAVED_IMAGE_DIR_PATH);  
			if (!f.exists()) {  
			    f.mkdirs();  
			}  
			// Builds a timestamped name, so each pick writes a new file.
			s_savedImagePath=AppActivity.s_instance.getFilesDir().getAbsolutePath()+SAVED_IMAGE_DIR_PATH+"/IMG_"+System.currentTimeMillis()+".jpg";
			Display display = AppActivity.s_instance.getWindowManager().getDefaultDisplay();//为了将图片原始数据进行压缩
			int width = 0;
			int height = 0;
			// Example: a 2400x1080 screen gives 1920x1080, and a 1280x720 screen gives 1280x720.
			// Exceeding either limit replaces both values.
			if(display.getWidth()>1920||display.getHeight()>1080)
			{
				width = 1920;
				height = 1080;
			}
			else
			{
				width = display.getWidth();
				height = display.getHeight();
			}
			// Width and height become resizeImage's two limits, in that order.
			compressImageAndPushToLua(originalUri, width, height);
		}  
	}
	//拍照获取图片回调
	public static void onGetImageFramCameraCallBack(Intent intent) {
		Bitmap bitmap = null;
		// With EXTRA_OUTPUT set, the camera usually returns no data, so the photo is read back
		// from s_capturePath.
		if(intent==null||intent.getData()==null)//未返回图片数据时，从拍照时指定的路径获取
		{	
			Display display = AppActivity.s_instance.getWindowManager().getDefaultDisplay();//为了将图片原始数据进行压缩
			int width = 0;
			int height = 0;
			if(display.getWidth()>1920||display.getHeight()>1080)
			{
				width = 1920;
				height = 1080;
			}
			else
			{
				width = display.getWidth();
				height = display.getHeight();
			}
			compressImageAndPushToLua(s_capturePath, width, height);
			// Cleared once the photo has been handed to Lua.
			s_savedImagePath = "";
		}
		else
		{	
			// Saves the bitmap from the "data" extra to the path resolved from the returned URI,
			// then sends that path on success.
			Uri uri = intent.getData();
			Bundle bundle = intent.getExtras();
			if(bundle!=null)
			{  
				bitmap = (Bitmap) bundle.get("data");
				String path = SystemAPI.getRealPathFromURI(uri);
				if(SystemAPI.saveImage(bitmap, path))
				{
					sendPhotoPathToLua(path);
				}
				else
				{
					Log.e("ERROR: ", "保存图片失败");
				}  
	
				if (bitmap!=null)
				{
					bitmap.recycle();
				}
			}
		}
	}
	
	//向lua传递图片的路径
	public static void sendPhotoPathToLua(final String path) {
		// A null path is only logged.
		if(path!=null)
		{
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() 
			{			
				@Override
				public void run() 
				{
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gAlbumImagePath", path);
				}
			});
		}
		else
		{
			Log.e("ERROR: ", "图片路径是空的。");  
		}
	}
	//压缩图片并将保存到本地并将路径传到lua
	private static void compressImageAndPushToLua(Uri originalUri, int width, int height) {  
		Bitmap bitmap = null;
		try {
			bitmap = resizeImage(originalUri, width, height);//将图片数据进行压缩处理  
			if(SystemAPI.saveImage(bitmap, s_savedImagePath)) 
			{
				sendPhotoPathToLua(s_savedImagePath);
			}
			else
			{
				Log.e("ERROR: ", "保存图片失败");  
			}
			if (bitmap!=null) 
			{
				bitmap.recycle();
			}                
		} catch (Exception ex) {  
			ex.printStackTrace();  
		}
	}  
	//缩放图片  
	public static Bitmap resizeImage(Uri uri, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;
		Bitmap newBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();  
			// Decodes the whole image at full size with default options before any scaling.
			try (InputStream in = AppActivity.s_instance.getContentResolver().openInputStream(uri)) {
				bitmap = BitmapFactory.decodeStream(in, null, options);
			}
			bitmap.setHasAlpha(true);  
			
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			
			float scaleX = (float)maxWidth / width;
			float scaleY = (float)maxHeight / height;
			float scale = scaleX;
			
			boolean isPortrait = width < height;// 判断为竖版还是横版  
			if (isPortrait) {
				if(scaleX > scaleY && scaleY <= 1) {
					scale = scaleY;
				}
			}
			else {
				if(scaleX < scaleY && scaleY <= 1) {
					scale = scaleY;
				}
			}
			
			Matrix matrix = new Matrix();  
			matrix.postScale(scale, scale);
			
			// At exactly 1.0, the decoded bitmap is returned as is, with no copy or recycle.
			if( !(scale > 1) && !(scale < 1) ) return bitmap;
			// Makes a filtered, scaled copy, then recycles the source because only the copy is
			// returned.
			newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,  
					matrix, true);
			if (bitmap != null)
			{
				bitmap.recycle();
			}
		} catch (Exception ex) {  
			ex.printStackTrace();  
		}  
		// Null if decoding or scaling threw.
		return newBitmap;  
	}  
	
	//==================================================================================================
}
