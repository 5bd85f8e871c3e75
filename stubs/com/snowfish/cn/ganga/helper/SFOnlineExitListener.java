/*
 * Stand-in for the channel SDK's exit callback type (a sign-in service that can't be had here).
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlineExitListener {
	void onNoExiterProvide();

	void onSDKExit(boolean isExit);
}
