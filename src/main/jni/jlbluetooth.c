/*
 * libjlbluetooth: the command protocol between the app and the speaker box (JNI side of
 * com.jieli.bluetooth.rcsp.JL_BluetoothRcspCommunication, ...DeviceMusic and ...Light).
 *
 * Wire layout. Every packet, whichever way it goes:
 *
 *   offset     size  field
 *   0          3     FE DC BA       start
 *   3          1     type           0 command (app -> box), 1 reply (box -> app), 2 push (box -> app)
 *   4          1     seq            sequence number of a command; its reply repeats it; 0 in a push
 *   5          1     n              length of the command field
 *   6          2     m              length of the payload, big-endian
 *   8          n     command field  the command bytes; in a reply: status (0 = ok), value
 *   8+n        m     payload
 *   8+n+m      1     checksum       sum of bytes 3 .. 7+n+m, low 8 bits
 *   9+n+m      1     EF             end
 *
 * All numbers are big-endian. Reply status: 0 done, 1 refused (value 32: no card or disk);
 * made here: 3 no reply in time (STATUS_TIMEOUT), 5 could not be sent (STATUS_SEND_FAILED).
 *
 * Command bytes, as the Java side builds them:
 *   {-128} version (reply value = version), {-123} mode get (reply payload = {mode}),
 *   {-124, mode} mode set, {-127, 1} / {-126, 1} volume up / down, {-125, v} volume set,
 *   {-120, op, preset mask[, 10 bands]} EQ (op 0 select, 1 set, 2 save, 3 reset, 4 next),
 *   {-112} inquiry (reply value 0: nothing new), {1, mode, group, sub[, arg...]} per mode.
 *   Modes: 0-based in {-124, mode} and the mode get reply, 1-based in {1, mode, ...}.
 *   Built here: attributes {1, mode, 1} + attribute ids (4 bytes each; none: all of the mode);
 *   folder {1, mode, -2} + start(2) count(2) cache(1) cluster path (4 each);
 *   play file {1, mode, -3} + cluster path (4 each);
 *   light {1, mode, 2, lightMode} + attribute entries LBRI LEFF LWHI LRED LGRR LBLU (those given);
 *   light scene {1, mode, 3, scene} + attribute entries LWHI LRED LGRR LBLU LBRI LBLK.
 * Pushes from the box: {1, mode, group, value} play states, {-124, mode} mode changed,
 *   {-119, on} light on/off, {1, mode, 0, 0} + attribute entries (values),
 *   {1, mode, -2, 0} + a folder listing.
 * Attribute entry: id(4, four ASCII characters, as ATTR() in JL_BluetoothRcspBase) len(2) value.
 *   Numbers are 4-byte ints (a list of numbers: one after another); EQVL is 6 x 10 signed bytes;
 *   EQSL and EQCU are preset masks; FILN is encoding(1: 0 UTF-16LE, 1 GBK) + name; MODI is
 *   len(1) + ASCII name, per mode; FMTF lists the saved channels' frequencies.
 * Folder listing: start(2) count(2), then count entries: regular file(1: 0 folder, 1 file)
 *   cluster(4) encoding(1) len(1) name. The first entry is the folder itself.
 *
 * A reply goes to the respond its command left: onCommandDataRespond when it has a payload, else
 * onCommandCswRespond(status, value). A command unanswered at the second commandListTimeoutCheck
 * after it was sent gets onCommandCswRespond(STATUS_TIMEOUT, first command byte & 0xFF).
 *
 * Every protocol call (all but getFileInfoItems and the module and log calls) runs on the work
 * thread of its JL_BluetoothRcsp, so the protocol state (commands waiting for a reply, bytes of a
 * packet not complete yet) is kept per thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) Java_com_jieli_bluetooth_rcsp_JL_1BluetoothRcsp##cls##_##name

#define TYPE_COMMAND 0
#define TYPE_REPLY 1
#define TYPE_PUSH 2
#define HEAD_LEN 8
#define MAX_PENDING 64
#define STATUS_SEND_FAILED 5   /* the Java side answers the respond itself */
#define STATUS_TIMEOUT 3
#define TIMEOUT_CHECKS 2

#define ATTR(s) ((int)((unsigned)(s)[0] << 24 | (s)[1] << 16 | (s)[2] << 8 | (s)[3]))

struct pending {
    int used;
    int seq;
    int checks;     /* timeout checks seen */
    int command;    /* first command byte */
    jobject respond; /* global ref, may be NULL */
};

struct state {
    int seq;
    struct pending pending[MAX_PENDING];
    unsigned char *buf; /* received bytes not handled yet */
    int len, cap;
};

static pthread_key_t state_key;
static pthread_once_t state_once = PTHREAD_ONCE_INIT;
static int log_status;

#define LOG(...) do { if (log_status) { fprintf(stderr, "jlbluetooth: " __VA_ARGS__); fputc('\n', stderr); } } while (0)

/* the global refs of a thread that ended cannot be released without its JNIEnv */
static void free_state(void *p) {
    struct state *s = p;
    free(s->buf);
    free(s);
}

static void make_key(void) { pthread_key_create(&state_key, free_state); }

static struct state *get_state(void) {
    pthread_once(&state_once, make_key);
    struct state *s = pthread_getspecific(state_key);
    if (!s) {
        s = calloc(1, sizeof *s);
        pthread_setspecific(state_key, s);
    }
    return s;
}

/* ---- a growing byte buffer for building packets and payloads ---- */

struct bytes { unsigned char *p; int len, cap; };

static void put(struct bytes *b, const void *src, int n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 16;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->len, src, n);
    b->len += n;
}

static void put8(struct bytes *b, int v) { unsigned char c = v; put(b, &c, 1); }
static void put16(struct bytes *b, int v) { put8(b, v >> 8); put8(b, v); }
static void put32(struct bytes *b, int v) { put16(b, v >> 16); put16(b, v); }

static int get16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static int get32(const unsigned char *p) { return (int)((unsigned)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]); }

/* ints of a Java array, 4 bytes each */
static void put_ints(JNIEnv *env, struct bytes *b, jintArray a) {
    jsize n = (*env)->GetArrayLength(env, a);
    jint *v = (*env)->GetIntArrayElements(env, a, NULL);
    for (jsize i = 0; i < n; i++) put32(b, v[i]);
    (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
}

/* an attribute entry whose value is the ints of a; nothing when a is null */
static void put_attr_ints(JNIEnv *env, struct bytes *b, const char *id, jintArray a) {
    if (!a) return;
    put32(b, ATTR(id));
    put16(b, (*env)->GetArrayLength(env, a) * 4);
    put_ints(env, b, a);
}

static jbyteArray new_bytes(JNIEnv *env, const unsigned char *p, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)p);
    return a;
}

/* ---- sending ---- */

/* Packs and writes a command and keeps its respond until the reply; 0, or STATUS_SEND_FAILED */
static int send_command(JNIEnv *env, jobject thiz, jobject respond,
                        const unsigned char *cmd, int n, const unsigned char *data, int m) {
    struct state *s = get_state();
    struct pending *slot = NULL;
    for (int i = 0; i < MAX_PENDING && !slot; i++)
        if (!s->pending[i].used) slot = &s->pending[i];
    if (n <= 0 || n > 255 || m > 0xFFFF || !slot) return STATUS_SEND_FAILED;

    s->seq = s->seq % 255 + 1;
    struct bytes b = {0};
    put(&b, "\xFE\xDC\xBA", 3);
    put8(&b, TYPE_COMMAND);
    put8(&b, s->seq);
    put8(&b, n);
    put16(&b, m);
    put(&b, cmd, n);
    if (m) put(&b, data, m);
    int sum = 0;
    for (int i = 3; i < b.len; i++) sum += b.p[i];
    put8(&b, sum);
    put8(&b, 0xEF);

    LOG("send seq %d command %d, %d data bytes", s->seq, (signed char)cmd[0], m);
    jbyteArray packet = new_bytes(env, b.p, b.len);
    free(b.p);
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "sendDataToDevice", "([B)I");
    jint ret = (*env)->CallIntMethod(env, thiz, mid, packet);
    (*env)->DeleteLocalRef(env, packet);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);   /* wrong thread: the command is not sent */
        (*env)->ExceptionClear(env);
        return STATUS_SEND_FAILED;
    }
    if (ret != 0) return STATUS_SEND_FAILED;

    slot->used = 1;
    slot->seq = s->seq;
    slot->checks = 0;
    slot->command = cmd[0];
    slot->respond = respond ? (*env)->NewGlobalRef(env, respond) : NULL;
    return 0;
}

static int send_bytes(JNIEnv *env, jobject thiz, jobject respond, const unsigned char *cmd, int n, struct bytes *data) {
    int ret = send_command(env, thiz, respond, cmd, n, data->p, data->len);
    free(data->p);
    return ret;
}

static void drop(JNIEnv *env, struct pending *p) {
    if (p->respond) (*env)->DeleteGlobalRef(env, p->respond);
    memset(p, 0, sizeof *p);
}

/* ---- receiving ---- */

static void call_int(JNIEnv *env, jobject thiz, const char *name, int v) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, name, "(I)V"), v);
    (*env)->DeleteLocalRef(env, cls);
}

static void call_obj(JNIEnv *env, jobject thiz, const char *name, const char *sig, jobject o) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, name, sig), o);
    (*env)->DeleteLocalRef(env, cls);
}

static jobject new_object(JNIEnv *env, const char *class_name) {
    jclass cls = (*env)->FindClass(env, class_name);
    jobject o = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->DeleteLocalRef(env, cls);
    return o;
}

static void list_add(JNIEnv *env, jobject list, jobject item) {
    jclass cls = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z"), item);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, item);
}

static jstring java_string(JNIEnv *env, jobject thiz, const unsigned char *p, int n, int encoding) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getJavaString", "([BI)Ljava/lang/String;");
    jbyteArray a = new_bytes(env, p, n);
    jstring str = (*env)->CallObjectMethod(env, thiz, mid, a, encoding);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, cls);
    return str;
}

/* a folder listing as a List of JL_FileInfoItem */
static jobject file_items(JNIEnv *env, jobject thiz, const unsigned char *p, int len) {
    jobject list = new_object(env, "java/util/ArrayList");
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID create = (*env)->GetMethodID(env, cls, "createFileInfoItem", "(Ljava/lang/String;II)Ljava/lang/Object;");
    (*env)->DeleteLocalRef(env, cls);
    int count = len >= 4 ? get16(p + 2) : 0;
    int at = 4;
    for (int i = 0; i < count && at + 7 <= len && !(*env)->ExceptionCheck(env); i++) {
        int name_len = p[at + 6];
        if (at + 7 + name_len > len) break;
        jstring name = java_string(env, thiz, p + at + 7, name_len, p[at + 5]);
        jobject item = (*env)->CallObjectMethod(env, thiz, create, name, get32(p + at + 1), p[at]);
        (*env)->DeleteLocalRef(env, name);
        list_add(env, list, item);
        at += 7 + name_len;
    }
    return list;
}

/* attribute ids whose value is one number, and the callback that takes it */
static const char *const int_attrs[][2] = {
    {"MVOL", "onDeviceMaxVolumeCallback"},
    {"CVOL", "onDeviceCurrentVolumeCallback"},
    {"EQCU", "onDeviceCurrentEQCallback"},
    {"FMCF", "onDeviceCurrentChannelCallback"},
    {"FMCP", "onDeviceCurrentFreqCallback"},
    {"LMOD", "onDeviceLightModeCallback"},
    {"LBRI", "onDeviceLightModeBrightCallback"},
    {"LEFF", "onDeviceLightModeEffectsCallback"},
    {"LRED", "onDeviceLightColorRedCallback"},
    {"LGRR", "onDeviceLightColorGreenCallback"},
    {"LBLU", "onDeviceLightColorBlueCallback"},
    {"CLUS", "onDeviceMusicCurrentFileClusterNumberCallback"},
    {"CDEV", "onDeviceMusicDeviceIndexNumCallback"},
    {"CURF", "onDeviceMusicPlayFileIndexNumCallback"},
    {"TOTF", "onDeviceMusicFileTotalNumCallback"},
    {"CURT", "onDeviceMusicCurrentPlayTimeCallback"},
    {"SATT", "onDeviceMusicStartTimeCallback"},
    {"TOTT", "onDeviceMusicTotalTimeCallback"},
    {"PLMD", "onDeviceMusicPlayModeCallback"},
    {"PLCU", "onDeviceMusicCurrentPlayModeCallback"},
};

/* hands each attribute entry of a push to its callback */
static void attributes(JNIEnv *env, jobject thiz, const unsigned char *p, int len) {
    jobject eq_values = NULL;
    int eq_sl = 0, has_eq = 0;
    for (int at = 0; at + 6 <= len && !(*env)->ExceptionCheck(env);) {
        int id = get32(p + at), n = get16(p + at + 4);
        const unsigned char *v = p + at + 6;
        at += 6 + n;
        if (at > len) break;
        for (size_t i = 0; i < sizeof int_attrs / sizeof int_attrs[0]; i++)
            if (id == ATTR(int_attrs[i][0]) && n >= 4) call_int(env, thiz, int_attrs[i][1], get32(v));
        if (id == ATTR("EQSL") && n >= 4) {
            eq_sl = get32(v);
            has_eq = 1;
        } else if (id == ATTR("EQVL")) {
            eq_values = new_object(env, "java/util/ArrayList");
            for (int k = 0; k + 10 <= n; k += 10) {
                jint bands[10];
                for (int j = 0; j < 10; j++) bands[j] = (signed char)v[k + j];
                jintArray a = (*env)->NewIntArray(env, 10);
                (*env)->SetIntArrayRegion(env, a, 0, 10, bands);
                list_add(env, eq_values, a);
            }
            has_eq = 1;
        } else if (id == ATTR("FMTF")) {
            jobject channels = new_object(env, "android/util/SparseIntArray");
            jclass cls = (*env)->GetObjectClass(env, channels);
            jmethodID put_mid = (*env)->GetMethodID(env, cls, "put", "(II)V");
            for (int k = 0; k + 4 <= n; k += 4) (*env)->CallVoidMethod(env, channels, put_mid, k / 4 + 1, get32(v + k));
            call_obj(env, thiz, "onDeviceChannelListCallback", "(Landroid/util/SparseIntArray;)V", channels);
            (*env)->DeleteLocalRef(env, cls);
            (*env)->DeleteLocalRef(env, channels);
        } else if (id == ATTR("FILN") && n >= 1) {
            jstring name = java_string(env, thiz, v + 1, n - 1, v[0]);
            call_obj(env, thiz, "onDeviceMusicPlayFileNameCallback", "(Ljava/lang/String;)V", name);
            (*env)->DeleteLocalRef(env, name);
        } else if (id == ATTR("MODI")) {
            jobject names = new_object(env, "java/util/ArrayList");
            char name[256];
            for (int k = 0; k < n && k + 1 + v[k] <= n; k += 1 + v[k]) {
                memcpy(name, v + k + 1, v[k]);
                name[v[k]] = 0;
                list_add(env, names, (*env)->NewStringUTF(env, name));
            }
            call_obj(env, thiz, "onDeviceModeListCallback", "(Ljava/util/List;)V", names);
            (*env)->DeleteLocalRef(env, names);
        }
    }
    if (has_eq && !(*env)->ExceptionCheck(env)) {
        if (!eq_values) eq_values = new_object(env, "java/util/ArrayList");
        jclass cls = (*env)->GetObjectClass(env, thiz);
        (*env)->CallVoidMethod(env, thiz, (*env)->GetMethodID(env, cls, "onDeviceEQValuesCallback", "(ILjava/util/List;)V"),
                               eq_sl, eq_values);
        (*env)->DeleteLocalRef(env, cls);
    }
    if (eq_values) (*env)->DeleteLocalRef(env, eq_values);
}

static void reply(JNIEnv *env, jobject thiz, int seq, const unsigned char *cmd, int n, const unsigned char *data, int m) {
    struct state *s = get_state();
    for (int i = 0; i < MAX_PENDING; i++) {
        struct pending *p = &s->pending[i];
        if (!p->used || p->seq != seq) continue;
        jobject respond = p->respond ? (*env)->NewLocalRef(env, p->respond) : NULL;
        drop(env, p);
        if (!respond) return;
        jclass cls = (*env)->GetObjectClass(env, thiz);
        if (m > 0) {
            jbyteArray a = new_bytes(env, data, m);
            (*env)->CallIntMethod(env, thiz, (*env)->GetMethodID(env, cls, "onCommandDataRespond", "(Ljava/lang/Object;[B)I"), respond, a);
            (*env)->DeleteLocalRef(env, a);
        } else {
            (*env)->CallIntMethod(env, thiz, (*env)->GetMethodID(env, cls, "onCommandCswRespond", "(Ljava/lang/Object;II)I"),
                                  respond, n > 0 ? cmd[0] : 0, n > 1 ? cmd[1] : 0);
        }
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, respond);
        return;
    }
    LOG("reply seq %d: no command waits for it", seq);
}

static void push(JNIEnv *env, jobject thiz, const unsigned char *cmd, int n, const unsigned char *data, int m) {
    if (n >= 3 && cmd[0] == 1 && (signed char)cmd[2] == -2) {
        jobject items = file_items(env, thiz, data, m);
        call_obj(env, thiz, "onDeviceMusicDirInfoCallback", "(Ljava/util/List;)V", items);
        (*env)->DeleteLocalRef(env, items);
        return;
    }
    if (n >= 3 && cmd[0] == 1 && cmd[2] == 0) attributes(env, thiz, data, m);
    if ((*env)->ExceptionCheck(env)) return;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jbyteArray c = new_bytes(env, cmd, n), d = new_bytes(env, data, m);
    (*env)->CallIntMethod(env, thiz, (*env)->GetMethodID(env, cls, "onDeviceCommand", "([B[B)I"), c, d);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, d);
    (*env)->DeleteLocalRef(env, cls);
}

/* ---- JL_BluetoothRcspCommunication ---- */

JNIEXPORT jint JNICALL FN(Communication, jniModuleInitialize)(JNIEnv *env, jobject thiz) {
    pthread_once(&state_once, make_key);
    return 0;
}

/* the state is freed with the work thread that holds it */
JNIEXPORT void JNICALL FN(Communication, jniModuleFinalize)(JNIEnv *env, jobject thiz) { }

JNIEXPORT jint JNICALL FN(Communication, jniSetLogStatus)(JNIEnv *env, jobject thiz, jint status) {
    log_status = status;
    return 0;
}

/* writeAfterWaitingRespond: the Java side always passes false; every command is written at once */
JNIEXPORT jint JNICALL FN(Communication, sendCommandToDevice)(JNIEnv *env, jobject thiz, jobject respond,
        jboolean writeAfterWaitingRespond, jbyteArray command, jbyteArray data) {
    if (!command) return STATUS_SEND_FAILED;
    jsize n = (*env)->GetArrayLength(env, command), m = data ? (*env)->GetArrayLength(env, data) : 0;
    unsigned char *cmd = malloc(n + 1), *payload = malloc(m + 1);
    (*env)->GetByteArrayRegion(env, command, 0, n, (jbyte *)cmd);
    if (m) (*env)->GetByteArrayRegion(env, data, 0, m, (jbyte *)payload);
    int ret = send_command(env, thiz, respond, cmd, n, payload, m);
    free(cmd);
    free(payload);
    return ret;
}

/* Takes bytes as they arrive and hands on every packet completed; returns how many */
JNIEXPORT jint JNICALL FN(Communication, handleReceivedData)(JNIEnv *env, jobject thiz, jbyteArray data) {
    struct state *s = get_state();
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    if (s->len + n > s->cap) {
        s->cap = (s->len + n) * 2;
        s->buf = realloc(s->buf, s->cap);
    }
    if (n) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)s->buf + s->len);
    s->len += n;

    int handled = 0, at = 0;
    while (!(*env)->ExceptionCheck(env)) {
        while (at + 3 <= s->len && memcmp(s->buf + at, "\xFE\xDC\xBA", 3)) at++;
        if (at + HEAD_LEN > s->len) break;
        unsigned char *p = s->buf + at;
        int cn = p[5], m = get16(p + 6), total = HEAD_LEN + cn + m + 2;
        if (at + total > s->len) break;
        int sum = 0;
        for (int i = 3; i < HEAD_LEN + cn + m; i++) sum += p[i];
        if ((sum & 0xFF) != p[total - 2] || p[total - 1] != 0xEF) {
            LOG("bad packet dropped");
            at++;
            continue;
        }
        /* the Java methods called only post work, so nothing comes back here meanwhile */
        LOG("received type %d seq %d", p[3], p[4]);
        if (p[3] == TYPE_REPLY) reply(env, thiz, p[4], p + HEAD_LEN, cn, p + HEAD_LEN + cn, m);
        else if (p[3] == TYPE_PUSH) push(env, thiz, p + HEAD_LEN, cn, p + HEAD_LEN + cn, m);
        at += total;
        handled++;
    }
    /* keep a partial start ("FE", "FE DC") and anything after a header */
    while (at < s->len && s->len - at < 3 && memcmp(s->buf + at, "\xFE\xDC\xBA", s->len - at)) at++;
    memmove(s->buf, s->buf + at, s->len - at);
    s->len -= at;
    return handled;
}

/* Answers every command unanswered since the previous check with STATUS_TIMEOUT; returns how many */
JNIEXPORT jint JNICALL FN(Communication, commandListTimeoutCheck)(JNIEnv *env, jobject thiz) {
    struct state *s = get_state();
    int timed_out = 0;
    for (int i = 0; i < MAX_PENDING && !(*env)->ExceptionCheck(env); i++) {
        struct pending *p = &s->pending[i];
        if (!p->used || ++p->checks < TIMEOUT_CHECKS) continue;
        LOG("command %d seq %d timed out", (signed char)p->command, p->seq);
        jobject respond = p->respond ? (*env)->NewLocalRef(env, p->respond) : NULL;
        int command = p->command & 0xFF;
        drop(env, p);
        timed_out++;
        if (!respond) continue;
        jclass cls = (*env)->GetObjectClass(env, thiz);
        (*env)->CallIntMethod(env, thiz, (*env)->GetMethodID(env, cls, "onCommandCswRespond", "(Ljava/lang/Object;II)I"),
                              respond, STATUS_TIMEOUT, command);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, respond);
    }
    return timed_out;
}

/* Forgets the commands waiting for a reply (their responds get none) and any partial packet */
JNIEXPORT jint JNICALL FN(Communication, JL_1bluetoothProtocolCleanupCache)(JNIEnv *env, jobject thiz) {
    struct state *s = get_state();
    for (int i = 0; i < MAX_PENDING; i++)
        if (s->pending[i].used) drop(env, &s->pending[i]);
    s->len = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(Communication, sendGetModeAttrsCommand)(JNIEnv *env, jobject thiz, jobject respond,
        jbyte mode, jintArray attrs) {
    unsigned char cmd[] = {1, mode, 1};
    struct bytes ids = {0};
    if (attrs) put_ints(env, &ids, attrs);
    return send_bytes(env, thiz, respond, cmd, sizeof cmd, &ids);
}

/* ---- JL_BluetoothRcspDeviceMusic ---- */

JNIEXPORT jint JNICALL FN(DeviceMusic, jniModuleInitialize)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT void JNICALL FN(DeviceMusic, jniModuleFinalize)(JNIEnv *env, jobject thiz) { }

JNIEXPORT jint JNICALL FN(DeviceMusic, sendGetDirInfoCommand)(JNIEnv *env, jobject thiz, jobject respond,
        jint mode, jint start, jint count, jint cache, jintArray clusters) {
    unsigned char cmd[] = {1, mode, (unsigned char)-2};
    struct bytes b = {0};
    put16(&b, start);
    put16(&b, count);
    put8(&b, cache);
    if (clusters) put_ints(env, &b, clusters);
    return send_bytes(env, thiz, respond, cmd, sizeof cmd, &b);
}

JNIEXPORT jint JNICALL FN(DeviceMusic, sendPlayMusicFileRequest)(JNIEnv *env, jobject thiz, jobject respond,
        jint mode, jintArray clusters) {
    unsigned char cmd[] = {1, mode, (unsigned char)-3};
    struct bytes b = {0};
    if (clusters) put_ints(env, &b, clusters);
    return send_bytes(env, thiz, respond, cmd, sizeof cmd, &b);
}

JNIEXPORT jobject JNICALL FN(DeviceMusic, getFileInfoItems)(JNIEnv *env, jobject thiz, jbyteArray data) {
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    unsigned char *p = malloc(n + 1);
    if (n) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)p);
    jobject list = file_items(env, thiz, p, n);
    free(p);
    return list;
}

/* ---- JL_BluetoothRcspLight ---- */

JNIEXPORT jint JNICALL FN(Light, jniModuleInitialize)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT void JNICALL FN(Light, jniModuleFinalize)(JNIEnv *env, jobject thiz) { }

JNIEXPORT jint JNICALL FN(Light, sendDeviceLightControlCommand)(JNIEnv *env, jobject thiz, jobject respond,
        jint mode, jint lightMode, jintArray bright, jintArray effects, jintArray white,
        jintArray red, jintArray green, jintArray blue) {
    unsigned char cmd[] = {1, mode, 2, lightMode};
    struct bytes b = {0};
    put_attr_ints(env, &b, "LBRI", bright);
    put_attr_ints(env, &b, "LEFF", effects);
    put_attr_ints(env, &b, "LWHI", white);
    put_attr_ints(env, &b, "LRED", red);
    put_attr_ints(env, &b, "LGRR", green);
    put_attr_ints(env, &b, "LBLU", blue);
    return send_bytes(env, thiz, respond, cmd, sizeof cmd, &b);
}

JNIEXPORT jint JNICALL FN(Light, sendDeviceLightSceneModeCommand)(JNIEnv *env, jobject thiz, jobject respond,
        jint mode, jint scene, jintArray white, jintArray red, jintArray green, jintArray blue,
        jintArray bright, jintArray blink) {
    unsigned char cmd[] = {1, mode, 3, scene};
    struct bytes b = {0};
    put_attr_ints(env, &b, "LWHI", white);
    put_attr_ints(env, &b, "LRED", red);
    put_attr_ints(env, &b, "LGRR", green);
    put_attr_ints(env, &b, "LBLU", blue);
    put_attr_ints(env, &b, "LBRI", bright);
    put_attr_ints(env, &b, "LBLK", blink);
    return send_bytes(env, thiz, respond, cmd, sizeof cmd, &b);
}
