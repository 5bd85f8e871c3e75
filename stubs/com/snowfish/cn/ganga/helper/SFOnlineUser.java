/*
 * Stand-in for the channel SDK's signed-in user (a sign-in service that can't be had here).
 */
package com.snowfish.cn.ganga.helper;

public class SFOnlineUser {

	private final String mChannelUserId;
	private final String mToken;
	private final String mProductCode;
	private final String mChannelId;

	public SFOnlineUser(String channelUserId, String token, String productCode, String channelId) {
		mChannelUserId = channelUserId;
		mToken = token;
		mProductCode = productCode;
		mChannelId = channelId;
	}

	public String getChannelUserId() {
		return mChannelUserId;
	}

	public String getToken() {
		return mToken;
	}

	public String getProductCode() {
		return mProductCode;
	}

	public String getChannelId() {
		return mChannelId;
	}

	@Override
	public String toString() {
		return "SFOnlineUser{channelUserId=" + mChannelUserId + ", token=" + mToken
				+ ", productCode=" + mProductCode + ", channelId=" + mChannelId + "}";
	}
}
