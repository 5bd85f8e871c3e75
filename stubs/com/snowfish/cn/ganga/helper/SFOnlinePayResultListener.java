/*
 * Stand-in for the channel SDK's payment callback type (a billing service that can't be had here).
 */
package com.snowfish.cn.ganga.helper;

public interface SFOnlinePayResultListener {
	void onSuccess(String result);

	void onOderNo(String orderNo);

	void onFailed(String reason);
}
