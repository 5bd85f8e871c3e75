/*
 * Drives push-to-talk speech recognition for the Lua game layer. Static entry points post messages
 * to a Handler, which checks the microphone, lazily creates the cloud SpeechRecognizer, and
 * starts, stops or cancels listening. The recognizer saves raw PCM to the path in s_pcmName. When
 * the last result arrives, the listener encodes that PCM to MP3 through native code, measures the
 * clip, and reports text, serial number and duration to Lua on the GL thread. init must run first,
 * because it creates s_instance, starts the encoder and picks the first PCM path.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordManager {

	private static final String TAG = "iFlyVoice";
	private static final String PREFER_NAME = "com.iflytek.setting";
	private static final int READY_FOR_SPEECH = 1;

	private static final int BEGIN_SPEECH = 2;

	private static final int END_SPEECH = 3;

	private static final int EVENT_ERROR = 11;

	/**
	 * Message codes for s_handler; cancelRecord, startRecord and stopRecord each post one of
	 * these.
	 */
	private static final int START_RECORD = 0;
	private static final int STOP_RECORD = 1;
	private static final int CANCEL_RECORD = 2;
	
	/**
	 * Capture settings used only by the trial recording in isHasPermission; the recognizer's own
	 * capture does not read them.
	 */
	public static int audioSource = MediaRecorder.AudioSource.MIC;
	// 录音的采样频率
	public static int sampleRateInHz = 44100;
	// 录音的声道
	public static int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
	// 量化的精度
	public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	
	/**
	 * Passed in this order to initEncoder, once, from init.
	 */
	public static final int MODE = 1;
	public static final int SAMPLE_RATE = 8000;
	public static final int BITRATE = 128;
	public static final int NUM_CHANNELS = 1;
	public static final int QUALITY = 8;
	
	
	/**
	 * PCM path that the next recording is written to. init sets the first one, and stopRecord
	 * replaces it after queuing the finished path, so the next start gets a fresh file while the
	 * previous one waits to be encoded.
	 */
	private static String s_pcmName = "";
	
	/**
	 * Implemented natively. onResult treats an encodeFile return of 0 as success before it reads
	 * the output file.
	 */
	native private void initEncoder(int atype, int sampleRate, int bitrate, int channels, int quality);
	native private void destroyEncoder();
	native private int encodeFile(String fromPath, String toPath);

	/**
	 * Created on the first START_RECORD and reused afterwards; STOP, CANCEL and destory all guard
	 * against it still being null.
	 */
	private static SpeechRecognizer s_speechRecognizer = null;

	/**
	 * FIFO of RecordInfo entries queued by stopRecord. onResult and failed read the head for the
	 * serial number and PCM path, and fall back to serial 1 and the current s_pcmName when it is
	 * empty.
	 */
	private static ArrayList<RecordInfo> s_recordInfoList = new ArrayList<RecordInfo>();

	/**
	 * Set by init; getResult, encodeFile and destroyEncoder are instance methods reached through
	 * this field.
	 */
	public static RecordManager s_instance = null;

	/**
	 * Partial texts keyed by sn. Insertion order is kept, so joining follows arrival order;
	 * START_RECORD clears it for each session.
	 */
	private HashMap<String, String> _results = new LinkedHashMap<String, String>();

	/**
	 * Recognizer callbacks. Everything meant for Lua goes through queueEvent, so the Lua calls run
	 * on the GL thread rather than the callback thread.
	 */
	private static RecognizerListener s_recognizerListener = new RecognizerListener() {

		// Absolute paths open as plain files. Anything else is read from the OBB expansion file
		// when one exists, otherwise from the APK assets. Any failure is logged and null is
		// returned.
		private MediaPlayer createMediaPlayer(String url) {
			MediaPlayer mp = new MediaPlayer();
			try {
				if (url.startsWith("/")) {
					try (FileInputStream is = new FileInputStream(url)) {
						mp.setDataSource(is.getFD());
					}
				} else {
					if(Cocos2dxHelper.getObbFile() != null) {
						AssetFileDescriptor afd = Cocos2dxHelper.getObbFile().getAssetFileDescriptor(url);
						mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} else {
						AssetFileDescriptor afd = AppActivity.s_instance.getAssets().openFd(url);
						mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					}
				}
				mp.prepare();
			} catch (Exception e) {
				mp.release();
				mp = null;
				Log.e(TAG, "error: " + e.getMessage(), e);
			}
			return mp;
		}

		@Override
		public void onBeginOfSpeech() {
			Log.e(TAG, "SpeechRecognizer onBeginOfSpeech");
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onEndOfSpeech() {
			Log.e(TAG, "SpeechRecognizer onEndOfSpeech");
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onError(SpeechError error) {
			// Listed codes map to a user-facing tip. Any other code leaves errorTip empty, so Lua
			// still receives the error, but with a blank message.
			int iErrCode = error.getErrorCode();
			String errorTip = "";
			Log.e(TAG, "SpeechRecognizer onError code = " + error.getErrorCode());
			switch (iErrCode) {
			case 10118:
			case 20004:
				errorTip = "您没有说话!";
				break;
			case 20006:
			case 20009:
				errorTip = "录音失败！麦克风不能使用，请检查是否开启了录音权限！";
				break;
			case 16006:
			case 20002:
				errorTip = "请求超时!";
				break;
			case 20005:
				errorTip = "识别失败!";
				break;
			}

			failed(errorTip);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			Log.e(TAG, "eventType =" + eventType);
			// 获取与云端的会话id
			if (20001 == eventType) {
				String sid = obj.getString("session_id");
				Log.d(TAG, "session id =" + sid);
			}
		}

		@SuppressLint("DefaultLocale")
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			Log.e(TAG, "--onResult-" + "------" + results.getResultString());

			// Runs for every partial result so that _results accumulates; resultStr is the whole
			// text received so far.
			final String resultStr = s_instance.getResult(results);

			// Only the final callback reports to Lua; earlier callbacks just add text.
			if (isLast) {

				final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
				instance.queueEvent(new Runnable() {
					@Override
					public void run() {
						// Sends the same state value, 3, that failed sends.
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gNotifyRecognizerState", String.valueOf(3));
					}
				});

				final int no;
				int serialNo = 1;
				String pcmName = s_pcmName;
				
				// The head of the queue identifies the recording that just stopped. Without a
				// queued entry, serial 1 and the current s_pcmName are used instead.
				if(!s_recordInfoList.isEmpty()){
					RecordInfo recordInfo = s_recordInfoList.get(0);
					serialNo = recordInfo._serialNo;
					pcmName = recordInfo._pcmName;
				} 
				
				no = serialNo;
				File pcmFile = new File(pcmName);
				// The MP3 name is the current time to the millisecond, in the app's files directory.
				final File mp3File = getFile("mp3");
				final String outputPath = mp3File.getAbsolutePath();
				int ret = s_instance.encodeFile(pcmFile.getAbsolutePath(), outputPath);
				final int duration;
				// The conversion callback fires only when encoding succeeds; the finish callback
				// below fires either way.
				if(ret == 0){
					// 获取录音时长
					MediaPlayer mp = createMediaPlayer(outputPath);
					// getDuration is in milliseconds, so a 3.5 s clip reports 3500; a clip that
					// can't be opened reports 0.
					duration = mp == null ? 0 : mp.getDuration();
					if (mp != null)
						mp.release();
					
					instance.queueEvent(new Runnable() {
						@Override
						public void run() {
							// Lua receives "path,serial,duration", e.g. "…/x.mp3,7,3500".
							Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gNotifyAudioConvertedAndroid", String.format("%s,%d,%d", outputPath, no, duration));
						}
					});
				}
				
				instance.queueEvent(new Runnable() {
					@Override
					public void run() {
						// Lua receives "text,serial", e.g. "hello,7".
						Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gOnRecognizerFinishAndroid", String.format("%s,%d", resultStr, no));
						// Removes only the head, as failed does, so later recordings keep their entries.
						if(!s_recordInfoList.isEmpty()){
							s_recordInfoList.remove(0);
						} 
						
					}
				});
			}
		}

		@Override
		public void onVolumeChanged(final int volume, byte[] data) {
			Log.d(TAG, "返回音频数据：" + data.length);
			// The volume is forwarded to Lua as a decimal string on every callback.
			final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
			instance.queueEvent(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gOnRecordVolChange", String.valueOf(volume));
				}
			});
		}
	};

	/**
	 * Parameters are applied only when initialization reports code 0.
	 */
	private static InitListener s_initListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.e(TAG, "SpeechRecognizer init() code = " + code);
			if (code == 0)
				initParams();

		}
	};


	/**
	 * Start, stop and cancel are funnelled through this handler, so they run in posting order on
	 * its thread.
	 */
	private static Handler s_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {

			case START_RECORD:

				// Checks run in order: emulator first, then a trial recording. Either failure
				// reports through failed without touching the recognizer.
				if (AppActivity.isEmulator()) {
					Log.e(TAG, "emulator");
					failed("模拟器暂不支持录音功能！");
				} else if (!isHasPermission(AppActivity.s_instance)) {
					Log.e(TAG, "has no permission");
					failed("录音失败！麦克风不能使用，请检查是否开启了录音权限！");
				} else {
					initSpeechRecognizer();
					// Drops text from the earlier session before listening starts.
					s_instance._results.clear();
					// Set again on every start because stopRecord changes s_pcmName after
					// initParams has run.
					s_speechRecognizer.setParameter("asr_audio_path", s_pcmName);
					// A nonzero return is only logged; Lua is told state 1 only when listening
					// actually started.
					int ret = s_speechRecognizer.startListening(s_recognizerListener);
					if (ret != 0) {
						Log.e(TAG, "SpeechRecognizer START_RECORD code = " + ret);
					} else {
						Log.e(TAG, "SpeechRecognizer START_RECORD code = " + ret);
						final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
						instance.queueEvent(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gNotifyRecognizerState", String.valueOf(1));
							}
						});
					}
				}
				break;

			case STOP_RECORD:

				if (null != s_speechRecognizer)
					s_speechRecognizer.stopListening();
				break;

			case CANCEL_RECORD:

				if (null != s_speechRecognizer)
					s_speechRecognizer.cancel();
				break;

			default:
				break;
			}

		}
	};

	public static void cancelRecord() {
		s_handler.sendEmptyMessage(CANCEL_RECORD);
	}

	/**
	 * The encoder is destroyed only inside this branch, so it runs only if a recognizer was ever
	 * created.
	 */
	public static void destory() {

		if (s_speechRecognizer != null) {
			s_speechRecognizer.destroy();
			s_instance.destroyEncoder();	
		}
      
	}

	@SuppressLint("DefaultLocale")
	public static void failed(final String str) {
		final Cocos2dxGLSurfaceView instance = Cocos2dxGLSurfaceView.getInstance();
		instance.queueEvent(new Runnable() {
			@Override
			public void run() {
				int serialNo = 1;
				if(!s_recordInfoList.isEmpty()){
					RecordInfo recordInfo = s_recordInfoList.get(0);
					serialNo = recordInfo._serialNo;
				} 
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gOnRecognizerErrorAndroid", String.format("%s,%d", str, serialNo));
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("gNotifyRecognizerState", String.valueOf(3));
				if(!s_recordInfoList.isEmpty()){
					s_recordInfoList.remove(0);
				} 
			}
		});
	}

	/**
	 * The name has one-millisecond resolution, e.g. ext "mp3" gives yyyyMMddHHmmssSSS.mp3.
	 */
	private static File getFile(String ext) {
		return new File(AppActivity.s_instance.getApplicationContext().getFilesDir(), new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) +  "." + ext);
      
   }

	/**
	 * PCM files go in the msc folder of the cache directory, which init empties and recreates. The
	 * name has one-millisecond resolution, so a recording stopped within the same second as the
	 * last one still gets a path of its own.
	 */
	public static String getPcmPath() {
		return AppActivity.s_instance.getApplicationContext().getCacheDir() + "/msc/record" + new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + ".pcm";
		
	}
    
	/**
	 * Takes the text from JsonParser and the sn field from org.json, and stores the text under sn.
	 * It then returns all stored texts joined in insertion order, e.g. sn 1 "hello" and then sn 2
	 * "world" give "helloworld". A repeated sn replaces its text without changing its position,
	 * and an unparsable result is stored under a null key.
	 */
	private String getResult(RecognizerResult results) {
		String text = JsonParser.parseIatResult(results.getResultString());
		String sn = null;
		try {
			JSONObject resultJson = new JSONObject(results.getResultString());

			sn = resultJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		_results.put(sn, text);

		StringBuffer tmpResult = new StringBuffer();
		for (String key : _results.keySet()) {
			tmpResult.append(_results.get(key));
		}

		return tmpResult.toString();

	}

	/**
	 * Must run before any recording. It creates s_instance, starts the native encoder, deletes old
	 * files from the msc folder and picks the first PCM path.
	 */
	public static void init() {
		
		s_instance = new RecordManager();
		s_instance.initEncoder(MODE, SAMPLE_RATE, BITRATE, NUM_CHANNELS, QUALITY);
		
		File dir = new File(AppActivity.s_instance.getApplicationContext().getCacheDir() + "/msc/");
		
		SystemAPI.deleteDirectoryFile(dir);
		
		// Recreated if missing so the recognizer has a folder for the PCM file.
		if(!dir.exists())
			dir.mkdir();
		
		s_pcmName = RecordManager.getPcmPath();
    
	}

	/**
	 * Clears earlier parameters, then applies engine, result format, language, voice-activity and
	 * punctuation settings, reading shared preferences with defaults when a key is unset.
	 */
	public static void initParams() {

		s_speechRecognizer.setParameter("params", null);
		// 设置听写引擎
		s_speechRecognizer.setParameter("engine_type", "cloud");
		// 设置返回结果格式
		s_speechRecognizer.setParameter("result_type", "json");

		SharedPreferences pref = AppActivity.s_instance.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);

		String language = pref.getString("iat_language_preference", "mandarin");
		// English takes no accent. Any other stored value is used as the Chinese accent, with
		// "mandarin" as the default.
		if (language.equals("en_us")) {
			// 设置语言
			s_speechRecognizer.setParameter("language", "en_us");
		} else {
			// 设置语言
			s_speechRecognizer.setParameter("language", "zh_cn");
			// 设置语言区域
			s_speechRecognizer.setParameter("accent", language);
		}

		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		s_speechRecognizer.setParameter("vad_bos", pref.getString("iat_vadbos_preference", "4000"));

		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
		// 自动停止录音
		s_speechRecognizer.setParameter("vad_eos", pref.getString("iat_vadeos_preference", "1000"));

		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		s_speechRecognizer.setParameter("asr_ptt", pref.getString("iat_punc_preference", "1"));

		// 设置音频保存格式与路径
		s_speechRecognizer.setParameter("audio_format", "pcm");
		s_speechRecognizer.setParameter("asr_audio_path", s_pcmName);
	}

	/**
	 * Builds the SDK utility and the recognizer only once; initParams runs later from
	 * s_initListener, and only if that initialization succeeds.
	 */
	public static void initSpeechRecognizer() {
		if (null == s_speechRecognizer) {

			SpeechUtility.createUtility(AppActivity.s_instance, "appid=YOUR_APP_ID");
			s_speechRecognizer = SpeechRecognizer.createRecognizer(AppActivity.s_instance, s_initListener);
		}
	}
	
	/**  
	 * 尝试录音以检测麦克风是否可用
	 */
	public static boolean isHasPermission(Context context) {

         boolean value = false;
         // Minimum buffer for 44.1 kHz stereo 16-bit; the trial read uses a quarter of it.
         int minBufferSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
         
         AudioRecord audioRecord = new AudioRecord(audioSource, 
        		 sampleRateInHz, channelConfig, audioFormat, minBufferSize);
        	 
         try {
	         audioRecord.startRecording();
         } catch(IllegalStateException e) {
        	 e.printStackTrace();
        	 audioRecord.release();
        	 return value;
         }

         // Returns true only if recording actually started and a read returned data; any other
         // state or an empty read gives false.
         if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        	 audioRecord.release();
        	 value = false;
         }else{
             // A minimum buffer of 14144 bytes gives a 3536-byte read.
             byte[] buffer = new byte[minBufferSize/4];
             int readSize =audioRecord.read(buffer, 0, buffer.length);
             Log.e(TAG, "audioRecord readSize " + readSize);
             if(readSize <= 0){
            	 audioRecord.release();
            	 value = false;
             } else {
                 audioRecord.stop();
                 audioRecord.release();
                 value = true;
             }
          }
        return value;
    }
	
	public static void startRecord() {

		s_handler.sendEmptyMessage(START_RECORD);
	}
	
	/**
	 * serialNo must parse as an int, or parseInt throws before anything is queued. The finished
	 * recording's serial and path are queued, s_pcmName moves to a new path for the next start,
	 * and then STOP is posted.
	 */
	public static void stopRecord(String serialNo) {
		
		RecordInfo recordInfo = new RecordInfo(Integer.parseInt(serialNo), s_pcmName);
		s_recordInfoList.add(recordInfo);
		
		s_pcmName = RecordManager.getPcmPath();
		
		s_handler.sendEmptyMessage(STOP_RECORD);
	}
}
