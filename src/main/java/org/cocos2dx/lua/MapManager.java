/*
 * Connects the Lua game layer to a native map view. Static entry points called from Lua either
 * post a Message to s_handler or call Lua back directly. s_handler dispatches each message to an
 * instance method on the single MapManager held in s_instance. initMap must run first: it builds
 * an overlay window holding the MapView and a DrawRectView, and destory tears that window down.
 * Each marker is stored twice: as a Marker in _markerList, and as an EventInfo in _eventMap, keyed
 * by the event id that is also the marker's tag. Replies to Lua are mostly queued onto the GL
 * thread with queueEvent.
 */
package org.cocos2dx.lua;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mapsdk.raster.model.BitmapDescriptorFactory;
import com.tencent.mapsdk.raster.model.CameraPosition;
import com.tencent.mapsdk.raster.model.Circle;
import com.tencent.mapsdk.raster.model.CircleOptions;
import com.tencent.mapsdk.raster.model.LatLng;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.mapsdk.raster.model.MarkerOptions;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.TencentMap;
import com.tencent.tencentmap.mapsdk.raster.utils.animation.MarkerTranslateAnimator;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lib.ResizeLayout;

@SuppressLint({ "DefaultLocale", "DrawAllocation", "NewApi" })
public class MapManager{

	// Message codes for s_handler. Each static entry point sets msg.what to one of these, and
	// handleMessage switches on it, so the values must stay distinct.
	static public final int ADD_MARKER = 1;
	static public final int CLEAR_MARKER = 2;
	static public final int OPEN_URL = 3;
	static public final int OPEN_CAMERA = 4;
	static public final int CLOSE_CAMERA = 5;
	static public final int FOCUS_TO_CENTER = 6;
	static public final int LEFT_PANEL = 7;
	static public final int MIDDLE_PANEL = 8;
	static public final int MERGE_MARKER = 9;
	static public final int SPIN_MARKER = 10;
	static public final int UPDATE_COUNT = 11;

	// Created by init. Every handler case dereferences it, so init or initMap must run before any
	// message is posted.
	private static MapManager s_instance = null;
	// Window-level container for the map and draw views. createMapWindow treats null as "not
	// created yet", and destory sets it back to null after removing it from the window manager.
	private static ResizeLayout s_mapLayout = null;
	
	private MapView _mapView = null;
	private DrawRectView _drView = null;
	private CameraSurfaceView _cameraView = null;
	// Holds Marker objects in insertion order. getMarker finds an entry by a linear scan over the
	// tags, and removeAllMaker removes every entry from the map.
	private ArrayList<Marker> _markerList = new ArrayList<Marker>();
	// Maps each iEventId string to the EventInfo parsed for it. Click handling and nearby-count
	// updates read the marker's attributes from here.
	private Map<String, EventInfo> _eventMap = new HashMap<String, EventInfo>();
	
	// Latest fix from onLocationChanged, null until the first one arrives. goTo, openCameraView
	// and doOnClickMarker read it directly, so they depend on a fix having arrived.
	private LatLng _curPos = null;
	private Circle _circle = null;
	private Marker _location = null;
	
	// Duration in milliseconds shared by the translate and alpha animations in mergeMarkerList and
	// spinMarkerList.
	private int _animateTime = 200;

	// Runs the requests posted by the static entry points on the main thread.
	private static Handler s_handler = new Handler(){
		// The no-argument Handler binds to the looper of the thread that loads MapManager. The
		// *OnMainThread methods therefore run on whichever thread first touched this class.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case ADD_MARKER: {
				String eventStr = (String)msg.obj;
				s_instance.addMarkerOnMainThread(eventStr);
				break;
			}
			case CLEAR_MARKER: {
				s_instance.removeAllMaker();
				break;
			}
			case OPEN_URL: {
				String url = (String)msg.obj;
				SystemAPI.openUrl(url);
				break;
			}
			case OPEN_CAMERA: {
				s_instance.openCameraViewOnMainThread();
				break;
			}
			case CLOSE_CAMERA: {
				s_instance.closeCameraViewOnMainThread();
				break;
			}
			case FOCUS_TO_CENTER: {
				s_instance.focusToCenterOnMainThread();
				break;
			}
			case LEFT_PANEL: {
				String isShowLeft = (String)msg.obj;
				s_instance.setIsShowLeftOnMainThread(isShowLeft);
				break;
			}
			case MIDDLE_PANEL: {
				String isShowMid = (String)msg.obj;
				s_instance.setIsShowMiddleOnMainThread(isShowMid);
				break;
			}
			case MERGE_MARKER: {
				String markerStr = (String)msg.obj;
				s_instance.mergeMarkerList(markerStr);
				break;
			}
			case SPIN_MARKER: {
				String spinStr = (String)msg.obj;
				s_instance.spinMarkerList(spinStr);
				break;
			}
			case UPDATE_COUNT: {
				String updStr = (String)msg.obj;
				s_instance.updateNearbyCountOnMainThread(updStr);
				break;
			}
			default:
				break;
			}
		}
	};
	
	// ===========================================================
	// Static methods.
	// ===========================================================
	private static void createMapWindow() {
		// Makes the call idempotent: initMap may run again without adding a second window.
		if (s_mapLayout != null) return;
		
        WindowManager.LayoutParams param = new WindowManager.LayoutParams();  
        WindowManager winManager = AppActivity.s_instance.getWindowManager();
        // FLAG_NOT_TOUCH_MODAL lets touches that fall outside this window reach the windows behind
        // it.
        param.type = WindowManager.LayoutParams.TYPE_APPLICATION_MEDIA;  
        param.format = PixelFormat.RGBA_8888;  
        param.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        param.gravity = Gravity.TOP | Gravity.LEFT;  
        param.x = 0;
        param.y = 0;  
        param.width = WindowManager.LayoutParams.FILL_PARENT;  
        param.height = WindowManager.LayoutParams.FILL_PARENT;
        
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT, 
        		ViewGroup.LayoutParams.FILL_PARENT);  
        
        s_mapLayout = new ResizeLayout(AppActivity.s_instance); 
        s_mapLayout.setLayoutParams(layoutParams);        
        // Adding the layout through WindowManager gives it a window of its own above the activity
        // content. destory later undoes this with removeView.
        winManager.addView(s_mapLayout, param); 
	}
	
	// Runs in this order: create the instance if missing, create the window, create the MapView
	// and call onCreate with the intent extras, wire the listeners, add and raise the draw view,
	// then make the GL surface a media overlay. The map view goes in last.
	public static void initMap() {
		if (s_instance == null) {
			init();
		}
		createMapWindow();
		s_instance._mapView = new MapView(AppActivity.s_instance);
		s_instance._mapView.onCreate(AppActivity.s_instance.getIntent().getExtras());
		s_instance.initTencentMap(s_instance._mapView.getMap());
		s_instance._drView = new DrawRectView(AppActivity.s_instance);
		s_mapLayout.addView(s_instance._drView);
		s_mapLayout.bringChildToFront(s_instance._drView);
		// Raises the GL surface above the map surface. recomputeViewAttributes and requestLayout
		// then make the frame layout apply the change.
		AppActivity.s_instance.getGLSurfaceView().setZOrderMediaOverlay(true);
		AppActivity.s_instance.mFrameLayout.recomputeViewAttributes(AppActivity.s_instance.getGLSurfaceView());
		AppActivity.s_instance.mFrameLayout.requestLayout();
		// An index of 0 puts the map view below the draw view already in the layout.
		s_mapLayout.addView(s_instance._mapView, 0);		
		// Hands the map to the GL view. destory clears it again by passing null.
		Cocos2dxGLSurfaceView.getInstance().setMapView(s_instance._mapView);
	}
	
	private void initTencentMap(final TencentMap map) {
		// Sets the stored zoom and the map zoom to the same level, so the first camera-finish
		// callback sees no change.
		this._lastZoomLevel = 18;
		map.setZoom(18);
	    map.setOnMarkerClickListener(new TencentMap.OnMarkerClickListener() {
	        @Override
	        public boolean onMarkerClick(Marker marker) {
	        	doOnClickMarker(marker);
	        	// Returns false so the click is not reported as consumed and the map's default
	        	// handling still runs.
	        	return false;
	        }
	    });
		map.setOnMapCameraChangeListener(new TencentMap.OnMapCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition p) {
				
			}

			@Override
			public void onCameraChangeFinish(CameraPosition p) {
				// Only a change in integer zoom level notifies Lua, so pans are ignored. Example:
				// last level 18, now 17, so isZoomIn is false and gZoomOut is called.
				// _lastZoomLevel then becomes 17.
				int zoomLevel = s_instance._mapView.getZoomLevel();
				if (zoomLevel != _lastZoomLevel) {
					final boolean isZoomIn = zoomLevel > _lastZoomLevel;
						// Lua calls go through queueEvent so they run on the GL thread rather than
						// on the map callback thread.
						Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
						{
							public void run() {
								if (isZoomIn)
									Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gZoomIn", "");
								else
									Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gZoomOut", "");
							}
						});
					_lastZoomLevel = zoomLevel;
				}
			}
		});
		s_mapLayout.bringChildToFront(_drView);
	}
	
	// Replaces any existing instance, so all marker and location state held by the old one is
	// discarded.
	public static void init() {
		s_instance = new MapManager();
	}
	
	public static void destory() {
		// Does nothing unless a map was created. The order matters: the map is destroyed first,
		// then its views are removed, the GL overlay flag is reset, and the window is removed
		// last. s_instance itself is kept, so initMap can reuse it.
		if (s_instance == null || s_instance._mapView == null) return;
		
		s_instance._mapView.onDestroy();
		
    	if (s_instance._drView != null) {
    		s_mapLayout.removeView(s_instance._drView);
    		s_instance._drView = null;
    	}
    	
		s_mapLayout.removeView(s_instance._mapView);
		s_instance._mapView = null;
		AppActivity.s_instance.getGLSurfaceView().setZOrderMediaOverlay(false);
		AppActivity.s_instance.mFrameLayout.recomputeViewAttributes(AppActivity.s_instance.getGLSurfaceView());
		Cocos2dxGLSurfaceView.getInstance().setMapView(null);
		
		if (s_instance._cameraView != null) {
			AppActivity.s_instance.mFrameLayout.removeView(s_instance._cameraView);
			s_instance._cameraView = null;
		}
		
		s_instance._location = null;
		s_instance._circle = null;
		s_instance._curPos = null;
		// Clearing the collections does not call remove on the markers; they go away with the
		// destroyed map view.
		s_instance._markerList.clear();
		s_instance._eventMap.clear();
		
		AppActivity.s_instance.getWindowManager().removeView(s_mapLayout);
		s_mapLayout = null;
	}
	
	// Lifecycle forwarding. Like stop and resume, it is a no-op until initMap has created the map.
	public static void pause() {
		if (s_instance == null || s_instance._mapView == null) return;

		s_instance._mapView.onPause();
	}
	
	public static void resume() {
		if (s_instance == null || s_instance._mapView == null) return;
		
		s_instance._mapView.onResume();
		
		// The camera view is resumed only while it is open.
		if (s_instance._cameraView != null) {
			s_instance._cameraView.onResume();
		}
	}
	
	public static void stop() {
		if (s_instance == null || s_instance._mapView == null) return;
		
		s_instance._mapView.onStop();
	}
	
	// Fetches the image bytes through the native call and decodes them. An empty array logs a
	// warning and returns null. BitmapFactory also returns null for bytes it cannot decode, and
	// getMarkerView dereferences the result without checking.
	public static Bitmap getBitmap(String pathName) {
		byte[] bgArray = nativeGetImageByteArray(pathName);
		if (bgArray.length <= 0) {
    		Log.e("warning", "bgArray is null.");
    		return null;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bgArray, 0, bgArray.length);
		return bitmap;
	}
			
	// Reads a file from the APK assets. Returns null if it cannot be opened, and also when the
	// stream does not decode to an image.
	private Bitmap getImageFromAssetsFile(String fileName) { 
   	    AssetManager am = AppActivity.s_instance.getResources().getAssets(); 
   	 
   	    Bitmap image = null; 
   	 
   	    try { 
   	        InputStream is = am.open(fileName); 
   	 
   	        image = BitmapFactory.decodeStream(is); 
   	 
   	        is.close(); 
   	    } catch (IOException e) { 
   	        e.printStackTrace(); 
   	    } 
   	 
   	    return image; 
    }
	
    @SuppressLint("NewApi")
	private RelativeLayout getMarkerView(EventInfo info) {
    	RelativeLayout view = new RelativeLayout(AppActivity.s_instance);
    	ImageView imageView = new ImageView(AppActivity.s_instance);
    	Bitmap bgBitmap = getBitmap("res/image/ui/commonBg/bgItem10.png");
		imageView.setImageBitmap(bgBitmap);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.addView(imageView, params);
        
        String res = info.getValue("res");
    	ImageView iconView = new ImageView(AppActivity.s_instance);
		Bitmap iconBitmap = getBitmap(res);
		iconView.setImageBitmap(iconBitmap);
		RelativeLayout.LayoutParams iparams = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        view.addView(iconView, iparams);
        iparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        
        ImageView imageFrameView = new ImageView(AppActivity.s_instance);
    	Bitmap frameBitmap = getBitmap("res/image/ui/commonFrame/uiFrame8.png");
    	imageFrameView.setImageBitmap(frameBitmap);
		RelativeLayout.LayoutParams fparams = 
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		fparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.addView(imageFrameView, fparams);  
        
        // Worked example with a 100x80 icon: w=80 and h=64. A 200x100 background gets
        // sx=(80-4)/200=0.38 and sy=(64-4)/100=0.6, so it sits bs pixels inside the frame. A
        // 160x128 frame gets 0.5 on both axes.
        float hd = 0.8f;
        float w = iconBitmap.getWidth() * hd;
        float h = iconBitmap.getHeight() * hd;
        float bs = 4.0f;
        float sx = (w - bs) / bgBitmap.getWidth();
        float sy = (h - bs) / bgBitmap.getHeight();
        imageView.setScaleX(sx);
        imageView.setScaleY(sy);
        
        float fsx = w / frameBitmap.getWidth();
        float fsy = h / frameBitmap.getHeight();
        imageFrameView.setScaleX(fsx);
        imageFrameView.setScaleY(fsy);
        
    	ImageView triangleView = new ImageView(AppActivity.s_instance);
		Bitmap triangleBitmap = getBitmap("res/image/ui/commonIcon/triangle.png");
		triangleView.setImageBitmap(triangleBitmap);		
		RelativeLayout.LayoutParams tparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the triangle just under the scaled box and centres it on the icon's unscaled
		// width. With h=64 and a 10x20 triangle on a 100-wide icon, topMargin is 70 and leftMargin
		// is 50-10=40.
		tparams.topMargin = (int)h - 4 + triangleBitmap.getHeight();
		tparams.leftMargin = (int)(iconBitmap.getWidth() * 0.5f) - (int)(triangleBitmap.getWidth() * 0.5f);
        view.addView(triangleView, tparams);
        
        // Only the exact string "true" counts as around-player.
        boolean isAroundPlayer = info.getValue("isAroundPlayer").equals("true");
        if (isAroundPlayer) {    		
	    	ImageView humanView = new ImageView(AppActivity.s_instance);
	    	String pathName = "res/image/ui/collectGo/collectGoIconMale.png";
	    	// iGender "1" selects the male figure; any other value selects the female one.
	    	if (!info.getValue("iGender").equals("1")) {
	    		pathName = "res/image/ui/collectGo/collectGoIconFemale.png";
	    	}
			Bitmap humanBitmap = getBitmap(pathName);
			humanView.setImageBitmap(humanBitmap);		
			RelativeLayout.LayoutParams hparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			hparams.topMargin = (int)h - humanBitmap.getHeight() + 10;
			hparams.leftMargin = 20;
	        view.addView(humanView, hparams);
        }
        
        // The count must be an integer string; anything else throws NumberFormatException, which
        // callers of getMarkerView catch.
        int nearbyCount = Integer.parseInt(info.getValue("nearbyCount"));
        if (nearbyCount > 0) {
        	ImageView nearbyBackgroundView = new ImageView(AppActivity.s_instance);
	    	String pathName = "res/image/ui/commonIcon/number1.png";
			Bitmap nearbyBackgroundBitmap = getBitmap(pathName);
			nearbyBackgroundView.setImageBitmap(nearbyBackgroundBitmap);		
			RelativeLayout.LayoutParams bparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			bparams.topMargin = 5;
			bparams.leftMargin = (int)w - (int)(nearbyBackgroundBitmap.getWidth() * 0.5f);
	        view.addView(nearbyBackgroundView, bparams);
	        nearbyBackgroundView.setScaleX(1.5f);
            nearbyBackgroundView.setScaleY(1.5f);

        	TextView textView = new TextView(AppActivity.s_instance);                    
        	// Shows the stored count plus one, so a stored nearbyCount of 1 displays "2".
        	textView.setText(String.format("%d", nearbyCount + 1));
        	textView.setTextSize(10.0f);
        	textView.setTextColor(Color.rgb(255, 255, 255));
        	RelativeLayout.LayoutParams tparams3 = 
        			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);    
        	tparams3.topMargin = 0;
        	// Puts the text's left edge 6 pixels left of the badge's horizontal centre.
        	tparams3.leftMargin = (int)(nearbyBackgroundBitmap.getWidth() * 0.5f) + bparams.leftMargin - 6;
            view.addView(textView, tparams3);
        }
        
        // The icon is scaled by the same hd used for w and h, so the background and frame computed
        // above match its drawn size.
        iconView.setScaleX(hd);
        iconView.setScaleY(hd);
        
        return view;

   	    } 
    
    // Haversine great-circle distance on a sphere of radius 6378.137 km, returned in metres.
    // Example: two points 0.001 degrees of latitude apart on the same meridian give about 111.3 m.
    public double getDistance(LatLng ll1, LatLng ll2) {  
    	// Convert degrees to radians
    	 double lat1 = (Math.PI / 180)*ll1.getLatitude();  
    	 double lat2 = (Math.PI / 180)*ll2.getLatitude();  
    	 double lon1 = (Math.PI / 180)*ll1.getLongitude();  
    	 double lon2 = (Math.PI / 180)*ll2.getLongitude();  

    	 // Radius of earth in kilometers.
    	 double R = 6378.137;  
    	 // compute two terms  
    	 double t1 = (Math.pow((Math.sin((lat1 - lat2) / 2)), 2));  
    	 double t2 = Math.cos(lat1) * Math.cos(lat2) * (Math.pow(Math.sin((lon1 - lon2) / 2), 2));  
    	 // compute the sum  
    	 double sigma = R * 2 * Math.asin(Math.sqrt(t1 + t2));  
    	 // convert km to m.
    	 sigma = sigma * 1000.0;  
    	 
    	 return sigma;
    	 } 
	
	// The first fix creates the "me" marker and the circle and centres the map on the player.
	// Later fixes only move both and update _curPos. doOnClickMarker relies on the "me" title to
	// ignore the player's own marker.
	public static void onLocationChanged(double latitude, double longitude) {
		if (s_instance == null || s_instance._mapView == null) return;
		
	    TencentMap map = s_instance._mapView.getMap();
	    
	    LatLng curPos = new LatLng(latitude, longitude);
	    
	    if (s_instance._location == null) {
	    	s_instance._location = map.addMarker(new MarkerOptions()
	    			.position(curPos)
	    			.icon(BitmapDescriptorFactory.defaultMarker())
	    			.anchor(0.5f, 1.0f));
	    	s_instance._location.setTitle("me");
	    	map.setCenter(curPos);
	    }

	    if (s_instance._circle == null) {
            s_instance._circle = map.addCircle(new CircleOptions()
                    .center(curPos)
                    .radius(100)
                    .fillColor(0x440000FF)
                    .strokeWidth(0));
        }
	    
	    s_instance._location.setPosition(curPos);
	    s_instance._circle.setCenter(curPos);
	    
	    s_instance._curPos = curPos;
	}
	    
	public static void onSensorChanged(SensorEvent event) {
		
		// Ignores sensor events until the player marker exists, which means a location fix has
		// arrived.
		if (s_instance == null || s_instance._mapView == null || s_instance._location == null) return;
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// values[0] is formatted with %f in the default locale and passed to Lua unchanged.
			final String radianStr = String.format("%f", event.values[0]);
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
			{
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gCollectCompassAndroid", radianStr);
					// _cameraView is checked on the GL thread when the runnable runs, not when the
					// event arrived.
					if (s_instance._cameraView != null)
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gSetAvatarAngleAndroid", radianStr);
				}
			});
		}
	}

	// Forwarded only while the camera view is open.
	public static void onOrientationChanged(int orientation) {
		if (s_instance == null || s_instance._mapView == null || s_instance._cameraView == null) return;
		s_instance._cameraView.onOrientationChanged(orientation);
	}
	
	// Takes "lat,lng" and returns "x,y" in screen pixels from the map's current projection. Needs
	// a live map view, and fewer than two parts throws.
	public static String getScreenLocation(String locStr) {
		String[] loc = locStr.split(",");				
		double latitude = Double.valueOf(loc[0]);
		double longitude = Double.valueOf(loc[1]);
		Point screenPos = s_instance.toScreenLocation(new LatLng(latitude, longitude));
		return String.format("%d,%d", screenPos.x, screenPos.y);
	}
	
	// Implemented in native code; getBitmap depends on it returning an empty array when the path
	// has no data.
	public static native byte[] nativeGetImageByteArray(String pathName);
	
	// ===========================================================
	// Quick Method.
	// ===========================================================
	public static void goTo(String locStr) {
		// Builds a walking route URL from _curPos to the given "lat,lng" and posts it as OPEN_URL,
		// so SystemAPI.openUrl runs on the handler's thread.
		String[] loc = locStr.split(",");				
		double latitude = Double.valueOf(loc[0]);
		double longitude = Double.valueOf(loc[1]);
		String url = String.format("http://apis.map.qq.com/uri/v1/routeplan?type=walk&from=我的位置&fromcoord=%f,%f&to=目标点&tocoord=%f,%f&policy=2&referer=myapp",
				s_instance._curPos.getLatitude(), s_instance._curPos.getLongitude(),
				latitude, longitude);
		Message msg  = new Message();  
		msg.what = OPEN_URL;  
		msg.obj = url;
		s_handler.sendMessage(msg);
	}
	
	public static void callBrowserOpenUrl(String url) {
    	Message msg = new Message();
    	msg.what = MapManager.OPEN_URL;
    	msg.obj = url;
    	s_handler.sendMessage(msg);
	}

	// eventStr holds "key,value" pairs joined by ';', which addMarkerOnMainThread parses.
	public static void addMarker(String eventStr) {
    	Message msg = new Message();
    	msg.what = ADD_MARKER;
    	msg.obj = eventStr;
    	s_handler.sendMessage(msg);
	}
	
	// Posts OPEN_CAMERA, then computes screen points at once, before the handler has run. extraStr
	// is "id,lat,lng", and Lua receives "id,ax,ay,cx,cy". This Lua call is made on the caller's
	// thread, not queued.
	public static void openCameraView(String extraStr) {
    	Message msg = new Message();
    	msg.what = OPEN_CAMERA;
    	s_handler.sendMessage(msg);
    	
		String[] data = extraStr.split(",");
		
		double latitude = Double.valueOf(data[1]);
		double longitude = Double.valueOf(data[2]);
    	
		Point avatar = s_instance.toScreenLocation(s_instance._curPos);
		Point centerAvatar = s_instance.toScreenLocation(new LatLng(latitude, longitude));
		
		String str = String.format("%s,%d,%d,%d,%d",
				data[0], avatar.x, avatar.y,
				centerAvatar.x, centerAvatar.y);
		
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gShowCollectCameraAndroid", str);
	}
	
	public static void closeCameraView() {
    	Message msg = new Message();
    	msg.what = CLOSE_CAMERA;
    	s_handler.sendMessage(msg);
	}
	
	public static void focusToCenter() {
    	Message msg = new Message();
    	msg.what = FOCUS_TO_CENTER;
    	s_handler.sendMessage(msg);
	}
	
	public static void setIsShowLeft(String bShow) {
    	Message msg = new Message();
    	msg.what = LEFT_PANEL;
    	msg.obj = bShow;
    	s_handler.sendMessage(msg);
	}
	
	public static void setIsShowMiddle(String isShow) {
    	Message msg = new Message();
    	msg.what = MIDDLE_PANEL;
    	msg.obj = isShow;
    	s_handler.sendMessage(msg);
	}
	
	public static void mergeMarker(String markers){
		Message msg = new Message();
    	msg.what = MERGE_MARKER;
    	msg.obj = markers;
    	s_handler.sendMessage(msg);
	}
	
	public static void spinMarker(String eventStr) {
    	Message msg = new Message();
    	msg.what = SPIN_MARKER;
    	msg.obj = eventStr;
    	s_handler.sendMessage(msg);
	}
	
	public static void updateNearbyCount(String updateStr) {
    	Message msg = new Message();
    	msg.what = UPDATE_COUNT;
    	msg.obj = updateStr;
    	s_handler.sendMessage(msg);
	}
	
	@SuppressLint("DefaultLocale")
	public static void search(String isAround) {
		Message msg = new Message();
    	msg.what = CLEAR_MARKER;
    	s_handler.sendMessage(msg);
    	if (s_instance._curPos != null) {
    		String str = String.format("%f,%f", s_instance._curPos.getLatitude(), s_instance._curPos.getLongitude());
    		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gCollectUpdateLocationAndroid", str);
    		if (!Boolean.parseBoolean(isAround))
    			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gCollectSearch", "");
    		else
    			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gCollectAround", "");
    	}
	}
	
	// ===========================================================
	// Quick Method.
	// ===========================================================
	public Marker addMaker(EventInfo eventInfo) {
		// 获取坐标信息
		double fPosX = Double.valueOf(eventInfo.getValue("fPosX"));
		// fPosX is used as latitude and fPosY as longitude. A missing eventName leaves the title
		// empty.
		double fPosY = Double.valueOf(eventInfo.getValue("fPosY"));
		String title = "";
		if (eventInfo.isContainsKey("eventName")) {
			title = eventInfo.getValue("eventName");
		}	
		String imgPath = eventInfo.getValue("res");	
		LatLng latLng = new LatLng(fPosX, fPosY);
		
	    //获取腾讯地图		
	    TencentMap map = _mapView.getMap();
	    RelativeLayout imgView = null;
	    // If building the custom view fails, the marker is still added with the map's default
	    // look.
	    try {
		    imgView = getMarkerView(eventInfo);
	    	Log.i("----------------- ICON PATH ---------------------", imgPath);
	    }
	    catch (Exception e) {
	    	Log.e("----------------- ICON ERROR --------------------", imgPath);
	    	e.printStackTrace();
	    }
		Marker marker = map.addMarker(new MarkerOptions().position(latLng).title(title).anchor(0.5f, 1.0f).draggable(false));
		if (imgView != null) marker.setMarkerView(imgView);

        // Raises the draw view again so it stays above the map content.
        s_mapLayout.bringChildToFront(_drView);
		
		// Registers the marker so getMarker and removeAllMaker can reach it; the caller sets its
		// tag.
		_markerList.add(marker);
		return marker;
	}
	
	// Splits on ';' and then on ','. Pieces with fewer than two parts are skipped, and only the
	// first two parts are used, so a value cannot contain a comma. Example:
	// "iEventId,7;fPosX,31.2;fPosY,121.5" gives three entries. A repeated iEventId replaces the
	// EventInfo in _eventMap, while the older marker stays in the list.
	public Marker addMarkerOnMainThread(String eventStr) {      
		String[] markers = eventStr.split(";");
		EventInfo eventInfo = new EventInfo();
		for (int j = 0; j < markers.length; j++) {
			String[] markerDetail = markers[j].split(",");				
			if (markerDetail.length < 2) continue;
			eventInfo.putInfo(markerDetail[0], markerDetail[1]);
		}
		_eventMap.put(eventInfo.getValue("iEventId"), eventInfo);
		Marker marker = addMaker(eventInfo);
		marker.setTag(eventInfo.getValue("iEventId"));

		return marker;
	}
	
	// Removes only the first entry holding this exact reference, and does not remove the marker
	// from the map; mergeMarkerList does that itself.
	public void removeMarker(Marker marker) {
		for (int i = 0; i < _markerList.size(); ++i) {
			Marker curIconMarker = _markerList.get(i);
			if (curIconMarker == marker) {
				_markerList.remove(i);
				break;
			}
		}
	}
	
	// Removes every marker from the map and the list; _eventMap is left as is. With a fix, it
	// recentres, shakes and resets zoom to 18, setting _lastZoomLevel to 18 as well so the camera
	// listener reports no zoom change for this reset.
	public void removeAllMaker() {	
		for (int i = 0; i < _markerList.size(); ++i) {
			Marker marker = _markerList.get(i);
			marker.remove();
		}

		_markerList.clear();
		if (_curPos != null) {
			TencentMap map = _mapView.getMap();
			map.animateTo(_curPos);
			SystemAPI.shake();
			map.setZoom(18);
			_lastZoomLevel = 18;
		}
	}

	public Point toScreenLocation(LatLng latLng) {
		return _mapView.getProjection().toScreenLocation(latLng);
	}
	
    // Ignores the player's own marker. Distance is truncated to whole metres, e.g. 100.9 becomes
    // 100. Markers with a nearby count send Lua "id,dist,cx,cy,dx,dy". Otherwise a marker within
    // 100 m that is not around a player opens the camera, and any other marker shows the event
    // panel with "id,type,isAround".
    public void doOnClickMarker(Marker marker) {
    	if (marker.getTitle().equals("me")) return;
    	
    	LatLng markerPos = marker.getPosition();
        final int distance = (int)getDistance(_curPos, markerPos);

        final String eventIdStr = (String)marker.getTag();
        EventInfo eventInfo = _eventMap.get(eventIdStr);

        final String eventStr = eventInfo.getValue("eventType");
        final String isAroundPlayer = eventInfo.getValue("isAroundPlayer");   		    
    	int nearbyCount = Integer.parseInt(eventInfo.getValue("nearbyCount"));

		final Point curPoint = toScreenLocation(_curPos);
		final Point destPoint = toScreenLocation(marker.getPosition());
		// 采集点附近有多个玩家时
        if (nearbyCount > 0) {
        	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
            {
            public void run() {
    			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gOnMarkerSelected", 
    					String.format("%s,%d,%d,%d,%d,%d", 
    							eventIdStr, distance, 
    							curPoint.x, curPoint.y,
    							destPoint.x, destPoint.y));       
			}});
        }
        // 采集点附近只有当前玩家或没有玩家时
        else {
        	final String str = String.format("%s,%d,%d,%d,%d",
					eventIdStr, 
					curPoint.x, curPoint.y,
					destPoint.x, destPoint.y);
    	    if (distance <= 100 && !Boolean.parseBoolean(isAroundPlayer)) {
    	    	openCameraViewOnMainThread();
    	    	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
    	    	{
    	    	public void run() {
    	    		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gShowCollectCameraAndroid", str);
    	    	}});
    	    }
    	    else {
    	    	final String eventMidStr = String.format("%s,%s,%s",
        				eventIdStr, 
        				eventStr, 
        				isAroundPlayer);
    	    	Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable()
        	    {                
        			public void run() {
        				// setIsShowMiddle only posts a message, so calling it from the GL thread
        				// still applies the panel change on the handler's thread.
        				setIsShowMiddle("true");
        				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gShowCollectEventAndroid", eventMidStr);
        		}});
    	    }
        }
    }
    
    public void focusToCenterOnMainThread() {
    	if (_curPos != null) {
	    	TencentMap map = _mapView.getMap();
        	map.animateTo(_curPos);
    	}    	
    }
    
    // Replaced with 18 by initTencentMap before any camera callback can compare against it.
    public int _lastZoomLevel = 1;
    
    // Hides both panels at once, then posts the view swap with zero delay so it runs after the
    // current message. Any open camera view is replaced, and the map is set GONE while the camera
    // shows.
    public void openCameraViewOnMainThread() {
    	setIsShowLeftOnMainThread("false");
    	setIsShowMiddleOnMainThread("false");
    	    	
    	Handler handle = new Handler(); 
    	handle.postDelayed(new Runnable() { 
    	    public void run() { 
    	    	if (MapManager.this._cameraView != null) {
        			AppActivity.s_instance.mFrameLayout.removeView(MapManager.this._cameraView);
        			MapManager.this._cameraView = null;
        		}
    	    	MapManager.this._cameraView = new CameraSurfaceView(AppActivity.s_instance);
    	    	AppActivity.s_instance.mFrameLayout.addView(MapManager.this._cameraView);	
    	    	MapManager.this._mapView.setVisibility(View.GONE);
    	    } 
    	}, 0); 
    }
    
    // No-op when the camera is already closed; otherwise it restores map visibility.
    public void closeCameraViewOnMainThread() {
		if (_cameraView != null) {
			AppActivity.s_instance.mFrameLayout.removeView(_cameraView);
			_cameraView = null;
			_mapView.setVisibility(View.VISIBLE);
		}
    }
    
    // Shows the panel only when the string parses as true, case-insensitively.
    private void setIsShowLeftOnMainThread(String bShow) {
		_drView.setIsShowLeft(Boolean.parseBoolean(bShow));
    }

    private void setIsShowMiddleOnMainThread(String isShow) {
    	_drView.setIsShowMiddle(Boolean.parseBoolean(isShow));
	}
    
    // Linear search by tag; returns null when no marker matches. markerIdStr must not be null.
    public Marker getMarker(String markerIdStr) {
    	for (int i = 0; i < _markerList.size(); i++) {
    		Marker marker = _markerList.get(i);
    		String markerId = (String)marker.getTag();
    		if (markerIdStr.equals(markerId)) return marker;
    	}
    	
    	return null;
    }
    
    // Takes "id,count". It updates the stored count and rebuilds the whole marker view so the
    // badge matches. If the rebuild throws, the old view stays; an id with no marker is ignored.
    public void updateNearbyCountOnMainThread(String updateStr) {
    	String[] strs = updateStr.split(",");
    	Marker marker = getMarker(strs[0]);
    	if (marker == null) return;
    	String eventIdStr = (String)marker.getTag();
    	EventInfo eventInfo = _eventMap.get(eventIdStr);
    	eventInfo.putInfo("nearbyCount", strs[1]);
		RelativeLayout view = null;
		try {
			view = getMarkerView(eventInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (view != null) marker.setMarkerView(view);
    }
    
    // Takes "anchorId,id1,id2,..". Each listed marker slides to the anchor while fading out, and
    // only when its animation ends is it dropped from the list, the map and _eventMap. The anchor
    // itself is untouched.
    public void mergeMarkerList(String markerStr){
		String[] markers = markerStr.split(",");				
		final Marker anchorMarker = getMarker(markers[0]);		
        for (int i = 1; i < markers.length; i++) {
        	final Marker srcMarker = getMarker(markers[i]);
        	LatLng startLatlng = srcMarker.getPosition();
        	LatLng endLatlng = anchorMarker.getPosition();
        	MarkerTranslateAnimator translateAnimator =
        			new MarkerTranslateAnimator(srcMarker, _mapView, _animateTime, new LatLng[] { startLatlng, endLatlng });
        	translateAnimator.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                	// 合并完后删除
                    removeMarker(srcMarker);
                    _eventMap.remove(srcMarker.getTag());
                    srcMarker.remove();                
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                      
                }
            });            
            translateAnimator.startAnimation();

            // 布局渐变动画
            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f); 
            animation.setDuration(_animateTime);
            // Keeps the faded view at zero alpha until the end callback removes the marker.
            animation.setFillAfter(true);
            srcMarker.getMarkerView().startAnimation(animation);   
        }
	}
    
    public void spinMarkerList(String markerStr) {
		// Uses '&' as the separator because each event string after the anchor id already contains
		// ',' and ';'.
		String[] markers = markerStr.split("&");				
		final Marker anchorMarker = getMarker(markers[0]);		
        for (int i = 1; i < markers.length; i++) {
        	// Each new marker is created at its own position and animated along a path from the
        	// anchor to that position.
        	final Marker newMarker = addMarkerOnMainThread(markers[i]);
        	LatLng startLatlng = anchorMarker.getPosition();
        	LatLng endLatlng = newMarker.getPosition();
        	MarkerTranslateAnimator translateAnimator =
        			new MarkerTranslateAnimator(newMarker, _mapView, _animateTime, new LatLng[] { startLatlng, endLatlng });
        	translateAnimator.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                      
                }
            });
            
            translateAnimator.startAnimation();

            // Moves the marker onto the anchor straight after starting the animator, so it appears
            // to spread out from the anchor.
            newMarker.setPosition(anchorMarker.getPosition());
            
            // 布局渐变动画
            AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f); 
            animation.setDuration(_animateTime);
            newMarker.getMarkerView().startAnimation(animation);   
        }
	}
}
