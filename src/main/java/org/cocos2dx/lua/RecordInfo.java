/*
 * One stopped recording waiting for its result: the serial number Lua gave it and its PCM file.
 */
package org.cocos2dx.lua;

public class RecordInfo {

	public int _serialNo;
	public String _pcmName;

	public RecordInfo(int serialNo, String pcmName) {
		_serialNo = serialNo;
		_pcmName = pcmName;
	}
}
