/*
 * Stand-in for the cloud speech recognizer's result (a cloud service that can't be had here).
 */
package com.iflytek.cloud;

public class RecognizerResult {

	private final String mResult;

	public RecognizerResult(String result) {
		mResult = result;
	}

	public String getResultString() {
		return mResult;
	}
}
