/*
 * Stand-in for the game's native library libgame (the Cocos2d-x engine and game, in C++): the
 * game server's address comes from the system property oldtale.server, and what the purchase
 * callbacks receive is logged with android.util.Log under the tag "game".
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *text) {
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT jstring JNICALL Java_net_renbetia_oldtale_OldTale_nativeGetServerDomain(JNIEnv *env, jclass cls) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	return (*env)->CallStaticObjectMethod(env, system, getProperty, (*env)->NewStringUTF(env, "oldtale.server"));
}

JNIEXPORT void JNICALL Java_net_renbetia_oldtale_OldTale_nativePurchaseFailed(JNIEnv *env, jclass cls) {
	report(env, "nativePurchaseFailed");
}

JNIEXPORT void JNICALL Java_net_renbetia_oldtale_OldTale_nativePointPurchaseSucceed(JNIEnv *env, jclass cls, jint nowPoint, jint addPoint) {
	char text[64];
	snprintf(text, sizeof text, "nativePointPurchaseSucceed %d %d", nowPoint, addPoint);
	report(env, text);
}

JNIEXPORT void JNICALL Java_net_renbetia_oldtale_OldTale_nativePointTaleSucceed(JNIEnv *env, jclass cls, jint nowPoint, jint addPoint, jint packID, jint taleID) {
	char text[80];
	snprintf(text, sizeof text, "nativePointTaleSucceed %d %d %d %d", nowPoint, addPoint, packID, taleID);
	report(env, text);
}
