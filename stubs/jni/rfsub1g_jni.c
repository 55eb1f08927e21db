/*
 * Stand-in for the rfsub1g_jni native library, the C side of Sub1GHzRfTransceiverSocket's bridge,
 * which can't be had here. One TCP socket to the transceiver server is a handle. Each call sends one
 * text line, "<name> <args>", and returns the status of the server's "= <status>" reply line; the
 * server's "chip <name>" and "rssi <n>" lines go to receiveChipName and receivePowerMeasRssi.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_HANDLES 65536
#define JNI(name) JNIEXPORT jint JNICALL \
    Java_com_dratavia_gollum_api_gollumandroidlib_Sub1GHzRfTransceiverSocket_native_1##name

struct conn {
    int fd;
    char buf[4096];
    size_t len;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int has_reply, reply, failed, rx_running;
    volatile int rx_stop;
    pthread_t rx;
    jobject obj;
};

static JavaVM *jvm;
static struct conn *conns[MAX_HANDLES];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static struct conn *find(jint h) {
    return h > 0 && h < MAX_HANDLES ? conns[h] : NULL;
}

/* 1: a line was read; 0: nothing came within timeout_ms (-1 waits); -1: the socket failed. */
static int read_line(struct conn *c, char *line, size_t size, int timeout_ms) {
    for (;;) {
        char *nl = memchr(c->buf, '\n', c->len);
        if (nl) {
            size_t n = (size_t)(nl - c->buf) < size ? (size_t)(nl - c->buf) : size - 1;
            memcpy(line, c->buf, n);
            line[n] = 0;
            c->len -= nl + 1 - c->buf;
            memmove(c->buf, nl + 1, c->len);
            return 1;
        }
        struct pollfd p = { c->fd, POLLIN, 0 };
        int r = poll(&p, 1, timeout_ms);
        if (r < 0 && errno == EINTR) continue;
        if (r == 0) return 0;
        if (r < 0 || c->len == sizeof c->buf) return -1;
        ssize_t got = read(c->fd, c->buf + c->len, sizeof c->buf - c->len);
        if (got <= 0) return -1;
        c->len += got;
    }
}

/* Hands a chip or rssi line to the Java object; returns 1 with its status for a reply line. */
static int handle_line(JNIEnv *env, jobject obj, const char *line, int *status) {
    if (strncmp(line, "= ", 2) == 0) {
        *status = atoi(line + 2);
        return 1;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    if (strncmp(line, "chip ", 5) == 0) {
        jstring name = (*env)->NewStringUTF(env, line + 5);
        (*env)->CallIntMethod(env, obj,
                (*env)->GetMethodID(env, cls, "receiveChipName", "(Ljava/lang/String;)I"), name);
        (*env)->DeleteLocalRef(env, name);
    } else if (strncmp(line, "rssi ", 5) == 0) {
        (*env)->CallIntMethod(env, obj,
                (*env)->GetMethodID(env, cls, "receivePowerMeasRssi", "(I)I"), atoi(line + 5));
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, cls);
    return 0;
}

static void *rx_loop(void *arg) {
    struct conn *c = arg;
    JNIEnv *env;
    char line[4096];
    int r = 0, status;
    (*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
    while (!c->rx_stop && (r = read_line(c, line, sizeof line, 50)) >= 0) {
        if (r > 0 && handle_line(env, c->obj, line, &status)) {
            pthread_mutex_lock(&c->lock);
            c->reply = status;
            c->has_reply = 1;
            pthread_cond_broadcast(&c->cond);
            pthread_mutex_unlock(&c->lock);
        }
    }
    pthread_mutex_lock(&c->lock);
    c->failed = r < 0;
    pthread_cond_broadcast(&c->cond);
    pthread_mutex_unlock(&c->lock);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Sends one command line and returns the status of its reply, or -1 when the socket fails. */
static jint call(JNIEnv *env, jobject obj, jint h, const char *fmt, ...) {
    struct conn *c = find(h);
    char line[4096];
    int status = -1;
    va_list ap;
    if (!c) return -1;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *cmd = malloc(n + 1);
    va_start(ap, fmt);
    vsnprintf(cmd, n + 1, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&c->lock);
    c->has_reply = 0;
    pthread_mutex_unlock(&c->lock);
    ssize_t sent = send(c->fd, cmd, n, MSG_NOSIGNAL);
    free(cmd);
    if (sent != n) return -1;
    if (c->rx_running) {
        pthread_mutex_lock(&c->lock);
        while (!c->has_reply && !c->failed) pthread_cond_wait(&c->cond, &c->lock);
        status = c->has_reply ? c->reply : -1;
        pthread_mutex_unlock(&c->lock);
        return status;
    }
    while (read_line(c, line, sizeof line, -1) > 0)
        if (handle_line(env, obj, line, &status)) return status;
    return -1;
}

JNI(server_1connect)(JNIEnv *env, jobject obj, jstring host, jint port) {
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(port) };
    const char *name = (*env)->GetStringUTFChars(env, host, NULL);
    int valid = inet_pton(AF_INET, name, &addr.sin_addr) == 1;
    (*env)->ReleaseStringUTFChars(env, host, name);
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (!valid || fd <= 0 || fd >= MAX_HANDLES
            || connect(fd, (struct sockaddr *)&addr, sizeof addr) < 0) {
        if (fd >= 0) close(fd);
        return -1;
    }
    struct conn *c = calloc(1, sizeof *c);
    c->fd = fd;
    pthread_mutex_init(&c->lock, NULL);
    pthread_cond_init(&c->cond, NULL);
    conns[fd] = c;
    return fd;
}

JNI(rxThreadInit)(JNIEnv *env, jobject obj, jint h) {
    struct conn *c = find(h);
    if (!c) return -1;
    if (c->rx_running) return 0;
    c->obj = (*env)->NewGlobalRef(env, obj);
    c->rx_stop = 0;
    c->failed = 0;
    if (pthread_create(&c->rx, NULL, rx_loop, c) != 0) {
        (*env)->DeleteGlobalRef(env, c->obj);
        return -1;
    }
    c->rx_running = 1;
    return 0;
}

JNI(rxThreadClose)(JNIEnv *env, jobject obj, jint h) {
    struct conn *c = find(h);
    if (!c) return -1;
    if (!c->rx_running) return 0;
    c->rx_stop = 1;
    pthread_join(c->rx, NULL);
    c->rx_running = 0;
    (*env)->DeleteGlobalRef(env, c->obj);
    return 0;
}

JNI(rfOpen)(JNIEnv *env, jobject obj, jint h) { return call(env, obj, h, "rfOpen\n"); }
JNI(rfClose)(JNIEnv *env, jobject obj, jint h) { return call(env, obj, h, "rfClose\n"); }
JNI(softResetChip)(JNIEnv *env, jobject obj, jint h) { return call(env, obj, h, "softResetChip\n"); }
JNI(hardResetChip)(JNIEnv *env, jobject obj, jint h) { return call(env, obj, h, "hardResetChip\n"); }

JNI(powerChip)(JNIEnv *env, jobject obj, jint h, jboolean on) {
    return call(env, obj, h, "powerChip %d\n", on ? 1 : 0);
}

JNI(setRfConfigPredefined)(JNIEnv *env, jobject obj, jint h, jint v) {
    return call(env, obj, h, "setRfConfigPredefined %d\n", v);
}

JNI(setFrequency)(JNIEnv *env, jobject obj, jint h, jint v) { return call(env, obj, h, "setFrequency %d\n", v); }
JNI(setOutputPower)(JNIEnv *env, jobject obj, jint h, jint v) { return call(env, obj, h, "setOutputPower %d\n", v); }
JNI(setBitRate)(JNIEnv *env, jobject obj, jint h, jint v) { return call(env, obj, h, "setBitRate %d\n", v); }
JNI(setModulation)(JNIEnv *env, jobject obj, jint h, jint v) { return call(env, obj, h, "setModulation %d\n", v); }

JNI(setFilterBandwidth)(JNIEnv *env, jobject obj, jint h, jint v) {
    return call(env, obj, h, "setFilterBandwidth %d\n", v);
}

JNI(send0)(JNIEnv *env, jobject obj, jint h, jint d) { return call(env, obj, h, "send0 %d\n", d); }
JNI(send1)(JNIEnv *env, jobject obj, jint h, jint d) { return call(env, obj, h, "send1 %d\n", d); }

JNI(sendByte)(JNIEnv *env, jobject obj, jint h, jbyte data, jint d) {
    return call(env, obj, h, "sendByte %d %d\n", data, d);
}

JNI(sendStream)(JNIEnv *env, jobject obj, jint h, jbyteArray data, jint length) {
    size_t n = length > 0 ? length : 0;
    jbyte *bytes = malloc(n + 1);
    char *hex = malloc(2 * n + 1);
    jint status = -1;
    (*env)->GetByteArrayRegion(env, data, 0, length, bytes);
    if (!(*env)->ExceptionCheck(env)) {
        for (size_t i = 0; i < n; i++) sprintf(hex + 2 * i, "%02x", (unsigned char)bytes[i]);
        hex[2 * n] = 0;
        status = call(env, obj, h, "sendStream %s %d\n", hex, length);
    }
    free(bytes);
    free(hex);
    return status;
}

JNI(sendJsFile)(JNIEnv *env, jobject obj, jint h, jstring file) {
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    jint status = call(env, obj, h, "sendJsFile %s\n", path);
    (*env)->ReleaseStringUTFChars(env, file, path);
    return status;
}

JNI(txFlush)(JNIEnv *env, jobject obj, jint h) { return call(env, obj, h, "txFlush\n"); }
JNI(rxFlush)(JNIEnv *env, jobject obj, jint h) { return call(env, obj, h, "rxFlush\n"); }
JNI(getTrxInfo)(JNIEnv *env, jobject obj, jint h) { return call(env, obj, h, "getTrxInfo\n"); }

JNI(PowerMeasStart)(JNIEnv *env, jobject obj, jint h, jint channel) {
    return call(env, obj, h, "PowerMeasStart %d\n", channel);
}

JNI(PowerMeasStop)(JNIEnv *env, jobject obj, jint h) { return call(env, obj, h, "PowerMeasStop\n"); }
