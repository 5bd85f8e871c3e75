/*
 * Connects the channel SDK's login, payment, exit and role reporting to the Lua layer. onCreate
 * stores the Activity and registers a login listener, and the lifecycle methods forward to
 * SFOnlineHelper. Lua calls the static methods to start login, logout, pay and exit, while results
 * come back through listeners that queue Lua global calls on the GL thread. Login state and the
 * last user live in static fields, so onCreate must run before any call that uses s_actInstance.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.jiayou.ssmxl.R;
import com.snowfish.cn.ganga.helper.SFOnlineExitListener;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.snowfish.cn.ganga.helper.SFOnlineLoginListener;
import com.snowfish.cn.ganga.helper.SFOnlinePayResultListener;
import com.snowfish.cn.ganga.helper.SFOnlineUser;

import java.util.Date;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class SdkManager {
    /**
     * Set by onCreate; every SDK call passes it.
     */
    public static Activity s_actInstance = null;

    public static SdkManager s_instance = null;
    /**
     * Set true on login success and false on logout or when a new login starts.
     */
    static private boolean _isLogined = false;

    /**
     * Channel number included in login info; stays 2001 until setChannal reads the channel string
     * resource.
     */
    static public int _sdkChannal = 2001;
    /**
     * Last logged-in user, compared on later successes to detect an account switch.
     */
    static SFOnlineUser _user = null;
    
    static public void onCreate(Activity activity) {
    	s_instance = new SdkManager();
    	s_actInstance = activity;
    	
    	s_instance.initSDK();
    	
    	
    }

    /**
     * Empty hook, like the other handlers here with no body; it forwards nothing to the SDK.
     */
    static public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    static public void onNewIntent(Activity activity, Intent intent) {
    }

    static public void onStart(Activity activity) {
    }

    static public void onResume(Activity activity) {
        SFOnlineHelper.onResume(activity);
    }

    static public void onPause(Activity activity) {
        SFOnlineHelper.onPause(activity);
    }

    protected static void onDestroy(Activity activity) {
        SFOnlineHelper.onDestroy(activity);
    }

    static public void onRestart(Activity activity) {
        SFOnlineHelper.onRestart(activity);
    }

    static public void onStop(Activity activity) {
        SFOnlineHelper.onStop(activity);
    }

    static public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent data) {
    }
    
    
    /**
     * Registers the SDK lifecycle and the login listener; onCreate calls it after s_actInstance is
     * set.
     */
    public void initSDK(){
    	// 设置sdk活动周期
    	SFOnlineHelper.onCreate(s_actInstance);
    	SFOnlineHelper.setLoginListener(s_actInstance, new SFOnlineLoginListener() {
			
			@Override
			public void onLoginSuccess(final SFOnlineUser user, Object customParams) {
				
				_isLogined = true;
				Log.d("SdkManager", "onLoginSuccess");
				
				// A matching channel user id means a repeated success, so it returns early without
				// resending info. A different id first sends Lua back to the login panel, then
				// falls through to store and push the new user.
				if(_user != null){
					if(_user.getChannelUserId().equals(user.getChannelUserId())){
						Log.d("SdkManager", "onLoginSuccess user did not change");
						return ;
					}else{

						Log.d("SdkManager", "onLoginSuccess change user, back to login panel");
						final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
						instance.queueEvent(new Runnable() {
							@SuppressLint("DefaultLocale")
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gBackToLoginPanel", "");
							}
						});
					}
				}
				
				_user = user;
				
				Log.d("SdkManager", "onLoginSuccess user info " + user.toString());
				// Produces "userId,token^&^productCode^&^channelId,channel", e.g.
				// "u1,t^&^p^&^c,2001".
				String info = String.format("%s,%s^&^%s^&^%s,%s", user.getChannelUserId(), user.getToken(), user.getProductCode(), user.getChannelId(), _sdkChannal);
				pushAccountInfoToLua(info);
     
			}
			
			@Override
			public void onLoginFailed(String reason, Object customParams) {
                //登陆失败
				Toast.makeText(s_actInstance, "账户登陆失败", Toast.LENGTH_SHORT).show();
                final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
				instance.queueEvent(new Runnable() {
					@SuppressLint("DefaultLocale")
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gNoSdkExitGame", "");	
					}
				});
			}

			@Override
			public void onLogout(Object customParams) {
				// Clears the flag and forgets the user, so the next login pushes its info again,
				// then on the GL thread tells Lua state 8 and returns it to the login panel.
				_isLogined = false;
				_user = null;
				//登出成功
				Log.d("SdkManager", "onLogout*****************");
				final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
				instance.queueEvent(new Runnable() {
					@SuppressLint("DefaultLocale")
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gSetSdkLoginState", "8");
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gBackToLoginPanel", "");
					}
				});
			}
		});
    }
    
    static public boolean isLogined(){
    	return _isLogined;
    }
    
    
    static public int getChannel(){
		return _sdkChannal;
	}
    
    static public void setChannal(){
    	// The resource must hold an integer string, or parseInt throws before Lua is told. The raw
    	// string, not the parsed int, is what Lua receives.
    	String sdkChannal = (String)(s_actInstance.getResources().getText(R.string.channel));
    	_sdkChannal = Integer.parseInt(sdkChannal);
    	
    	
		final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
		instance.queueEvent(new Runnable() {
			@SuppressLint("DefaultLocale")
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gSetSdkChannal", sdkChannal);
			}
		});
		
    }
    
    /**
     * Passes role data to the SDK, then builds a JSON record for the event chosen by type: 1
     * enterServer, 2 levelup, 3 createrole. Any other type sends only setRoleData. The levelTime
     * argument is used as the role level, and any exception is printed and swallowed.
     */
    static public void setGameRoleInfo(String serverId, String serverName, String roleName, String roleId, String balance, 
    		String vip, String levelTime, String gender, String professionId, String professionName, 
    		String rolePower, String rank, String roleLevel, 
    		String roleLevelMTime, String guildName, String roleCTime, boolean isCreateNewRole, int type){
    	
    	try{
    		SFOnlineHelper.setRoleData(s_actInstance, roleId, roleName, levelTime, serverId, serverName);
    	
    		JSONObject jsonObject = new JSONObject();
    		jsonObject.put("roleId", roleId);
    		jsonObject.put("roleName", roleName);
    		jsonObject.put("roleLevel", levelTime);
    		jsonObject.put("zoneId", serverId);
    		jsonObject.put("zoneName", serverName);
    		jsonObject.put("balance", balance);
    		jsonObject.put("vip", vip);
    		jsonObject.put("partyName", professionName);
    		jsonObject.put("roleCTime", roleCTime);

    		switch (type) {
			case 1:
	    		SFOnlineHelper.setData(s_actInstance, "enterServer", jsonObject.toString());
				break;
			case 2:
				// Milliseconds divided by 1000 give whole seconds, e.g. 12345 becomes 12.
				jsonObject.put("roleLevelMTime", String.valueOf(new Date().getTime()/1000));
				SFOnlineHelper.setData(s_actInstance, "levelup", jsonObject.toString());
				break;
			case 3:
	    		SFOnlineHelper.setData(s_actInstance, "createrole", jsonObject.toString());
				break;
			default:
				break;
			}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * Lua receives isReady as a decimal string, e.g. "1".
	 */
	static public void setSDKReady(final int isReady) {
		final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
		instance.queueEvent(new Runnable() {
			@SuppressLint("DefaultLocale")
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gSetSdkStatus", String.format("%d", isReady));
			}
		});
	}
    /**
     * orderId must be numeric, because parseInt throws otherwise. The SDK receives it with
     * productName, productDesc, extraInfo and a 1 as the fourth argument. Results are only logged
     * and nothing is reported to Lua.
     */
    public static void pay(String serverId, String orderId, String totalFee, String productId, 
    		String productName, String productDesc, String extraInfo) {
    	SFOnlineHelper.pay(s_actInstance, Integer.parseInt(orderId), productName, 1, productDesc, extraInfo, new SFOnlinePayResultListener() {
			@Override
			public void onSuccess(String obj) {
				Log.d("SdkManager", "Pay success!");
			}
			
			@Override
			public void onOderNo(String orderNo) {
				Log.d("SdkManager", "订单号:" + orderNo);
			}
			
			@Override
			public void onFailed(String reason) {
				Log.d("SdkManager", "Pay fail!");
			}
		});
    }

	/**
	 * Clears the flag before asking the SDK; the listener sets it again on success.
	 */
	static public void login(){

		_isLogined = false;
		SFOnlineHelper.login(s_actInstance, "Login");
    }
   
	/**
	 * With no SDK exit dialog, Lua runs its own exit. A confirmed SDK dialog finishes the
	 * Activity, and a declined one does nothing.
	 */
	static public void exit() {
		
		SFOnlineHelper.exit(s_actInstance, new SFOnlineExitListener() {

			@Override
			public void onNoExiterProvide() {
				Log.d("SdkManager", "sdk 没有退出界面，使用游戏自己的退出界面退出");
				final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
				instance.queueEvent(new Runnable() {
					@SuppressLint("DefaultLocale")
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gNoSdkExitGame", "");	
					}
				});
			}

			@Override
			public void onSDKExit(boolean isExit) {
				if(isExit){
					Log.d("SdkManager", "Sdk 有退出界面，玩家确认退出游戏");
					s_actInstance.finish();
					
				}
			}
		});

    }
    
	/**
	 * The outcome arrives through onLogout in the login listener.
	 */
	static public void logout(){
		
		SFOnlineHelper.logout(s_actInstance, "LoginOut");
		
		
    }

    
    /**
     * Logs the info and hands it to gSetLoginInfo on the GL thread.
     */
    public static void pushAccountInfoToLua(final String info){
    	
    	Log.d("SdkManager", "pushAccountInfoToLua " + info);
    	
		final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
		instance.queueEvent(new Runnable() {
			@SuppressLint("DefaultLocale")
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gSetLoginInfo", info);
			}
		});
    } 
}
