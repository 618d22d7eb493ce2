/*
 * Stand-in for the phone's native GIF decoder library (libgifdecoder) behind com.oppo.Decoder.Movie.
 * The GIF's blocks are read here from the stream's bytes: the screen size, each frame's place,
 * delay and disposal. A frame's pixels come from the JVM's GIF reader (javax.imageio) and are laid
 * over the frames before it as the disposal methods say; the frame is handed back through Movie's
 * own createBitmap, scaled to the limit set last.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_MOVIES 64

typedef struct {
    int left, top, width, height;
    int delay;      /* ms */
    int disposal;
} Frame;

typedef struct {
    unsigned char *data;
    int length;
    int width, height;
    int count;
    Frame *frames;
    int limitWidth, limitHeight;
    jobject reader;     /* global ref of the JVM's GIF reader over the bytes */
    unsigned int *canvas;
    int canvasIndex;    /* the frame the canvas shows, -1 for none */
    unsigned int *saved;
    int open;
} Gif;

static Gif *sMovies[MAX_MOVIES];

static int u16(const unsigned char *p) {
    return p[0] | (p[1] << 8);
}

/* Steps over data sub-blocks; -1 if the data ends first. */
static int skipBlocks(const unsigned char *d, int n, int i) {
    while (i < n) {
        int size = d[i++];
        if (size == 0) return i;
        i += size;
    }
    return -1;
}

static int parse(Gif *g) {
    const unsigned char *d = g->data;
    int n = g->length;
    if (n < 13 || memcmp(d, "GIF8", 4) != 0) return 0;
    g->width = u16(d + 6);
    g->height = u16(d + 8);
    int i = 13;
    if (d[10] & 0x80) i += 3 * (1 << ((d[10] & 7) + 1));
    int capacity = 16, delay = 0, disposal = 0;
    g->frames = malloc(capacity * sizeof(Frame));
    while (i < n) {
        int b = d[i++];
        if (b == 0x3B) break;
        if (b == 0x21 && i < n) {
            int label = d[i++];
            if (label == 0xF9 && i + 5 < n) {
                disposal = (d[i + 1] >> 2) & 7;
                delay = u16(d + i + 2) * 10;
            }
            i = skipBlocks(d, n, i);
        } else if (b == 0x2C && i + 9 <= n) {
            if (g->count == capacity) {
                capacity *= 2;
                g->frames = realloc(g->frames, capacity * sizeof(Frame));
            }
            Frame *f = &g->frames[g->count++];
            f->left = u16(d + i);
            f->top = u16(d + i + 2);
            f->width = u16(d + i + 4);
            f->height = u16(d + i + 6);
            f->delay = delay;
            f->disposal = disposal;
            int packed = d[i + 8];
            i += 9;
            if (packed & 0x80) i += 3 * (1 << ((packed & 7) + 1));
            i = skipBlocks(d, n, i + 1);
            delay = 0;
            disposal = 0;
        } else {
            break;
        }
        if (i < 0) break;
    }
    return g->count > 0 && g->width > 0 && g->height > 0;
}

static int clearException(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 1;
    }
    return 0;
}

/* An ImageReader of the JVM for GIF, reading the given bytes. */
static jobject newReader(JNIEnv *env, Gif *g) {
    jclass imageIO = (*env)->FindClass(env, "javax/imageio/ImageIO");
    jmethodID readers = (*env)->GetStaticMethodID(env, imageIO, "getImageReadersByFormatName",
            "(Ljava/lang/String;)Ljava/util/Iterator;");
    jmethodID stream = (*env)->GetStaticMethodID(env, imageIO, "createImageInputStream",
            "(Ljava/lang/Object;)Ljavax/imageio/stream/ImageInputStream;");
    jobject it = (*env)->CallStaticObjectMethod(env, imageIO, readers, (*env)->NewStringUTF(env, "gif"));
    jclass iterator = (*env)->FindClass(env, "java/util/Iterator");
    jobject reader = (*env)->CallObjectMethod(env, it,
            (*env)->GetMethodID(env, iterator, "next", "()Ljava/lang/Object;"));
    jbyteArray bytes = (*env)->NewByteArray(env, g->length);
    (*env)->SetByteArrayRegion(env, bytes, 0, g->length, (const jbyte *) g->data);
    jclass bais = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
    jobject in = (*env)->NewObject(env, bais, (*env)->GetMethodID(env, bais, "<init>", "([B)V"), bytes);
    jobject iis = (*env)->CallStaticObjectMethod(env, imageIO, stream, in);
    jclass readerClass = (*env)->FindClass(env, "javax/imageio/ImageReader");
    (*env)->CallVoidMethod(env, reader, (*env)->GetMethodID(env, readerClass, "setInput",
            "(Ljava/lang/Object;)V"), iis);
    if (clearException(env)) return NULL;
    return (*env)->NewGlobalRef(env, reader);
}

/* Lays frame index over the canvas; 0 on failure. */
static int drawFrame(JNIEnv *env, Gif *g, int index) {
    Frame *f = &g->frames[index];
    jclass readerClass = (*env)->FindClass(env, "javax/imageio/ImageReader");
    jobject image = (*env)->CallObjectMethod(env, g->reader,
            (*env)->GetMethodID(env, readerClass, "read", "(I)Ljava/awt/image/BufferedImage;"), index);
    if (clearException(env) || image == NULL) return 0;
    jclass imageClass = (*env)->GetObjectClass(env, image);
    int w = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, imageClass, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, image, (*env)->GetMethodID(env, imageClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    (*env)->CallObjectMethod(env, image, (*env)->GetMethodID(env, imageClass, "getRGB",
            "(IIII[III)[I"), 0, 0, w, h, pixels, 0, w);
    if (clearException(env)) return 0;
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    if (f->disposal == 3) memcpy(g->saved, g->canvas, (size_t) g->width * g->height * 4);
    for (int y = 0; y < h && f->top + y < g->height; y++) {
        for (int x = 0; x < w && f->left + x < g->width; x++) {
            unsigned int c = (unsigned int) p[y * w + x];
            if (c >> 24) g->canvas[(f->top + y) * g->width + f->left + x] = c;
        }
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, JNI_ABORT);
    return 1;
}

/* Undoes a shown frame as its disposal says, before the next one is drawn. */
static void dispose(Gif *g, int index) {
    Frame *f = &g->frames[index];
    if (f->disposal == 2) {
        for (int y = f->top; y < f->top + f->height && y < g->height; y++) {
            for (int x = f->left; x < f->left + f->width && x < g->width; x++) {
                g->canvas[y * g->width + x] = 0;
            }
        }
    } else if (f->disposal == 3) {
        memcpy(g->canvas, g->saved, (size_t) g->width * g->height * 4);
    }
}

static Gif *get(JNIEnv *env, jobject movie) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, movie), "mNativeMovie", "I");
    int handle = (*env)->GetIntField(env, movie, field);
    return handle > 0 && handle <= MAX_MOVIES ? sMovies[handle - 1] : NULL;
}

static void closeGif(JNIEnv *env, Gif *g) {
    if (!g->open) return;
    g->open = 0;
    if (g->reader) (*env)->DeleteGlobalRef(env, g->reader);
    free(g->data);
    free(g->frames);
    free(g->canvas);
    free(g->saved);
    g->reader = NULL;
    g->data = NULL;
    g->frames = NULL;
    g->canvas = NULL;
    g->saved = NULL;
}

JNIEXPORT jobject JNICALL Java_com_oppo_Decoder_Movie_openInputStream(JNIEnv *env, jclass cls,
        jobject stream) {
    jclass streamClass = (*env)->FindClass(env, "java/io/InputStream");
    jmethodID read = (*env)->GetMethodID(env, streamClass, "read", "([B)I");
    jbyteArray buffer = (*env)->NewByteArray(env, 8192);
    Gif *g = calloc(1, sizeof(Gif));
    int capacity = 0;
    for (;;) {
        int n = (*env)->CallIntMethod(env, stream, read, buffer);
        if (clearException(env) || n < 0) break;
        if (g->length + n > capacity) {
            capacity = (g->length + n) * 2;
            g->data = realloc(g->data, capacity);
        }
        (*env)->GetByteArrayRegion(env, buffer, 0, n, (jbyte *) g->data + g->length);
        g->length += n;
    }
    g->open = 1;
    int slot = -1;
    for (int i = 0; i < MAX_MOVIES && slot < 0; i++) {
        if (sMovies[i] == NULL) slot = i;
    }
    if (slot < 0 || !parse(g) || (g->reader = newReader(env, g)) == NULL) {
        closeGif(env, g);
        free(g);
        return NULL;
    }
    g->canvas = calloc((size_t) g->width * g->height, 4);
    g->saved = calloc((size_t) g->width * g->height, 4);
    g->canvasIndex = -1;
    g->limitWidth = g->width;
    g->limitHeight = g->height;
    sMovies[slot] = g;
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(I)V"), slot + 1);
}

JNIEXPORT jint JNICALL Java_com_oppo_Decoder_Movie_getTotalFrameCount(JNIEnv *env, jobject thiz) {
    Gif *g = get(env, thiz);
    return g && g->open ? g->count : 0;
}

JNIEXPORT jboolean JNICALL Java_com_oppo_Decoder_Movie_isGifStream(JNIEnv *env, jobject thiz) {
    Gif *g = get(env, thiz);
    return g && g->open ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_oppo_Decoder_Movie_width(JNIEnv *env, jobject thiz) {
    Gif *g = get(env, thiz);
    return g ? g->width : 0;
}

JNIEXPORT jint JNICALL Java_com_oppo_Decoder_Movie_height(JNIEnv *env, jobject thiz) {
    Gif *g = get(env, thiz);
    return g ? g->height : 0;
}

JNIEXPORT jint JNICALL Java_com_oppo_Decoder_Movie_getFrameDuration(JNIEnv *env, jobject thiz,
        jint index) {
    Gif *g = get(env, thiz);
    return g && g->open && index >= 0 && index < g->count ? g->frames[index].delay : 0;
}

JNIEXPORT jobject JNICALL Java_com_oppo_Decoder_Movie_getFrameBitmap(JNIEnv *env, jobject thiz,
        jint index) {
    Gif *g = get(env, thiz);
    if (!g || !g->open || index < 0 || index >= g->count) return NULL;
    /* frames build on the ones before: go on from the canvas, or start again */
    if (index <= g->canvasIndex) {
        memset(g->canvas, 0, (size_t) g->width * g->height * 4);
        g->canvasIndex = -1;
    }
    while (g->canvasIndex < index) {
        if (g->canvasIndex >= 0) dispose(g, g->canvasIndex);
        if (!drawFrame(env, g, g->canvasIndex + 1)) return NULL;
        g->canvasIndex++;
    }
    int size = g->width * g->height;
    jintArray colors = (*env)->NewIntArray(env, size);
    (*env)->SetIntArrayRegion(env, colors, 0, size, (const jint *) g->canvas);
    jclass bitmapClass = (*env)->FindClass(env, "android/graphics/Bitmap");
    jclass configClass = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, configClass, (*env)->GetStaticFieldID(env,
            configClass, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapClass, (*env)->GetStaticMethodID(env,
            bitmapClass, "createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
            colors, g->width, g->height, argb);
    if (clearException(env) || bitmap == NULL) return NULL;
    jclass movieClass = (*env)->GetObjectClass(env, thiz);
    jobject scaled = (*env)->CallStaticObjectMethod(env, movieClass, (*env)->GetStaticMethodID(env,
            movieClass, "createBitmap", "(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;"),
            bitmap, g->limitWidth, g->limitHeight, JNI_TRUE);
    return clearException(env) ? NULL : scaled;
}

JNIEXPORT void JNICALL Java_com_oppo_Decoder_Movie_closeGif(JNIEnv *env, jobject thiz) {
    Gif *g = get(env, thiz);
    if (g) closeGif(env, g);
}

JNIEXPORT void JNICALL Java_com_oppo_Decoder_Movie_setLimitSize(JNIEnv *env, jobject thiz,
        jint width, jint height) {
    Gif *g = get(env, thiz);
    if (!g) return;
    g->limitWidth = width;
    g->limitHeight = height;
}

JNIEXPORT void JNICALL Java_com_oppo_Decoder_Movie_nativeDestructor(JNIEnv *env, jclass cls,
        jint handle) {
    if (handle <= 0 || handle > MAX_MOVIES || sMovies[handle - 1] == NULL) return;
    closeGif(env, sMovies[handle - 1]);
    free(sMovies[handle - 1]);
    sMovies[handle - 1] = NULL;
}
