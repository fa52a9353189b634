/*
 * Stand-in for libcocos2dcpp, the game's native library. It defines Goki's two native methods
 * and passes each string it gets to android.util.Log.d under the tag "cocos2dcpp", so that the
 * log shows what native code received.
 */
#include <jni.h>
#include <stdio.h>

static void logReceived(JNIEnv *env, const char *name, jstring text) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	char message[512];
	snprintf(message, sizeof message, "%s %s", name, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
	(*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "cocos2dcpp"),
			(*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL Java_com_obvilia_sologoki_Goki_BattQueryCallback(JNIEnv *env, jobject goki, jstring percent) {
	logReceived(env, "BattQueryCallback", percent);
}

JNIEXPORT void JNICALL Java_com_obvilia_sologoki_Goki_PayCallback(JNIEnv *env, jobject goki, jstring result) {
	logReceived(env, "PayCallback", result);
}
