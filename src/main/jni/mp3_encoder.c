/*
 * RecordManager's MP3 encoder, on LAME. initEncoder sets up one encoder with the settings it is
 * given; encodeFile reads 16-bit little-endian PCM from one file and writes MP3 to another,
 * returning 0 on success; destroyEncoder frees the encoder.
 */
#include <jni.h>
#include <stdio.h>
#include <lame/lame.h>

#define PCM_SAMPLES 8192
#define MP3_BUFFER_SIZE (PCM_SAMPLES * 5 / 4 + 7200)

static lame_global_flags *s_lame = NULL;
static int s_mode, s_sampleRate, s_bitrate, s_channels, s_quality;

static void createEncoder(void)
{
	s_lame = lame_init();
	lame_set_in_samplerate(s_lame, s_sampleRate);
	lame_set_num_channels(s_lame, s_channels);
	lame_set_brate(s_lame, s_bitrate);
	lame_set_quality(s_lame, s_quality);
	lame_set_mode(s_lame, (MPEG_mode)s_mode);
	lame_init_params(s_lame);
}

static void closeEncoder(void)
{
	if (s_lame != NULL) {
		lame_close(s_lame);
		s_lame = NULL;
	}
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_RecordManager_initEncoder(JNIEnv *env, jobject thiz,
	jint mode, jint sampleRate, jint bitrate, jint channels, jint quality)
{
	closeEncoder();
	s_mode = mode;
	s_sampleRate = sampleRate;
	s_bitrate = bitrate;
	s_channels = channels;
	s_quality = quality;
	createEncoder();
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_RecordManager_destroyEncoder(JNIEnv *env, jobject thiz)
{
	closeEncoder();
}

static int encode(FILE *in, FILE *out)
{
	short pcm[PCM_SAMPLES];
	unsigned char mp3[MP3_BUFFER_SIZE];
	size_t samples;
	int bytes;
	while ((samples = fread(pcm, sizeof(short), PCM_SAMPLES, in)) > 0) {
		if (s_channels == 1)
			bytes = lame_encode_buffer(s_lame, pcm, pcm, (int)samples, mp3, MP3_BUFFER_SIZE);
		else
			bytes = lame_encode_buffer_interleaved(s_lame, pcm, (int)samples / 2, mp3, MP3_BUFFER_SIZE);
		if (bytes < 0 || fwrite(mp3, 1, bytes, out) != (size_t)bytes)
			return 3;
	}
	bytes = lame_encode_flush(s_lame, mp3, MP3_BUFFER_SIZE);
	if (bytes < 0 || fwrite(mp3, 1, bytes, out) != (size_t)bytes)
		return 3;
	return ferror(in) ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_org_cocos2dx_lua_RecordManager_encodeFile(JNIEnv *env, jobject thiz,
	jstring fromPath, jstring toPath)
{
	if (s_lame == NULL)
		return 4;
	const char *from = (*env)->GetStringUTFChars(env, fromPath, NULL);
	const char *to = (*env)->GetStringUTFChars(env, toPath, NULL);
	int ret = 1;
	FILE *in = fopen(from, "rb");
	if (in != NULL) {
		FILE *out = fopen(to, "wb");
		ret = 2;
		if (out != NULL) {
			ret = encode(in, out);
			if (fclose(out) != 0 && ret == 0)
				ret = 2;
		}
		fclose(in);
	}
	(*env)->ReleaseStringUTFChars(env, fromPath, from);
	(*env)->ReleaseStringUTFChars(env, toPath, to);
	/* A flushed encoder is not reused: the next file gets a fresh one with the same settings. */
	closeEncoder();
	createEncoder();
	return ret;
}
