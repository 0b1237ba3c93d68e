/*
 * Stand-in for the app's native library libExe (its sound device is not here): the natives of
 * jp.ne.obbelor.OggPlayer, one player per key. A file loads only when it is a readable Ogg
 * stream (it starts with "OggS"); playing is tracked, but no sound is made.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_PLAYERS 64

typedef struct {
    int used;
    jint key;
    int loaded;
    int playing;
    int looping;
    float volume;
} Player;

static Player players[MAX_PLAYERS];

static Player *find(jint key)
{
    for (int i = 0; i < MAX_PLAYERS; i++) {
        if (players[i].used && players[i].key == key) {
            return &players[i];
        }
    }
    return NULL;
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeAlloc(JNIEnv *env, jobject obj, jint key)
{
    if (find(key) != NULL) {
        return;
    }
    for (int i = 0; i < MAX_PLAYERS; i++) {
        if (!players[i].used) {
            memset(&players[i], 0, sizeof(Player));
            players[i].used = 1;
            players[i].key = key;
            players[i].volume = 1.0f;
            return;
        }
    }
}

JNIEXPORT jboolean JNICALL Java_jp_ne_obbelor_OggPlayer_nativeLoadFromFile(JNIEnv *env, jobject obj, jint key, jstring path)
{
    Player *p = find(key);
    if (p == NULL || path == NULL) {
        return JNI_FALSE;
    }
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(cpath, "rb");
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    char head[4];
    int ok = f != NULL && fread(head, 1, 4, f) == 4 && memcmp(head, "OggS", 4) == 0;
    if (f != NULL) {
        fclose(f);
    }
    p->loaded = ok;
    p->playing = 0;
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativePlay(JNIEnv *env, jobject obj, jint key)
{
    Player *p = find(key);
    if (p != NULL && p->loaded) {
        p->playing = 1;
    }
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativePause(JNIEnv *env, jobject obj, jint key)
{
    Player *p = find(key);
    if (p != NULL) {
        p->playing = 0;
    }
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeStop(JNIEnv *env, jobject obj, jint key)
{
    Player *p = find(key);
    if (p != NULL) {
        p->playing = 0;
    }
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeRelease(JNIEnv *env, jobject obj, jint key)
{
    Player *p = find(key);
    if (p != NULL) {
        p->used = 0;
    }
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeSetLooping(JNIEnv *env, jobject obj, jint key, jboolean looping)
{
    Player *p = find(key);
    if (p != NULL) {
        p->looping = looping;
    }
}

JNIEXPORT void JNICALL Java_jp_ne_obbelor_OggPlayer_nativeSetVolume(JNIEnv *env, jobject obj, jint key, jfloat volume)
{
    Player *p = find(key);
    if (p != NULL) {
        p->volume = volume;
    }
}

JNIEXPORT jboolean JNICALL Java_jp_ne_obbelor_OggPlayer_nativeIsPlaying(JNIEnv *env, jobject obj, jint key)
{
    Player *p = find(key);
    return (p != NULL && p->playing) ? JNI_TRUE : JNI_FALSE;
}
