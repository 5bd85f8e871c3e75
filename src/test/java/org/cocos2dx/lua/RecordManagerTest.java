/*
 * Tests RecordManager's recording and speech-recognition flow against Robolectric's fake
 * microphone and media player. A synthetic source feeds PCM at about real time, and record()
 * starts a capture, waits and stops it with a serial number. Results reach Lua as bridge calls
 * read through LuaCalls. Recognizer callbacks are invoked directly by taking the private static
 * listener through reflection. Setup fixes the sample rate and the clip duration, and teardown
 * cancels any capture and clears the audio source so that tests do not leak into each other.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {

	private AppActivity _activity;

	/** The microphone, in real time: a tone of the given amplitude, or silence. */
	private static void microphone(final int amplitude) {
		// Fills each read with a 16-bit little-endian sine of the given amplitude. The sleep paces
		// the reads so a capture lasts about as long as the test waits.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				// Steps two bytes per sample and stops before a trailing odd byte, which is left
				// unwritten but still counted in the returned size.
				for (int i = 0; i + 1 < sizeInBytes; i += 2) {
					short sample = (short) (amplitude * Math.sin(i * 0.2));
					audioData[offsetInBytes + i] = (byte) sample;
					audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return sizeInBytes;
			}
		});
	}

	/**
	 * Starts the capture, drains the start-up calls into the log, lets about 150 ms of audio build
	 * up, then stops with the serial number that the later Lua calls echo.
	 */
	private static void record(String serialNo) throws InterruptedException {
		RecordManager.startRecord();
		LuaCalls.calls();
		Thread.sleep(150);
		RecordManager.stopRecord(serialNo);
	}

	/**
	 * The recognizer callbacks live in a private static field, and tests call them directly
	 * instead of waiting for a real recognizer.
	 */
	private static RecognizerListener listener() throws Exception {
		Field field = RecordManager.class.getDeclaredField("s_recognizerListener");
		field.setAccessible(true);
		return (RecognizerListener) field.get(null);
	}

	@Before
	public void start() {
		// Robolectric's minimum buffer leaves out the channel count: at 44100 Hz stereo it is not a
		// whole number of frames, which AudioRecord refuses. The trial recording runs at 48000 Hz.
		RecordManager.sampleRateInHz = 48000;
		// Every clip measures 1500 ms, which appears as the last argument of
		// gNotifyAudioConvertedAndroid.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		_activity = LuaCalls.start().get();
	}

	@After
	public void end() {
		// Stops any capture a test left running, and calls() drains what that posts before the
		// next test starts.
		RecordManager.cancelRecord();
		LuaCalls.calls();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void initEmptiesTheMscFolderAndPicksThePcmPath() throws Exception {
		File msc = new File(_activity.getCacheDir(), "msc");
		// Files.write needs the msc folder to exist, so startup has already created it under the
		// cache directory, and init must then empty it.
		Files.write(new File(msc, "old.pcm").toPath(), new byte[] { 1 });
		RecordManager.init();
		assertTrue(msc.isDirectory());
		assertEquals(0, msc.list().length);
		Field pcm = RecordManager.class.getDeclaredField("s_pcmName");
		pcm.setAccessible(true);
		// The PCM path is record followed by 17 digits, inside that folder.
		assertTrue((String) pcm.get(null), ((String) pcm.get(null)).matches(".*/msc/record\\d{17}\\.pcm"));
	}

	@Test
	public void speechIsRecordedEncodedToMp3AndRecognized() throws Exception {
		microphone(8000);
		record("7");
		List<String> calls = LuaCalls.calls();
		// The sequence opens with state 1 and then volume reports while capturing, and closes with
		// state 3, the mp3 path with serial 7 and duration 1500, and an empty recognized text for
		// serial 7.
		assertEquals("gNotifyRecognizerState(1)", calls.get(0));
		assertTrue(calls.get(1), calls.get(1).matches("gOnRecordVolChange\\(\\d+\\)"));
		int n = calls.size();
		assertEquals("gNotifyRecognizerState(3)", calls.get(n - 3));
		assertTrue(calls.get(n - 2), calls.get(n - 2).matches("gNotifyAudioConvertedAndroid\\(.*/files/\\d{17}\\.mp3,7,1500\\)"));
		assertEquals("gOnRecognizerFinishAndroid(,7)", calls.get(n - 1));
		String mp3 = calls.get(n - 2).substring("gNotifyAudioConvertedAndroid(".length()).split(",")[0];
		byte[] bytes = Files.readAllBytes(new File(mp3).toPath());
		assertTrue(bytes.length > 100);
		// The file must begin with an MPEG frame sync (0xFF, then the top three bits set) or an
		// ID3 tag.
		assertTrue((bytes[0] & 0xff) == 0xff && (bytes[1] & 0xe0) == 0xe0 || new String(bytes, 0, 3).equals("ID3"));
	}

	@Test
	public void silenceIsReportedWithEachRecordingsSerialNumber() throws Exception {
		// Amplitude 20 is quiet enough that the capture is reported through
		// gOnRecognizerErrorAndroid instead of being encoded.
		microphone(20);
		record("5");
		List<String> calls = LuaCalls.calls();
		assertEquals(Arrays.asList("gOnRecognizerErrorAndroid(您没有说话!,5)", "gNotifyRecognizerState(3)"),
				calls.subList(calls.size() - 2, calls.size()));
		ShadowLog.clear();
		// The second recording reports its own serial, 6, rather than reusing 5.
		record("6");
		calls = LuaCalls.calls();
		assertEquals("gOnRecognizerErrorAndroid(您没有说话!,6)", calls.get(calls.size() - 2));
	}

	@Test
	public void aClipThatCannotBeMeasuredStillFinishes() throws Exception {
		// With no media info the duration cannot be read: the conversion call reports 0, and the
		// finish call still follows.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
		microphone(8000);
		record("7");
		List<String> calls = LuaCalls.calls();
		assertTrue(calls.get(calls.size() - 2), calls.get(calls.size() - 2).endsWith(".mp3,7,0)"));
		assertEquals("gOnRecognizerFinishAndroid(,7)", calls.get(calls.size() - 1));
	}

	@Test
	public void aMicrophoneThatGivesNothingIsReleased() {
		final List<AudioRecord> records = new ArrayList<AudioRecord>();
		// Each AudioRecord is kept so the test can check that it was released after a read of zero
		// bytes.
		ShadowAudioRecord.setSourceProvider(audioRecord -> {
			records.add(audioRecord);
			return new ShadowAudioRecord.AudioRecordSource() {
				@Override
				public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
					return 0;
				}
			};
		});
		RecordManager.startRecord();
		// No serial was given yet, so the error carries 1.
		assertEquals(Arrays.asList("gOnRecognizerErrorAndroid(录音失败！麦克风不能使用，请检查是否开启了录音权限！,1)", "gNotifyRecognizerState(3)"), LuaCalls.calls());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
	}

	@Test
	public void recordingsStoppedBeforeAResultKeepTheirSerialNumbers() throws Exception {
		// Two stops before any result queue serials 7 and 8, and each final result takes the
		// oldest one in turn.
		RecordManager.stopRecord("7");
		RecordManager.stopRecord("8");
		RecognizerListener listener = listener();
		listener.onResult(new RecognizerResult("{\"sn\":1,\"ws\":[]}"), true);
		LuaCalls.calls();
		listener.onResult(new RecognizerResult("{\"sn\":1,\"ws\":[]}"), true);
		List<String> calls = LuaCalls.calls();
		assertEquals(Arrays.asList("gNotifyRecognizerState(3)", "gOnRecognizerFinishAndroid(,7)", "gNotifyRecognizerState(3)", "gOnRecognizerFinishAndroid(,8)"), calls);
	}

	@Test
	public void anEmulatorCannotRecord() {
		// A generic emulator fingerprint makes startRecord refuse, with an error call and state 3.
		ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
		RecordManager.startRecord();
		assertEquals(Arrays.asList("gOnRecognizerErrorAndroid(模拟器暂不支持录音功能！,1)", "gNotifyRecognizerState(3)"), LuaCalls.calls());
	}

	@Test
	public void cancelEndsTheCaptureWithNothingMoreForLua() throws Exception {
		microphone(8000);
		RecordManager.startRecord();
		LuaCalls.calls();
		RecordManager.cancelRecord();
		LuaCalls.calls();
		// After the cancel and a drain, a further 100 ms of capture time must log nothing.
		ShadowLog.clear();
		Thread.sleep(100);
		assertEquals(Arrays.asList(), LuaCalls.calls());
	}

	@Test
	public void partialResultsAreJoinedBySnInArrivalOrder() throws Exception {
		RecognizerListener listener = listener();
		// Parts are keyed by sn: the second sn 1 replaces the first, while each sn keeps the
		// position of its first arrival. Nothing is sent until a result arrives flagged as last.
		listener.onResult(new RecognizerResult("{\"sn\":1,\"ws\":[{\"cw\":[{\"w\":\"你\"}]},{\"cw\":[{\"w\":\"好\"},{\"w\":\"号\"}]}]}"), false);
		listener.onResult(new RecognizerResult("{\"sn\":2,\"ws\":[{\"cw\":[{\"w\":\"世界\"}]}]}"), false);
		listener.onResult(new RecognizerResult("{\"sn\":1,\"ws\":[{\"cw\":[{\"w\":\"您好\"}]}]}"), false);
		assertEquals(Arrays.asList(), LuaCalls.calls());
		listener.onResult(new RecognizerResult("{\"sn\":3,\"ws\":[{\"cw\":[{\"w\":\"。\"}]}]}"), true);
		// No recording was stopped, so nothing is encoded and the serial falls back to 1.
		assertEquals(Arrays.asList("gNotifyRecognizerState(3)", "gOnRecognizerFinishAndroid(您好世界。,1)"), LuaCalls.calls());
		// Text that is not JSON parses to an empty string rather than throwing.
		assertEquals("", JsonParser.parseIatResult("not json"));
	}

	@Test
	public void errorCodesGiveTheirTips() throws Exception {
		RecognizerListener listener = listener();
		// Each error logs two calls, which puts the tips at even indexes, and the unknown code
		// 12345 gives an empty tip.
		for (int code : new int[] { 20004, 20009, 16006, 20005, 12345 })
			listener.onError(new SpeechError(code));
		String[] tips = { "您没有说话!", "录音失败！麦克风不能使用，请检查是否开启了录音权限！", "请求超时!", "识别失败!", "" };
		List<String> calls = LuaCalls.calls();
		for (int i = 0; i < tips.length; i++)
			assertEquals("gOnRecognizerErrorAndroid(" + tips[i] + ",1)", calls.get(2 * i));
	}

	@Test
	public void destoryFreesTheEncoder() throws Exception {
		microphone(8000);
		RecordManager.startRecord();
		LuaCalls.calls();
		// After destory, encodeFile returns a nonzero code. After init, the same 3200 zero bytes
		// encode with result 0.
		RecordManager.destory();
		Method encode = RecordManager.class.getDeclaredMethod("encodeFile", String.class, String.class);
		encode.setAccessible(true);
		File pcm = new File(_activity.getCacheDir(), "x.pcm");
		Files.write(pcm.toPath(), new byte[3200]);
		assertFalse(0 == (int) encode.invoke(RecordManager.s_instance, pcm.getPath(), new File(_activity.getFilesDir(), "x.mp3").getPath()));
		RecordManager.init();
		assertEquals(0, (int) encode.invoke(RecordManager.s_instance, pcm.getPath(), new File(_activity.getFilesDir(), "x.mp3").getPath()));
	}
}
