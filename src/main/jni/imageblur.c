/*
 * libImageBlur: the native side of JL_ImageBlur, written for this project (not the maker's
 * library). A box blur of radius r over each ARGB channel, done in place, first along the rows and
 * then along the columns; at the edges the box keeps only the pixels inside the image.
 */
#include <jni.h>
#include <stdlib.h>

/* Blurs n values spaced step apart, starting at data, with a box of radius r; tmp holds n ints. */
static void blurLine(jint *data, int n, int step, int r, unsigned int *tmp)
{
    for (int i = 0; i < n; i++) {
        tmp[i] = (unsigned int) data[(size_t) i * step];
    }
    for (int i = 0; i < n; i++) {
        int from = i - r < 0 ? 0 : i - r;
        int to = i + r >= n ? n - 1 : i + r;
        unsigned long sum[4] = {0, 0, 0, 0};
        for (int j = from; j <= to; j++) {
            for (int c = 0; c < 4; c++) {
                sum[c] += (tmp[j] >> (8 * c)) & 0xFF;
            }
        }
        unsigned long count = (unsigned long) (to - from + 1);
        unsigned int px = 0;
        for (int c = 0; c < 4; c++) {
            px |= (unsigned int) ((sum[c] + count / 2) / count) << (8 * c);
        }
        data[(size_t) i * step] = (jint) px;
    }
}

static void blurPixels(jint *pixels, int w, int h, int r)
{
    unsigned int *tmp = malloc(sizeof(unsigned int) * (size_t) (w > h ? w : h));
    if (tmp == NULL) {
        return;
    }
    for (int y = 0; y < h; y++) {
        blurLine(pixels + (size_t) y * w, w, 1, r, tmp);
    }
    for (int x = 0; x < w; x++) {
        blurLine(pixels + x, h, w, r, tmp);
    }
    free(tmp);
}

JNIEXPORT void JNICALL
Java_com_jieli_bluetooth_chest_framework_JL_1ImageBlur_blurIntArray(JNIEnv *env, jclass clazz,
        jintArray data, jint w, jint h, jint r)
{
    if (data == NULL || w <= 0 || h <= 0 || r <= 0
        || (*env)->GetArrayLength(env, data) < (jlong) w * h) {
        return;
    }
    jint *pixels = (*env)->GetIntArrayElements(env, data, NULL);
    if (pixels == NULL) {
        return;
    }
    blurPixels(pixels, w, h, r);
    (*env)->ReleaseIntArrayElements(env, data, pixels, 0);
}

/* The pixels go through the bitmap's own Java getPixels and setPixels. */
JNIEXPORT void JNICALL
Java_com_jieli_bluetooth_chest_framework_JL_1ImageBlur_blurBitmap(JNIEnv *env, jclass clazz,
        jobject bitmap, jint r)
{
    if (bitmap == NULL || r <= 0) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    if (getWidth == NULL || getHeight == NULL || getPixels == NULL || setPixels == NULL) {
        return; /* NoSuchMethodError is pending */
    }
    jint w = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0) {
        return;
    }
    jintArray data = (*env)->NewIntArray(env, w * h);
    if (data == NULL) {
        return;
    }
    (*env)->CallVoidMethod(env, bitmap, getPixels, data, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        return;
    }
    Java_com_jieli_bluetooth_chest_framework_JL_1ImageBlur_blurIntArray(env, clazz, data, w, h, r);
    /* an immutable bitmap makes setPixels throw, and that exception reaches the caller */
    (*env)->CallVoidMethod(env, bitmap, setPixels, data, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, data);
}
