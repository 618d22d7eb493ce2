/*
 * Stand-in for the phone maker's face beautify library libdocSrv, behind com.oppo.DocFb.OppoDocFb.
 * It reads the size of the JPEG it is given, lays one face out in the middle of the picture (eyes, mouth
 * and outline points in the face rectangle), keeps the points the caller sets, and answers every effect
 * with the picture as it was given: the face finding and beautifying algorithms are the maker's own.
 * Codes as the callers expect them: faceDetect 1 = a face, GetFaceByIndex 0 = done,
 * performThumbnailDoc -255 = done (stride 100 = analyse, 0..6 = effect).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DOCS 16
#define LANDMARKS 250
#define DOC_DONE (-255)
#define DOC_ANALYSE 100
#define EFFECTS 7

typedef struct {
    int used;
    unsigned char *jpeg;
    int size;
    int width, height;
    int left, top, faceWidth, faceHeight;
    int x[LANDMARKS], y[LANDMARKS];
    int effect;
} Doc;

static Doc docs[MAX_DOCS + 1]; /* a handle is an index here; 0 is none */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* cos and sin of k * 30 degrees, times 1000 */
static const int COS[12] = {1000, 866, 500, 0, -500, -866, -1000, -866, -500, 0, 500, 866};
static const int SIN[12] = {0, 500, 866, 1000, 866, 500, 0, -500, -866, -1000, -866, -500};

/* Width and height from the JPEG's start-of-frame segment; 0 if there is none. */
static int jpegSize(const unsigned char *b, int n, int *w, int *h) {
    int i = 2;
    if (n < 4 || b[0] != 0xFF || b[1] != 0xD8) return 0;
    while (i + 9 < n) {
        int m;
        if (b[i] != 0xFF) return 0;
        m = b[i + 1];
        if (m == 0xFF) { i++; continue; }
        if (m == 0x01 || (m >= 0xD0 && m <= 0xD8)) { i += 2; continue; }
        if (m == 0xD9 || m == 0xDA) return 0;
        if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
            *h = (b[i + 5] << 8) | b[i + 6];
            *w = (b[i + 7] << 8) | b[i + 8];
            return *w > 0 && *h > 0;
        }
        i += 2 + ((b[i + 2] << 8) | b[i + 3]);
    }
    return 0;
}

/* count points from index first around an ellipse, every step-th twelfth of a turn */
static void ring(Doc *d, int first, int count, int step, int cx, int cy, int rx, int ry) {
    int k;
    for (k = 0; k < count; k++) {
        d->x[first + k] = cx + rx * COS[(k * step) % 12] / 1000;
        d->y[first + k] = cy + ry * SIN[(k * step) % 12] / 1000;
    }
}

/* One face in the middle: outline points round the face rectangle, eyes 12-17 and 18-23, mouth 32-43. */
static void layOutFace(Doc *d) {
    int fw = (d->width < d->height ? d->width : d->height) / 2;
    int fh = fw * 4 / 3 < d->height ? fw * 4 / 3 : d->height;
    int perimeter = 2 * (fw + fh), i;
    d->faceWidth = fw;
    d->faceHeight = fh;
    d->left = (d->width - fw) / 2;
    d->top = (d->height - fh) / 2;
    for (i = 0; i < LANDMARKS; i++) {
        int p = i * perimeter / LANDMARKS;
        if (p < fw) { d->x[i] = d->left + p; d->y[i] = d->top; }
        else if (p < fw + fh) { d->x[i] = d->left + fw; d->y[i] = d->top + p - fw; }
        else if (p < 2 * fw + fh) { d->x[i] = d->left + 2 * fw + fh - p; d->y[i] = d->top + fh; }
        else { d->x[i] = d->left; d->y[i] = d->top + perimeter - p; }
    }
    ring(d, 12, 6, 2, d->left + fw * 3 / 10, d->top + fh * 2 / 5, fw / 10, fh / 25);
    ring(d, 18, 6, 2, d->left + fw * 7 / 10, d->top + fh * 2 / 5, fw / 10, fh / 25);
    ring(d, 32, 12, 1, d->left + fw / 2, d->top + fh * 3 / 4, fw / 6, fh / 16);
}

static Doc *docOf(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    int handle = (*env)->GetIntField(env, thiz, (*env)->GetFieldID(env, cls, "mNativeDocmain", "I"));
    return handle > 0 && handle <= MAX_DOCS && docs[handle].used ? &docs[handle] : NULL;
}

JNIEXPORT jobject JNICALL Java_com_oppo_DocFb_OppoDocFb_init(JNIEnv *env, jclass cls, jobject params,
        jint viewWidth, jint viewHeight, jint callSys, jint mode) {
    unsigned char *bytes = params ? (*env)->GetDirectBufferAddress(env, params) : NULL;
    jlong capacity = params ? (*env)->GetDirectBufferCapacity(env, params) : 0;
    int size = callSys > 0 && callSys <= capacity ? callSys : (int) capacity;
    int width, height, handle = 0, i;
    if (bytes == NULL || !jpegSize(bytes, size, &width, &height)) return NULL;
    pthread_mutex_lock(&lock);
    for (i = 1; i <= MAX_DOCS && !handle; i++) {
        if (!docs[i].used) handle = i;
    }
    if (handle) {
        Doc *d = &docs[handle];
        memset(d, 0, sizeof(Doc));
        d->jpeg = malloc(size);
        memcpy(d->jpeg, bytes, size);
        d->size = size;
        d->width = width;
        d->height = height;
        d->effect = -1;
        layOutFace(d);
        d->used = 1;
    }
    pthread_mutex_unlock(&lock);
    if (!handle) return NULL;
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), handle);
}

JNIEXPORT jint JNICALL Java_com_oppo_DocFb_OppoDocFb_faceDetect(JNIEnv *env, jobject thiz, jobject params) {
    return docOf(env, thiz) ? 1 : 0;
}

static void setInts(JNIEnv *env, jobject obj, const char *a, int va, const char *b, int vb) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, a, "I"), va);
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, b, "I"), vb);
}

static jobject field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, obj,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig));
}

#define POINT "Lcom/oppo/gallery3d/docactivity/image/PointI;"

static void setPoint(JNIEnv *env, jobject face, const char *name, Doc *d, int first, int count) {
    int k, sx = 0, sy = 0;
    for (k = first; k < first + count; k++) { sx += d->x[k]; sy += d->y[k]; }
    setInts(env, field(env, face, name, POINT), "x", sx / count, "y", sy / count);
}

JNIEXPORT jint JNICALL Java_com_oppo_DocFb_OppoDocFb_GetFaceByIndex(JNIEnv *env, jobject thiz, jint index,
        jobject face) {
    Doc *d = docOf(env, thiz);
    jobjectArray marks;
    jobject rect;
    int i;
    if (d == NULL || index != 0 || face == NULL) return -1;
    rect = field(env, face, "rcFace", "Lcom/oppo/gallery3d/docactivity/image/Rect;");
    setInts(env, rect, "width", d->faceWidth, "height", d->faceHeight);
    setInts(env, rect, "left", d->left, "top", d->top);
    setPoint(env, face, "ptLeftEye", d, 12, 6);
    setPoint(env, face, "ptRightEye", d, 18, 6);
    setPoint(env, face, "ptMouth", d, 32, 12);
    setInts(env, face, "id", 0, "faceFeatures", 0);
    marks = field(env, face, "landmarks", "[" POINT);
    for (i = 0; i < LANDMARKS && i < (*env)->GetArrayLength(env, marks); i++) {
        jobject p = (*env)->GetObjectArrayElement(env, marks, i);
        setInts(env, p, "x", d->x[i], "y", d->y[i]);
        (*env)->DeleteLocalRef(env, p);
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_oppo_DocFb_OppoDocFb_SetFaceByIndex(JNIEnv *env, jobject thiz, jint index,
        jobject face) {
    Doc *d = docOf(env, thiz);
    jobjectArray marks;
    jclass pointClass;
    int i;
    if (d == NULL || index != 0 || face == NULL) return -1;
    marks = field(env, face, "landmarks", "[" POINT);
    pointClass = (*env)->FindClass(env, "com/oppo/gallery3d/docactivity/image/PointI");
    for (i = 0; i < LANDMARKS && i < (*env)->GetArrayLength(env, marks); i++) {
        jobject p = (*env)->GetObjectArrayElement(env, marks, i);
        d->x[i] = (*env)->GetIntField(env, p, (*env)->GetFieldID(env, pointClass, "x", "I"));
        d->y[i] = (*env)->GetIntField(env, p, (*env)->GetFieldID(env, pointClass, "y", "I"));
        (*env)->DeleteLocalRef(env, p);
    }
    return 0;
}

/* The stride carries the operation: analyse the picture, or run effect 0..6 on it. */
JNIEXPORT jint JNICALL Java_com_oppo_DocFb_OppoDocFb_performThumbnailDoc(JNIEnv *env, jobject thiz,
        jobject pixels, jint width, jint height, jint stride, jint format) {
    Doc *d = docOf(env, thiz);
    if (d == NULL) return -1;
    if (stride == DOC_ANALYSE) return DOC_DONE;
    if (stride < 0 || stride >= EFFECTS) return -1;
    d->effect = stride;
    return DOC_DONE;
}

/* Writes the result's JPEG bytes into dst, at most dstWidth of them; gives the count written. */
JNIEXPORT jint JNICALL Java_com_oppo_DocFb_OppoDocFb_performWriteToJavaArray(JNIEnv *env, jobject thiz,
        jbyteArray dst, jint dstWidth, jint dstHeight) {
    Doc *d = docOf(env, thiz);
    int n;
    if (d == NULL || d->effect < 0 || dst == NULL) return -1;
    n = d->size < dstWidth ? d->size : dstWidth;
    if (n > (*env)->GetArrayLength(env, dst)) n = (*env)->GetArrayLength(env, dst);
    (*env)->SetByteArrayRegion(env, dst, 0, n, (const jbyte *) d->jpeg);
    return n;
}

static jint cancelEffect(JNIEnv *env, jobject thiz, jint effect) {
    Doc *d = docOf(env, thiz);
    if (d == NULL || effect < 0 || effect >= EFFECTS) return -1;
    d->effect = effect;
    return DOC_DONE;
}

JNIEXPORT jint JNICALL Java_com_oppo_DocFb_OppoDocFb_cancelEyeEffect(JNIEnv *env, jobject thiz, jint effect) {
    return cancelEffect(env, thiz, effect);
}

JNIEXPORT jint JNICALL Java_com_oppo_DocFb_OppoDocFb_cancelLipEffect(JNIEnv *env, jobject thiz, jint effect) {
    return cancelEffect(env, thiz, effect);
}

/* Releases the picture; the handle answers no more calls. */
JNIEXPORT jint JNICALL Java_com_oppo_DocFb_OppoDocFb_cancelPerformDoc(JNIEnv *env, jobject thiz) {
    Doc *d = docOf(env, thiz);
    if (d == NULL) return -1;
    pthread_mutex_lock(&lock);
    free(d->jpeg);
    d->jpeg = NULL;
    d->used = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}
