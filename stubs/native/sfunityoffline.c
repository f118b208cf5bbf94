/*
 * Stand-in for the native game library libsfunityoffline.so. It holds the game's native methods
 * that the Java side calls, and each prints one line, through System.out, of what the game was
 * told.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_co_bradevia_pop_ZensatorSDK_nativeLoginSuccess(JNIEnv *env, jclass cls)
{
    say(env, "game: login success");
}

JNIEXPORT void JNICALL Java_co_bradevia_pop_ZensatorSDK_nativeLogoutSuccess(JNIEnv *env, jclass cls)
{
    say(env, "game: logout success");
}

JNIEXPORT void JNICALL Java_co_bradevia_pop_ConnectivityBroadcastReceiver_nativeNetworkTypeChanged(JNIEnv *env, jclass cls, jint type)
{
    char line[64];
    snprintf(line, sizeof line, "game: network type %d", (int)type);
    say(env, line);
}
