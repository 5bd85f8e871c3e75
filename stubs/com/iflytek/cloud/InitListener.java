/*
 * Stand-in for the cloud speech recognizer's init callback (a cloud service that can't be had here).
 */
package com.iflytek.cloud;

public interface InitListener {
	void onInit(int code);
}
