/*
 * Stand-in for the native engine anantrans_jni. The real library wraps llama.cpp and runs the
 * HY-MT weights; neither can be had here. This one keeps LlamaModel's JNI contract so that the
 * app runs: it "translates" by streaming back the source segment of the prompt's user turn
 * (the text after the first ":\n\n", else the whole turn), a token at a time, about 30 ms apart.
 * Strings stay UTF-16 across JNI, so CJK and emoji pass unchanged.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

static volatile int stop_requested = 0;
static const char USER_TURN[] = "<|hy_User|>";

/* Index of the UTF-16 form of `ascii` in s[from..n), '|' standing for U+FF5C; -1 if absent. */
static jsize find(const jchar *s, jsize from, jsize n, const char *ascii) {
    for (jsize i = from; i < n; i++) {
        jsize k = 0;
        for (; ascii[k]; k++) {
            jchar want = ascii[k] == '|' ? 0xFF5C : (jchar) ascii[k];
            if (i + k >= n || s[i + k] != want) break;
        }
        if (!ascii[k]) return i;
    }
    return -1;
}

static int is_space(jchar c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == 0x3000; }

static int is_cjk(jchar c) {
    return (c >= 0x2E80 && c <= 0x9FFF && c != 0x3000) || (c >= 0xAC00 && c <= 0xD7AF) ||
           (c >= 0xF900 && c <= 0xFAFF) || (c >= 0xFF00 && c <= 0xFFEF);
}

JNIEXPORT jboolean JNICALL
Java_com_meldator_anantrans_model_LlamaModel_nativeLoadModel(JNIEnv *env, jobject self, jstring path,
                                                             jint contextSize, jint threads) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = p ? fopen(p, "rb") : NULL;
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return JNI_FALSE;
    fclose(f);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_meldator_anantrans_model_LlamaModel_nativeTranslate(JNIEnv *env, jobject self, jstring prompt,
                                                             jint maxTokens, jobject callback) {
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID onToken = (*env)->GetMethodID(env, cls, "onToken", "(Ljava/lang/String;)V");
    jmethodID onComplete = (*env)->GetMethodID(env, cls, "onComplete", "(Ljava/lang/String;)V");
    jmethodID onError = (*env)->GetMethodID(env, cls, "onError", "(Ljava/lang/String;)V");
    stop_requested = 0;

    jsize n = (*env)->GetStringLength(env, prompt);
    const jchar *s = (*env)->GetStringChars(env, prompt, NULL);
    jsize user = find(s, 0, n, USER_TURN);
    jsize end = user < 0 ? -1 : find(s, user, n, "<|hy_Assistant|>");
    if (end < 0) {
        (*env)->ReleaseStringChars(env, prompt, s);
        (*env)->CallVoidMethod(env, callback, onError, (*env)->NewStringUTF(env, "Prompt has no user turn"));
        return;
    }
    jsize start = user + (jsize) (sizeof USER_TURN - 1);
    jsize segment = find(s, start, end, ":\n\n");
    if (segment >= 0) start = segment + 3;

    jsize at = start;
    for (jint count = 0; at < end && count < maxTokens && !stop_requested; count++) {
        if (count > 0) usleep(30000);
        if (stop_requested) break;
        jsize next = at;
        if (is_cjk(s[next])) {
            next++;
        } else {
            while (next < end && !is_space(s[next]) && !is_cjk(s[next])) next++;
        }
        while (next < end && is_space(s[next])) next++;
        jstring token = (*env)->NewString(env, s + at, next - at);
        (*env)->CallVoidMethod(env, callback, onToken, token);
        (*env)->DeleteLocalRef(env, token);
        at = next;
        if ((*env)->ExceptionCheck(env)) break;
    }
    jstring sent = (*env)->NewString(env, s + start, at - start);
    (*env)->ReleaseStringChars(env, prompt, s);
    if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, callback, onComplete, sent);
}

JNIEXPORT void JNICALL
Java_com_meldator_anantrans_model_LlamaModel_nativeStop(JNIEnv *env, jobject self) {
    stop_requested = 1;
}

JNIEXPORT void JNICALL
Java_com_meldator_anantrans_model_LlamaModel_nativeRelease(JNIEnv *env, jobject self) {
    /* Loading keeps nothing open, so there is nothing to unload. */
}
