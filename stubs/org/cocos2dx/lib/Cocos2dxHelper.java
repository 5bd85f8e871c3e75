/*
 * Stand-in for the cocos2d-x engine's helper (the host engine). There is no expansion (OBB) file
 * here, so getObbFile returns null.
 */
package org.cocos2dx.lib;

import android.content.res.AssetFileDescriptor;

public class Cocos2dxHelper {

	public interface ObbFile {
		AssetFileDescriptor getAssetFileDescriptor(String path);
	}

	public static ObbFile getObbFile() {
		return null;
	}
}
