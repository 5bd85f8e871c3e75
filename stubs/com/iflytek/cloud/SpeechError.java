/*
 * Stand-in for the cloud speech recognizer's error (a cloud service that can't be had here).
 */
package com.iflytek.cloud;

public class SpeechError {

	private final int mErrorCode;

	public SpeechError(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
