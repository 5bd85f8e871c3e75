/*
 * The attributes of one map event, parsed from the "key,value;..." string that Lua sends.
 */
package org.cocos2dx.lua;

import java.util.HashMap;

public class EventInfo {

	private HashMap<String, String> _info = new HashMap<String, String>();

	public void putInfo(String key, String value) {
		_info.put(key, value);
	}

	/**
	 * Null when the key is absent.
	 */
	public String getValue(String key) {
		return _info.get(key);
	}

	public boolean isContainsKey(String key) {
		return _info.containsKey(key);
	}
}
