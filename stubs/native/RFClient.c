/*
 * Stand-in for the native engine, the RFClient library behind com.FenviRen.RFJNI.
 * Each native records its call as one line, its name and arguments: on standard error,
 * and appended to the Java system property "rfclient.calls", where tests read it.
 * onChar, onKeyDown, onKeyUp and onTouch return false (not handled); onMessage returns IDOK.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define IDOK 1

/* Formats one call's line and records it. */
static void record(JNIEnv *env, const char *format, ...)
{
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);

    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jmethodID set = (*env)->GetStaticMethodID(env, sys, "setProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "rfclient.calls");
    jstring old = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, key, (*env)->NewStringUTF(env, ""));
    const char *prev = (*env)->GetStringUTFChars(env, old, NULL);
    size_t len = strlen(prev) + strlen(line) + 2;
    char *all = malloc(len);

    fprintf(stderr, "%s\n", line);
    snprintf(all, len, "%s%s\n", prev, line);
    (*env)->ReleaseStringUTFChars(env, old, prev);
    (*env)->CallStaticObjectMethod(env, sys, set, key, (*env)->NewStringUTF(env, all));
    free(all);
}

static const char *utf(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : "null";
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (s)
        (*env)->ReleaseStringUTFChars(env, s, c);
}

static const char *flag(jboolean b)
{
    return b ? "true" : "false";
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_Init(JNIEnv *env, jclass c) { record(env, "Init"); }
JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_Clean(JNIEnv *env, jclass c) { record(env, "Clean"); }
JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_MessageLoop(JNIEnv *env, jclass c) { record(env, "MessageLoop"); }
JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onResize(JNIEnv *env, jclass c) { record(env, "onResize"); }
JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onBackPressed(JNIEnv *env, jclass c) { record(env, "onBackPressed"); }

JNIEXPORT jint JNICALL Java_com_FenviRen_RFJNI_onMessage(JNIEnv *env, jclass c, jstring message, jstring title, jint icon, jint buttons)
{
    const char *m = utf(env, message), *t = utf(env, title);
    record(env, "onMessage %s %s %d %d", m, t, icon, buttons);
    release(env, message, m);
    release(env, title, t);
    return IDOK;
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onCommand(JNIEnv *env, jclass c, jint id, jint notify)
{
    record(env, "onCommand %d %d", id, notify);
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onTimer(JNIEnv *env, jclass c, jint id, jint event)
{
    record(env, "onTimer %d %d", id, event);
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onAppActivate(JNIEnv *env, jclass c, jboolean active)
{
    record(env, "onAppActivate %s", flag(active));
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onSignalStrength(JNIEnv *env, jclass c, jint level)
{
    record(env, "onSignalStrength %d", level);
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onKeyboard(JNIEnv *env, jclass c, jint state)
{
    record(env, "onKeyboard %d", state);
}

JNIEXPORT void JNICALL Java_com_FenviRen_RFJNI_onScan(JNIEnv *env, jclass c, jstring barcode, jboolean recon, jboolean resume, jboolean interim)
{
    const char *b = utf(env, barcode);
    record(env, "onScan %s %s %s %s", b, flag(recon), flag(resume), flag(interim));
    release(env, barcode, b);
}

JNIEXPORT jboolean JNICALL Java_com_FenviRen_RFJNI_onChar(JNIEnv *env, jclass c, jint wid, jchar ch, jint selStart, jint selEnd, jint scrollX, jint scrollY)
{
    if (ch >= 32 && ch < 127)
        record(env, "onChar %d %c %d %d %d %d", wid, ch, selStart, selEnd, scrollX, scrollY);
    else
        record(env, "onChar %d #%d %d %d %d %d", wid, ch, selStart, selEnd, scrollX, scrollY);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_FenviRen_RFJNI_onKeyDown(JNIEnv *env, jclass c, jint id, jint code)
{
    record(env, "onKeyDown %d %d", id, code);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_FenviRen_RFJNI_onKeyUp(JNIEnv *env, jclass c, jint id, jint code)
{
    record(env, "onKeyUp %d %d", id, code);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_FenviRen_RFJNI_onTouch(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y, jint action)
{
    record(env, "onTouch %d %g %g %d", id, x, y, action);
    return JNI_FALSE;
}
