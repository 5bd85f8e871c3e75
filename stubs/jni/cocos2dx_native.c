/*
 * Stand-in for the cocos2d-x engine's native side (the host engine's C++ code). pushMemValueToC
 * prints the value, where the game's C++ side would keep it. nativeGetImageByteArray reads a file
 * from the app's assets, and gives an empty array when there is none, as the engine's file
 * utilities do.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_SystemManager_pushMemValueToC(JNIEnv *env, jclass clazz, jstring memValue)
{
	const char *value = (*env)->GetStringUTFChars(env, memValue, NULL);
	printf("pushMemValueToC %s\n", value);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, memValue, value);
}

JNIEXPORT jbyteArray JNICALL Java_org_cocos2dx_lua_MapManager_nativeGetImageByteArray(JNIEnv *env, jclass clazz, jstring pathName)
{
	jclass viewClass = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxGLSurfaceView");
	jobject view = (*env)->CallStaticObjectMethod(env, viewClass,
		(*env)->GetStaticMethodID(env, viewClass, "getInstance", "()Lorg/cocos2dx/lib/Cocos2dxGLSurfaceView;"));
	jobject context = (*env)->CallObjectMethod(env, view,
		(*env)->GetMethodID(env, viewClass, "getContext", "()Landroid/content/Context;"));
	jclass contextClass = (*env)->GetObjectClass(env, context);
	jobject assets = (*env)->CallObjectMethod(env, context,
		(*env)->GetMethodID(env, contextClass, "getAssets", "()Landroid/content/res/AssetManager;"));
	jclass assetsClass = (*env)->GetObjectClass(env, assets);
	jobject stream = (*env)->CallObjectMethod(env, assets,
		(*env)->GetMethodID(env, assetsClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;"), pathName);
	jbyteArray bytes = NULL;
	if (!(*env)->ExceptionCheck(env)) {
		jclass streamClass = (*env)->FindClass(env, "java/io/InputStream");
		bytes = (jbyteArray)(*env)->CallObjectMethod(env, stream,
			(*env)->GetMethodID(env, streamClass, "readAllBytes", "()[B"));
		(*env)->CallVoidMethod(env, stream, (*env)->GetMethodID(env, streamClass, "close", "()V"));
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		bytes = NULL;
	}
	return bytes != NULL ? bytes : (*env)->NewByteArray(env, 0);
}
