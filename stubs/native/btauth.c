/*
 * Stand-in for the speaker maker's native auth library, which cannot be had: the four natives of
 * com.jieli.bluetooth.impl.BluetoothOperationImpl.
 *
 * Auth is a challenge and a keyed answer, the same on both sides: a challenge is 17 bytes,
 * 0x00 then 16 random bytes; its answer is 0x01 then the 16 bytes run through transform() with the
 * shared 16-byte link key. setLinkKey replaces the key (it must be 16 bytes).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define AUTH_LEN 17
#define KEY_LEN 16

static const unsigned char DEFAULT_KEY[KEY_LEN] = {
    0x3a, 0x91, 0x5c, 0x07, 0xe2, 0x48, 0xb6, 0x1d, 0x73, 0xc9, 0x2f, 0x84, 0x0e, 0xd5, 0x66, 0xab
};
static unsigned char key[KEY_LEN];

/* four rounds over the 16 bytes, in place: xor the key byte, rotate left 3, add the previous byte and the round */
static void transform(const unsigned char *in, unsigned char *out) {
    unsigned char s[KEY_LEN];
    memcpy(s, in, KEY_LEN);
    for (int r = 0; r < 4; r++) {
        for (int i = 0; i < KEY_LEN; i++) {
            unsigned char v = s[i] ^ key[(i + r) & 15];
            v = (unsigned char) ((v << 3) | (v >> 5));
            s[i] = (unsigned char) (v + s[(i + 15) & 15] + r);
        }
    }
    memcpy(out, s, KEY_LEN);
}

JNIEXPORT jboolean JNICALL
Java_com_jieli_bluetooth_impl_BluetoothOperationImpl_nativeInit(JNIEnv *env, jobject thiz) {
    memcpy(key, DEFAULT_KEY, KEY_LEN);
    srand((unsigned int) time(NULL) ^ (unsigned int) (size_t) &key);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL
Java_com_jieli_bluetooth_impl_BluetoothOperationImpl_getRandomAuthData(JNIEnv *env, jobject thiz) {
    unsigned char data[AUTH_LEN];
    data[0] = 0x00;
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(data + 1, 1, KEY_LEN, f) != KEY_LEN) {
        for (int i = 1; i < AUTH_LEN; i++) data[i] = (unsigned char) rand();
    }
    if (f != NULL) fclose(f);
    jbyteArray result = (*env)->NewByteArray(env, AUTH_LEN);
    (*env)->SetByteArrayRegion(env, result, 0, AUTH_LEN, (const jbyte *) data);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_jieli_bluetooth_impl_BluetoothOperationImpl_getEncryptedAuthData(JNIEnv *env, jobject thiz, jbyteArray randomData) {
    if (randomData == NULL || (*env)->GetArrayLength(env, randomData) != AUTH_LEN) return NULL;
    unsigned char in[AUTH_LEN], out[AUTH_LEN];
    (*env)->GetByteArrayRegion(env, randomData, 0, AUTH_LEN, (jbyte *) in);
    out[0] = 0x01;
    transform(in + 1, out + 1);
    jbyteArray result = (*env)->NewByteArray(env, AUTH_LEN);
    (*env)->SetByteArrayRegion(env, result, 0, AUTH_LEN, (const jbyte *) out);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_jieli_bluetooth_impl_BluetoothOperationImpl_setLinkKey(JNIEnv *env, jobject thiz, jbyteArray data) {
    if (data == NULL || (*env)->GetArrayLength(env, data) != KEY_LEN) return 4097;
    (*env)->GetByteArrayRegion(env, data, 0, KEY_LEN, (jbyte *) key);
    return 0;
}
