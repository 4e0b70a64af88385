/*
 * libjlaudio: the native side of JL_Crypto, JL_MidiDecode and JL_SydFormat.
 * Written for this project from what the Java callers need; it is not the maker's library.
 * - CRC-16 (CCITT polynomial 0x1021, no reflection, no final xor) carried on from a given value.
 * - A Standard MIDI File (format 0 or 1) rendered to a 16-bit PCM mono WAV, each note a plain
 *   sine tone for its length.
 * - SYD data: its format is not known, so filesToSydData reports an error.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

/* ---------------------------------------------------------------- CRC-16 */

static unsigned int crc16_ccitt(const unsigned char *p, size_t n, unsigned int crc)
{
    crc &= 0xFFFF;
    while (n--) {
        crc ^= (unsigned int) *p++ << 8;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 0x8000) ? ((crc << 1) ^ 0x1021) : (crc << 1);
        }
        crc &= 0xFFFF;
    }
    return crc;
}

JNIEXPORT jint JNICALL
Java_com_jieli_audio_base_JL_1Crypto_jniModuleInitialize(JNIEnv *env, jobject thiz)
{
    return 0; /* nothing to set up: the CRC keeps no state */
}

JNIEXPORT void JNICALL
Java_com_jieli_audio_base_JL_1Crypto_jniModuleFinalize(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT jint JNICALL
Java_com_jieli_audio_base_JL_1Crypto_getCrc16(JNIEnv *env, jclass clazz, jbyteArray data, jint crc)
{
    if (data == NULL) {
        return crc & 0xFFFF;
    }
    jsize n = (*env)->GetArrayLength(env, data);
    jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
    if (p == NULL) {
        return crc & 0xFFFF;
    }
    unsigned int r = crc16_ccitt((const unsigned char *) p, (size_t) n, (unsigned int) crc);
    (*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
    return (jint) r;
}

/* ---------------------------------------------------------------- MIDI to WAV */

enum {
    MIDI_OK = 0,
    MIDI_ERR_ARG = 1,       /* bad argument (null path, sample rate <= 0) */
    MIDI_ERR_OPEN = 2,      /* the MIDI file is missing or unreadable */
    MIDI_ERR_FORMAT = 3,    /* not a Standard MIDI File of format 0 or 1, or truncated */
    MIDI_ERR_MEMORY = 4,
    MIDI_ERR_WRITE = 5      /* the WAV file could not be written */
};

typedef struct {
    unsigned long long tick;
    unsigned long usPerQuarter;
} TempoEvent;

typedef struct {
    unsigned long long start, end;
    int key, velocity;
} Note;

typedef struct {
    TempoEvent *tempos;
    size_t nTempos, capTempos;
    Note *notes;
    size_t nNotes, capNotes;
    unsigned long long lastTick;
} Song;

static unsigned long readBE(const unsigned char *p, int n)
{
    unsigned long v = 0;
    for (int i = 0; i < n; i++) {
        v = (v << 8) | p[i];
    }
    return v;
}

/* Reads a variable-length quantity; returns 0 when it runs past end or is longer than 4 bytes. */
static int readVarLen(const unsigned char **pp, const unsigned char *end, unsigned long *out)
{
    unsigned long v = 0;
    const unsigned char *p = *pp;
    for (int i = 0; i < 4; i++) {
        if (p >= end) {
            return 0;
        }
        unsigned char c = *p++;
        v = (v << 7) | (c & 0x7F);
        if (!(c & 0x80)) {
            *pp = p;
            *out = v;
            return 1;
        }
    }
    return 0;
}

static int addTempo(Song *s, unsigned long long tick, unsigned long us)
{
    if (s->nTempos == s->capTempos) {
        size_t cap = s->capTempos ? s->capTempos * 2 : 16;
        TempoEvent *t = realloc(s->tempos, cap * sizeof(*t));
        if (t == NULL) {
            return 0;
        }
        s->tempos = t;
        s->capTempos = cap;
    }
    /* keep the list sorted by tick; events of one tick stay in file order */
    size_t i = s->nTempos;
    while (i > 0 && s->tempos[i - 1].tick > tick) {
        s->tempos[i] = s->tempos[i - 1];
        i--;
    }
    s->tempos[i].tick = tick;
    s->tempos[i].usPerQuarter = us;
    s->nTempos++;
    return 1;
}

static int addNote(Song *s, unsigned long long start, unsigned long long end, int key, int velocity)
{
    if (s->nNotes == s->capNotes) {
        size_t cap = s->capNotes ? s->capNotes * 2 : 64;
        Note *n = realloc(s->notes, cap * sizeof(*n));
        if (n == NULL) {
            return 0;
        }
        s->notes = n;
        s->capNotes = cap;
    }
    Note *n = &s->notes[s->nNotes++];
    n->start = start;
    n->end = end;
    n->key = key;
    n->velocity = velocity;
    return 1;
}

/* Parses the events of one MTrk chunk; returns MIDI_OK or an error code. */
static int parseTrack(Song *s, const unsigned char *p, const unsigned char *end)
{
    /* start tick of the sounding note per channel and key, or -1 */
    static const long long OFF = -1;
    long long on[16][128];
    int vel[16][128];
    unsigned long long tick = 0;
    int status = 0;
    int ended = 0;

    for (int c = 0; c < 16; c++) {
        for (int k = 0; k < 128; k++) {
            on[c][k] = OFF;
        }
    }

    while (p < end && !ended) {
        unsigned long delta;
        if (!readVarLen(&p, end, &delta)) {
            return MIDI_ERR_FORMAT;
        }
        tick += delta;
        if (p >= end) {
            return MIDI_ERR_FORMAT;
        }
        if (*p & 0x80) {
            status = *p++;
        } else if (status == 0) {
            return MIDI_ERR_FORMAT; /* running status with no status before it */
        }

        if (status == 0xFF) {
            unsigned long len;
            if (p >= end) {
                return MIDI_ERR_FORMAT;
            }
            int type = *p++;
            if (!readVarLen(&p, end, &len) || len > (unsigned long) (end - p)) {
                return MIDI_ERR_FORMAT;
            }
            if (type == 0x51 && len == 3) {
                unsigned long us = readBE(p, 3);
                if (us == 0 || !addTempo(s, tick, us)) {
                    return us == 0 ? MIDI_ERR_FORMAT : MIDI_ERR_MEMORY;
                }
            } else if (type == 0x2F) {
                ended = 1;
            }
            p += len;
            status = 0; /* meta and sysex events cancel running status */
        } else if (status == 0xF0 || status == 0xF7) {
            unsigned long len;
            if (!readVarLen(&p, end, &len) || len > (unsigned long) (end - p)) {
                return MIDI_ERR_FORMAT;
            }
            p += len;
            status = 0;
        } else if (status >= 0x80 && status < 0xF0) {
            int kind = status & 0xF0;
            int ch = status & 0x0F;
            int nData = (kind == 0xC0 || kind == 0xD0) ? 1 : 2;
            if ((end - p) < nData || (p[0] & 0x80) || (nData == 2 && (p[1] & 0x80))) {
                return MIDI_ERR_FORMAT;
            }
            if (kind == 0x80 || kind == 0x90) {
                int key = p[0];
                int v = p[1];
                if (on[ch][key] != OFF) {
                    /* a note off, or a new note on the same key, ends the sounding one */
                    if (!addNote(s, (unsigned long long) on[ch][key], tick, key, vel[ch][key])) {
                        return MIDI_ERR_MEMORY;
                    }
                    on[ch][key] = OFF;
                }
                if (kind == 0x90 && v > 0) {
                    on[ch][key] = (long long) tick;
                    vel[ch][key] = v;
                }
            }
            p += nData;
        } else {
            return MIDI_ERR_FORMAT; /* system common/real-time bytes do not belong in a file */
        }
    }

    /* notes still sounding at the end of the track stop there */
    for (int c = 0; c < 16; c++) {
        for (int k = 0; k < 128; k++) {
            if (on[c][k] != OFF && !addNote(s, (unsigned long long) on[c][k], tick, k, vel[c][k])) {
                return MIDI_ERR_MEMORY;
            }
        }
    }
    if (tick > s->lastTick) {
        s->lastTick = tick;
    }
    return MIDI_OK;
}

/* Seconds from the start of the song to a tick, following the tempo changes. */
static double tickToSeconds(const Song *s, int division, unsigned long long tick)
{
    if (division & 0x8000) {
        /* SMPTE time: frames per second in the high byte (negative), ticks per frame in the low */
        int fps = -(signed char) (division >> 8);
        int perFrame = division & 0xFF;
        return (double) tick / ((double) fps * perFrame);
    }
    double sec = 0;
    unsigned long long prev = 0;
    unsigned long tempo = 500000; /* 120 beats per minute until a tempo event says otherwise */
    for (size_t i = 0; i < s->nTempos && s->tempos[i].tick <= tick; i++) {
        sec += (double) (s->tempos[i].tick - prev) * tempo / (1e6 * division);
        prev = s->tempos[i].tick;
        tempo = s->tempos[i].usPerQuarter;
    }
    return sec + (double) (tick - prev) * tempo / (1e6 * division);
}

static void putLE(unsigned char *p, unsigned long v, int n)
{
    for (int i = 0; i < n; i++) {
        p[i] = (unsigned char) (v >> (8 * i));
    }
}

static int writeWav(const char *path, const short *pcm, size_t count, int sRate)
{
    unsigned char h[44];
    unsigned long dataBytes = (unsigned long) count * 2;
    memcpy(h, "RIFF", 4);
    putLE(h + 4, 36 + dataBytes, 4);
    memcpy(h + 8, "WAVEfmt ", 8);
    putLE(h + 16, 16, 4);              /* fmt chunk size */
    putLE(h + 20, 1, 2);               /* PCM */
    putLE(h + 22, 1, 2);               /* mono */
    putLE(h + 24, (unsigned long) sRate, 4);
    putLE(h + 28, (unsigned long) sRate * 2, 4);
    putLE(h + 32, 2, 2);               /* block align */
    putLE(h + 34, 16, 2);              /* bits per sample */
    memcpy(h + 36, "data", 4);
    putLE(h + 40, dataBytes, 4);

    FILE *f = fopen(path, "wb");
    if (f == NULL) {
        return MIDI_ERR_WRITE;
    }
    int ok = fwrite(h, 1, sizeof(h), f) == sizeof(h);
    for (size_t i = 0; ok && i < count; i++) {
        unsigned char b[2];
        putLE(b, (unsigned short) pcm[i], 2);
        ok = fwrite(b, 1, 2, f) == 2;
    }
    if (fclose(f) != 0) {
        ok = 0;
    }
    return ok ? MIDI_OK : MIDI_ERR_WRITE;
}

static int midiFileToWav(const char *midiPath, const char *wavPath, int sRate)
{
    FILE *f = fopen(midiPath, "rb");
    if (f == NULL) {
        return MIDI_ERR_OPEN;
    }
    unsigned char *buf = NULL;
    long size = -1;
    if (fseek(f, 0, SEEK_END) == 0) {
        size = ftell(f);
    }
    if (size >= 0 && fseek(f, 0, SEEK_SET) == 0) {
        buf = malloc(size > 0 ? (size_t) size : 1);
        if (buf != NULL && fread(buf, 1, (size_t) size, f) != (size_t) size) {
            free(buf);
            buf = NULL;
            size = -1;
        }
    }
    fclose(f);
    if (size < 0) {
        return MIDI_ERR_OPEN;
    }
    if (buf == NULL) {
        return MIDI_ERR_MEMORY;
    }

    const unsigned char *p = buf;
    const unsigned char *end = buf + size;
    int err = MIDI_OK;
    Song song;
    memset(&song, 0, sizeof(song));

    unsigned long hlen = size >= 14 ? readBE(p + 4, 4) : 0;
    if (size < 14 || memcmp(p, "MThd", 4) != 0 || hlen < 6 || hlen > (unsigned long) (size - 8)) {
        free(buf);
        return MIDI_ERR_FORMAT;
    }
    int format = (int) readBE(p + 8, 2);
    int nTracks = (int) readBE(p + 10, 2);
    int division = (int) readBE(p + 12, 2);
    if (format > 1 || nTracks == 0 || (format == 0 && nTracks != 1)
        || (division & 0x7FFF) == 0 || ((division & 0x8000) && (division & 0xFF) == 0)) {
        free(buf);
        return MIDI_ERR_FORMAT;
    }
    p += 8 + hlen;

    int found = 0;
    while (err == MIDI_OK && found < nTracks) {
        if (end - p < 8) {
            err = MIDI_ERR_FORMAT; /* fewer tracks than the header says */
            break;
        }
        unsigned long len = readBE(p + 4, 4);
        if (len > (unsigned long) (end - p - 8)) {
            err = MIDI_ERR_FORMAT;
            break;
        }
        if (memcmp(p, "MTrk", 4) == 0) {
            err = parseTrack(&song, p + 8, p + 8 + len);
            found++;
        }
        /* chunks of other types are skipped, as the file format asks */
        p += 8 + len;
    }

    if (err == MIDI_OK) {
        double total = tickToSeconds(&song, division, song.lastTick);
        size_t count = (size_t) ceil(total * sRate);
        float *mix = calloc(count ? count : 1, sizeof(float));
        short *pcm = malloc((count ? count : 1) * sizeof(short));
        if (mix == NULL || pcm == NULL) {
            err = MIDI_ERR_MEMORY;
        } else {
            for (size_t i = 0; i < song.nNotes; i++) {
                const Note *n = &song.notes[i];
                size_t from = (size_t) llround(tickToSeconds(&song, division, n->start) * sRate);
                size_t to = (size_t) llround(tickToSeconds(&song, division, n->end) * sRate);
                double freq = 440.0 * pow(2.0, (n->key - 69) / 12.0);
                double amp = 0.3 * n->velocity / 127.0;
                for (size_t j = from; j < to && j < count; j++) {
                    mix[j] += (float) (amp * sin(2 * M_PI * freq * (double) (j - from) / sRate));
                }
            }
            for (size_t j = 0; j < count; j++) {
                double v = mix[j] * 32767.0;
                pcm[j] = (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : lrint(v));
            }
            err = writeWav(wavPath, pcm, count, sRate);
        }
        free(mix);
        free(pcm);
    }
    free(song.tempos);
    free(song.notes);
    free(buf);
    return err;
}

JNIEXPORT jint JNICALL
Java_com_jieli_audio_midi_1decode_JL_1MidiDecode_jniModuleInitialize(JNIEnv *env, jobject thiz)
{
    return 0; /* each conversion keeps its own state */
}

JNIEXPORT void JNICALL
Java_com_jieli_audio_midi_1decode_JL_1MidiDecode_jniModuleFinalize(JNIEnv *env, jobject thiz)
{
}

/*
 * The info file (spiInfoPath) is the maker's instrument data, whose layout is not known; it is
 * not read, and every note is rendered as a plain sine tone instead.
 */
JNIEXPORT jint JNICALL
Java_com_jieli_audio_midi_1decode_JL_1MidiDecode_midiToWav(JNIEnv *env, jobject thiz,
        jstring midiPath, jstring wavOutPath, jint sRate, jstring spiInfoPath)
{
    if (midiPath == NULL || wavOutPath == NULL || sRate <= 0) {
        return MIDI_ERR_ARG;
    }
    const char *in = (*env)->GetStringUTFChars(env, midiPath, NULL);
    const char *out = (*env)->GetStringUTFChars(env, wavOutPath, NULL);
    int err = (in != NULL && out != NULL) ? midiFileToWav(in, out, sRate) : MIDI_ERR_MEMORY;
    if (in != NULL) {
        (*env)->ReleaseStringUTFChars(env, midiPath, in);
    }
    if (out != NULL) {
        (*env)->ReleaseStringUTFChars(env, wavOutPath, out);
    }
    return err;
}

/* ---------------------------------------------------------------- SYD */

JNIEXPORT jint JNICALL
Java_com_jieli_audio_syd_1format_JL_1SydFormat_jniModuleInitialize(JNIEnv *env, jobject thiz)
{
    return 0;
}

JNIEXPORT void JNICALL
Java_com_jieli_audio_syd_1format_JL_1SydFormat_jniModuleFinalize(JNIEnv *env, jobject thiz)
{
}

/*
 * Nothing in the project says what SYD data is (its layout belongs to the maker's device), so no
 * format is made up here: the call converts nothing and returns a nonzero error code.
 */
JNIEXPORT jint JNICALL
Java_com_jieli_audio_syd_1format_JL_1SydFormat_filesToSydData(JNIEnv *env, jobject thiz,
        jstring inputFormat, jobjectArray outputFileSets)
{
    return -1;
}
