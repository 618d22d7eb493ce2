/*
 * Stand-in for the phone's native MPO library (libmpoapi) behind doc.MultiFocus.ntv.MpoImage and
 * MpoJpeg. The file's pictures are found through the MP extension of its first JPEG (the APP2 "MPF"
 * segment: its MP entries give each picture's size and offset), and each picture's size through
 * its frame header. Pixels come from the JVM's image decoder (javax.imageio). The picture that
 * covers a point is the one in focus there: the one with the most detail (luminance change) in a
 * small window around the point.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>

typedef struct Mpo Mpo;

typedef struct {
    Mpo *mpo;
    long offset;
    long size;
    int width, height, format;
    unsigned int *argb;     /* decoded on first use */
} Jpeg;

struct Mpo {
    unsigned char *data;
    long length;
    int count;
    Jpeg *jpegs;
};

static unsigned char *readFile(const char *path, long *length) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *length = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *data = malloc(*length > 0 ? *length : 1);
    if (fread(data, 1, *length, f) != (size_t) *length) {
        free(data);
        data = NULL;
    }
    fclose(f);
    return data;
}

static unsigned int be16(const unsigned char *p) {
    return (p[0] << 8) | p[1];
}

static unsigned int get16(const unsigned char *p, int little) {
    return little ? p[0] | (p[1] << 8) : be16(p);
}

static unsigned int get32(const unsigned char *p, int little) {
    return little ? p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned int) p[3] << 24)
            : ((unsigned int) p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3];
}

/* The JPEG's frame size and process (SOFn number); 0 if it has no frame header. */
static int readFrame(Jpeg *j) {
    const unsigned char *d = j->mpo->data + j->offset;
    long n = j->size, i = 2;
    if (n < 4 || d[0] != 0xFF || d[1] != 0xD8) return 0;
    while (i + 9 < n && d[i] == 0xFF) {
        int marker = d[i + 1];
        if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
            j->height = be16(d + i + 5);
            j->width = be16(d + i + 7);
            j->format = marker - 0xC0;
            return 1;
        }
        i += 2 + be16(d + i + 2);
    }
    return 0;
}

/* The pictures of the MP index in the first JPEG's APP2 "MPF" segment; 0 if there is none. */
static int parse(Mpo *m) {
    const unsigned char *d = m->data;
    long n = m->length, i = 2;
    if (n < 4 || d[0] != 0xFF || d[1] != 0xD8) return 0;
    while (i + 4 < n && d[i] == 0xFF && d[i + 1] != 0xDA) {
        long length = be16(d + i + 2);
        if (d[i + 1] == 0xE2 && length > 16 && i + 2 + length <= n && memcmp(d + i + 4, "MPF\0", 4) == 0) {
            const unsigned char *tiff = d + i + 8;
            long tiffLength = length - 6;
            int little = tiff[0] == 'I';
            long ifd = get32(tiff + 4, little);
            if (ifd + 2 > tiffLength) return 0;
            int entries = get16(tiff + ifd, little);
            long list = -1;
            for (int e = 0; e < entries && ifd + 2 + e * 12 + 12 <= tiffLength; e++) {
                const unsigned char *entry = tiff + ifd + 2 + e * 12;
                int tag = get16(entry, little);
                if (tag == 0xB001) m->count = get32(entry + 8, little);
                if (tag == 0xB002) list = get32(entry + 8, little);
            }
            if (m->count <= 0 || list < 0 || list + m->count * 16 > tiffLength) return 0;
            m->jpegs = calloc(m->count, sizeof(Jpeg));
            for (int k = 0; k < m->count; k++) {
                const unsigned char *e = tiff + list + k * 16;
                Jpeg *j = &m->jpegs[k];
                j->mpo = m;
                j->size = get32(e + 4, little);
                j->offset = k == 0 ? 0 : (tiff - d) + (long) get32(e + 8, little);
                if (j->offset + j->size > n || !readFrame(j)) return 0;
            }
            return 1;
        }
        i += 2 + length;
    }
    return 0;
}

static void release(Mpo *m) {
    if (!m) return;
    for (int k = 0; m->jpegs && k < m->count; k++) free(m->jpegs[k].argb);
    free(m->jpegs);
    free(m->data);
    free(m);
}

static Mpo *openMpo(const char *path) {
    Mpo *m = calloc(1, sizeof(Mpo));
    m->data = readFile(path, &m->length);
    if (!m->data || !parse(m)) {
        release(m);
        return NULL;
    }
    return m;
}

static int clearException(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* The picture's ARGB pixels, decoded by the JVM's image decoder on first use. */
static unsigned int *pixels(JNIEnv *env, Jpeg *j) {
    if (j->argb) return j->argb;
    jbyteArray bytes = (*env)->NewByteArray(env, j->size);
    (*env)->SetByteArrayRegion(env, bytes, 0, j->size, (const jbyte *) j->mpo->data + j->offset);
    jclass bais = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
    jobject in = (*env)->NewObject(env, bais, (*env)->GetMethodID(env, bais, "<init>", "([B)V"), bytes);
    jclass imageIO = (*env)->FindClass(env, "javax/imageio/ImageIO");
    jobject image = (*env)->CallStaticObjectMethod(env, imageIO, (*env)->GetStaticMethodID(env, imageIO,
            "read", "(Ljava/io/InputStream;)Ljava/awt/image/BufferedImage;"), in);
    if (clearException(env) || image == NULL) return NULL;
    jclass imageClass = (*env)->GetObjectClass(env, image);
    int w = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, imageClass, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, imageClass, "getHeight", "()I"));
    if (w != j->width || h != j->height) return NULL;
    jintArray argb = (*env)->NewIntArray(env, w * h);
    (*env)->CallObjectMethod(env, image, (*env)->GetMethodID(env, imageClass, "getRGB",
            "(IIII[III)[I"), 0, 0, w, h, argb, 0, w);
    if (clearException(env)) return NULL;
    j->argb = malloc((size_t) w * h * 4);
    (*env)->GetIntArrayRegion(env, argb, 0, w * h, (jint *) j->argb);
    return j->argb;
}

static int luminance(unsigned int c) {
    return (((c >> 16) & 0xFF) * 3 + ((c >> 8) & 0xFF) * 6 + (c & 0xFF)) / 10;
}

/* The detail around (x, y): the luminance change between neighbours in a small window. */
static long detail(unsigned int *p, int w, int h, int x, int y) {
    int r = (w < h ? w : h) / 16;
    if (r < 4) r = 4;
    long sum = 0;
    for (int yy = y - r; yy < y + r; yy++) {
        for (int xx = x - r; xx < x + r; xx++) {
            if (xx < 0 || yy < 0 || xx + 1 >= w || yy + 1 >= h) continue;
            int l = luminance(p[yy * w + xx]);
            sum += abs(l - luminance(p[yy * w + xx + 1])) + abs(l - luminance(p[(yy + 1) * w + xx]));
        }
    }
    return sum;
}

static Mpo *getImage(JNIEnv *env, jobject thiz) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativePtr", "J");
    return (Mpo *) (intptr_t) (*env)->GetLongField(env, thiz, field);
}

static Jpeg *getJpeg(JNIEnv *env, jobject thiz) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativePtr", "J");
    return (Jpeg *) (intptr_t) (*env)->GetLongField(env, thiz, field);
}

/* A Java object of the given class whose mNativePtr is ptr. */
static jobject wrap(JNIEnv *env, const char *className, void *ptr) {
    jclass cls = (*env)->FindClass(env, className);
    jobject object = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetLongField(env, object, (*env)->GetFieldID(env, cls, "mNativePtr", "J"),
            (jlong) (intptr_t) ptr);
    return object;
}

JNIEXPORT jobject JNICALL Java_doc_MultiFocus_ntv_MpoImage_Open(JNIEnv *env, jclass cls, jstring path) {
    if (path == NULL) return NULL;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Mpo *m = openMpo(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return m ? wrap(env, "doc/MultiFocus/ntv/MpoImage", m) : NULL;
}

JNIEXPORT jboolean JNICALL Java_doc_MultiFocus_ntv_MpoImage_IsMpo(JNIEnv *env, jclass cls, jstring path) {
    if (path == NULL) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    Mpo *m = openMpo(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    release(m);
    return m ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_doc_MultiFocus_ntv_MpoImage_GetWidth(JNIEnv *env, jobject thiz) {
    Mpo *m = getImage(env, thiz);
    return m ? m->jpegs[0].width : 0;
}

JNIEXPORT jint JNICALL Java_doc_MultiFocus_ntv_MpoImage_GetHeight(JNIEnv *env, jobject thiz) {
    Mpo *m = getImage(env, thiz);
    return m ? m->jpegs[0].height : 0;
}

JNIEXPORT jint JNICALL Java_doc_MultiFocus_ntv_MpoImage_GetJpegCount(JNIEnv *env, jobject thiz) {
    Mpo *m = getImage(env, thiz);
    return m ? m->count : 0;
}

JNIEXPORT jobject JNICALL Java_doc_MultiFocus_ntv_MpoImage_GetJpegAt(JNIEnv *env, jobject thiz, jint index) {
    Mpo *m = getImage(env, thiz);
    if (!m || index < 0 || index >= m->count) return NULL;
    return wrap(env, "doc/MultiFocus/ntv/MpoJpeg", &m->jpegs[index]);
}

/* The picture in focus at (x, y) of the first picture's coordinates. */
JNIEXPORT jobject JNICALL Java_doc_MultiFocus_ntv_MpoImage_GetJpeg(JNIEnv *env, jobject thiz, jint x, jint y) {
    Mpo *m = getImage(env, thiz);
    if (!m) return NULL;
    int best = 0;
    long bestDetail = -1;
    for (int k = 0; k < m->count; k++) {
        Jpeg *j = &m->jpegs[k];
        unsigned int *p = pixels(env, j);
        if (!p) continue;
        long d = detail(p, j->width, j->height, (int) ((long) x * j->width / m->jpegs[0].width),
                (int) ((long) y * j->height / m->jpegs[0].height));
        if (d > bestDetail) {
            bestDetail = d;
            best = k;
        }
    }
    return wrap(env, "doc/MultiFocus/ntv/MpoJpeg", &m->jpegs[best]);
}

JNIEXPORT void JNICALL Java_doc_MultiFocus_ntv_MpoImage_Release(JNIEnv *env, jobject thiz) {
    release(getImage(env, thiz));
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mNativePtr", "J");
    (*env)->SetLongField(env, thiz, field, 0);
}

JNIEXPORT jint JNICALL Java_doc_MultiFocus_ntv_MpoJpeg_GetFormat(JNIEnv *env, jobject thiz) {
    Jpeg *j = getJpeg(env, thiz);
    return j ? j->format : -1;
}

JNIEXPORT jint JNICALL Java_doc_MultiFocus_ntv_MpoJpeg_GetWidth(JNIEnv *env, jobject thiz) {
    Jpeg *j = getJpeg(env, thiz);
    return j ? j->width : 0;
}

JNIEXPORT jint JNICALL Java_doc_MultiFocus_ntv_MpoJpeg_GetHeight(JNIEnv *env, jobject thiz) {
    Jpeg *j = getJpeg(env, thiz);
    return j ? j->height : 0;
}

/* Bytes of ARGB pixels for a region of rx x ry at the zoom ratio. */
JNIEXPORT jint JNICALL Java_doc_MultiFocus_ntv_MpoJpeg_GetPixelBufferSize(JNIEnv *env, jobject thiz,
        jint rx, jint ry, jfloat zoomRatio) {
    return (jint) (rx * zoomRatio) * (jint) (ry * zoomRatio) * 4;
}

/* The region (x, y, width, height) of the picture, scaled by zoomRatio, into the bitmap's top-left;
 * 0 when done. */
JNIEXPORT jint JNICALL Java_doc_MultiFocus_ntv_MpoJpeg_CopyPixels(JNIEnv *env, jobject thiz,
        jint x, jint y, jint width, jint height, jfloat zoomRatio, jobject bitmap) {
    Jpeg *j = getJpeg(env, thiz);
    if (!j || bitmap == NULL || zoomRatio <= 0) return -4;
    unsigned int *p = pixels(env, j);
    if (!p) return -1;
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    int bw = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int bh = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    int ow = (int) (width * zoomRatio), oh = (int) (height * zoomRatio);
    if (ow > bw) ow = bw;
    if (oh > bh) oh = bh;
    if (ow <= 0 || oh <= 0) return -4;
    jint *out = malloc((size_t) ow * oh * 4);
    for (int dy = 0; dy < oh; dy++) {
        int sy = y + (int) (dy / zoomRatio);
        for (int dx = 0; dx < ow; dx++) {
            int sx = x + (int) (dx / zoomRatio);
            out[dy * ow + dx] = sx < j->width && sy < j->height && sx >= 0 && sy >= 0
                    ? (jint) p[sy * j->width + sx] : 0;
        }
    }
    jintArray array = (*env)->NewIntArray(env, ow * oh);
    (*env)->SetIntArrayRegion(env, array, 0, ow * oh, out);
    free(out);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "setPixels", "([IIIIIII)V"),
            array, 0, ow, 0, 0, ow, oh);
    return clearException(env) ? -1 : 0;
}

JNIEXPORT jboolean JNICALL Java_doc_MultiFocus_ntv_MpoJpeg_Save(JNIEnv *env, jobject thiz, jstring path) {
    Jpeg *j = getJpeg(env, thiz);
    if (!j || path == NULL) return JNI_FALSE;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) return JNI_FALSE;
    size_t written = fwrite(j->mpo->data + j->offset, 1, j->size, f);
    return fclose(f) == 0 && written == (size_t) j->size ? JNI_TRUE : JNI_FALSE;
}
