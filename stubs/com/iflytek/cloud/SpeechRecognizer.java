/*
 * Stand-in for the cloud speech recognizer (a cloud service that can't be had here, and no served
 * package recognizes Mandarin). It captures 16-bit mono PCM at 8000 Hz from the microphone on a
 * thread of its own into the file named by asr_audio_path, and reports the volume of each buffer.
 * On stop, audio that never rose above the silence threshold is "no speech" (10118); any other
 * gives a final result with no words, as this stand-in recognizes none. Listener calls run on the
 * main looper.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class SpeechRecognizer {

	private static final int SAMPLE_RATE = 8000;
	private static final int SILENCE_RMS = 200;
	private static final int ERROR_NO_SPEECH = 10118;
	private static final int ERROR_AUDIO_RECORD = 20006;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> mParams = new HashMap<String, String>();
	private RecognizerListener mListener = null;
	private Thread mCapture = null;
	private volatile boolean mListening = false;
	private volatile boolean mHeard = false;
	private int mSn = 0;

	public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
		SpeechRecognizer recognizer = new SpeechRecognizer();
		// The context is not used, and init always reports 0 on the main looper; the cloud SDK's
		// init can report an error code instead.
		recognizer.mHandler.post(() -> listener.onInit(0));
		return recognizer;
	}

	public boolean setParameter(String name, String value) {
		if ("params".equals(name) && value == null)
			mParams.clear();
		else
			mParams.put(name, value);
		return true;
	}

	public int startListening(final RecognizerListener listener) {
		end();
		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		final String path = mParams.get("asr_audio_path");
		final FileOutputStream out;
		try {
			record.startRecording();
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING || path == null)
				throw new IOException("no microphone or no audio path");
			out = new FileOutputStream(path);
		} catch (IllegalStateException | IOException e) {
			record.release();
			return ERROR_AUDIO_RECORD;
		}
		mListener = listener;
		mHeard = false;
		mListening = true;
		mHandler.post(listener::onBeginOfSpeech);
		mCapture = new Thread(() -> capture(record, out, bufferSize), "SpeechRecognizer");
		mCapture.start();
		return 0;
	}

	private void capture(AudioRecord record, FileOutputStream out, int bufferSize) {
		byte[] buffer = new byte[bufferSize];
		try {
			while (mListening) {
				int read = record.read(buffer, 0, buffer.length);
				if (read <= 0)
					continue;
				out.write(buffer, 0, read);
				final double rms = rms(buffer, read);
				if (rms > SILENCE_RMS)
					mHeard = true;
				final int level = rms < 1 ? 0 : Math.min(30, (int) (20 * Math.log10(rms) / 3));
				final byte[] data = Arrays.copyOf(buffer, read);
				final RecognizerListener listener = mListener;
				mHandler.post(() -> listener.onVolumeChanged(level, data));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			record.stop();
			record.release();
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static double rms(byte[] pcm, int length) {
		double sum = 0;
		int samples = length / 2;
		for (int i = 0; i < samples; i++) {
			short sample = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			sum += (double) sample * sample;
		}
		return samples == 0 ? 0 : Math.sqrt(sum / samples);
	}

	private boolean end() {
		if (mCapture == null)
			return false;
		mListening = false;
		try {
			mCapture.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mCapture = null;
		return true;
	}

	public void stopListening() {
		if (!end())
			return;
		final RecognizerListener listener = mListener;
		mHandler.post(listener::onEndOfSpeech);
		if (!mHeard) {
			mHandler.post(() -> listener.onError(new SpeechError(ERROR_NO_SPEECH)));
		} else {
			// The final result always holds an empty word list, since nothing is recognized here;
			// the cloud recognizer returns the words it heard.
			final String result = "{\"sn\":" + (++mSn) + ",\"ls\":true,\"bg\":0,\"ed\":0,\"ws\":[]}";
			mHandler.post(() -> listener.onResult(new RecognizerResult(result), true));
		}
	}

	public void cancel() {
		end();
	}

	public void destroy() {
		end();
		mParams.clear();
	}
}
