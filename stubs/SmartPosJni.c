/*
 * STAND-IN for the terminal's driver library libSmartPosJni.so (a device: not rebuilt here).
 *
 * It exports the native of every com.fentavel.base.SmartPosJni method that the SDK's Java code
 * calls, keeps the terminal's state in memory while the process runs, and acts on it. Its inputs
 * are the SMARTPOS_* environment variables (see the README); its outputs are files in
 * SMARTPOS_OUT (print.txt, print.pbm, label.pbm, escpos.bin, printer.log, lcd.pbm, lcd.txt,
 * firmware.bin, fontlib.bin, ext-firmware.bin).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_fentavel_base_SmartPosJni_##name
#define ARGS JNIEnv *env, jobject self

#define ERR_LINK (-1001)     /* the terminal does not answer on this link */
#define ERR_STATE (-1002)    /* the call came out of order */
#define IC_NO_CARD (-1203)
#define RF_NO_CARD (-1303)
#define RF_ERROR (-1304)
#define MAG_NOT_OPEN (-1101)
#define MAG_NO_SWIPE (-1102)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ------------------------------------------------------------------ helpers */

static const char *input(const char *name, const char *dflt) {
    const char *v = getenv(name);
    return v ? v : dflt;
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* Parses n hex characters into out (at most max bytes); returns the byte count, -1 if malformed. */
static int parse_hex(const char *hex, size_t n, unsigned char *out, int max) {
    int count = 0;
    if (n % 2) return -1;
    for (size_t i = 0; i < n; i += 2) {
        int hi = hex_value(hex[i]), lo = hex_value(hex[i + 1]);
        if (hi < 0 || lo < 0) return -1;
        if (count < max) out[count++] = (unsigned char) (hi << 4 | lo);
    }
    return count;
}

static FILE *out_file(const char *name, const char *mode) {
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", input("SMARTPOS_OUT", "."), name);
    return fopen(path, mode);
}

static void write_file(const char *name, const char *mode, const void *data, size_t len) {
    FILE *f = out_file(name, mode);
    if (f) {
        fwrite(data, 1, len, f);
        fclose(f);
    }
}

static void log_line(const char *name, const char *fmt, int value) {
    FILE *f = out_file(name, "a");
    if (f) {
        fprintf(f, fmt, value);
        fputc('\n', f);
        fclose(f);
    }
}

static jsize length(JNIEnv *env, jarray a) {
    return a ? (*env)->GetArrayLength(env, a) : 0;
}

/* Copies a Java byte[] into a new C buffer (NUL-terminated); *len gets its length. */
static unsigned char *take(JNIEnv *env, jbyteArray a, jsize *len) {
    jsize n = length(env, a);
    unsigned char *buf = calloc((size_t) n + 1, 1);
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) buf);
    if (len) *len = n;
    return buf;
}

static void give(JNIEnv *env, jbyteArray a, const void *data, jsize n) {
    jsize max = length(env, a);
    if (n > max) n = max;
    if (n > 0) (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) data);
}

/* Writes text into a Java byte[], NUL-terminated, cut to fit. */
static void give_text(JNIEnv *env, jbyteArray a, const char *text, size_t n) {
    jsize max = length(env, a);
    if (max <= 0) return;
    if ((jsize) n > max - 1) n = (size_t) max - 1;
    char *buf = calloc(n + 1, 1);
    memcpy(buf, text, n);
    give(env, a, buf, (jsize) n + 1);
    free(buf);
}

static void give_int(JNIEnv *env, jintArray a, jint v) {
    if (length(env, a) > 0) (*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

typedef struct {
    unsigned char *data;
    size_t len;
} Bytes;

static void bytes_set(Bytes *b, const void *data, size_t len) {
    free(b->data);
    b->data = malloc(len + 1);
    memcpy(b->data, data, len);
    b->len = len;
}

static void bytes_add(Bytes *b, const void *data, size_t len) {
    b->data = realloc(b->data, b->len + len + 1);
    memcpy(b->data + b->len, data, len);
    b->len += len;
}

/* Takes up to max bytes from the front of b into out; returns how many. */
static size_t bytes_take(Bytes *b, unsigned char *out, size_t max) {
    size_t n = b->len < max ? b->len : max;
    memcpy(out, b->data, n);
    memmove(b->data, b->data + n, b->len - n);
    b->len -= n;
    return n;
}

/* Keeps (up to max, when max >= 0) the bytes of a Java byte[] in b. */
static void keep(JNIEnv *env, Bytes *b, jbyteArray a, jsize max) {
    jsize n;
    unsigned char *d = take(env, a, &n);
    bytes_set(b, d, (size_t) (max >= 0 && max < n ? max : n));
    free(d);
}

/* Adds (up to len, when len >= 0) the bytes of a Java byte[] to b, under the lock; returns how many. */
static jsize bytes_add_from(JNIEnv *env, Bytes *b, jbyteArray a, jint len) {
    jsize n;
    unsigned char *d = take(env, a, &n);
    if (len >= 0 && len < n) n = len;
    pthread_mutex_lock(&lock);
    bytes_add(b, d, (size_t) n);
    pthread_mutex_unlock(&lock);
    free(d);
    return n;
}

/* Moves up to max bytes from the front of b into a Java byte[], under the lock; returns how many. */
static jint bytes_give(JNIEnv *env, Bytes *b, jbyteArray out, jint max) {
    unsigned char buf[4096];
    jsize room = length(env, out);
    size_t n = (size_t) (max < room ? max : room);
    if (n > sizeof buf) n = sizeof buf;
    pthread_mutex_lock(&lock);
    n = bytes_take(b, buf, n);
    pthread_mutex_unlock(&lock);
    give(env, out, buf, (jsize) n);
    return (jint) n;
}

/* Whether slot is listed in a comma-separated input. */
static int listed(const char *name, int slot) {
    const char *s = input(name, "");
    while (*s) {
        char *end;
        long v = strtol(s, &end, 0);
        if (end == s) break;
        if (v == slot) return 1;
        s = *end ? end + 1 : end;
    }
    return 0;
}

/* ------------------------------------------------------------------ system and links */

static int platform_tag(void) { return atoi(input("SMARTPOS_PLATFORM_TAG", "0")); }

static int link_mode = 0;          /* ConnectTypeEnum's type: 1 = COM */
static int powered = 1;
static int host_speed = 460800;    /* set by sdkSetUartSpeed */
static int terminal_speed = 0;     /* 0: SMARTPOS_UART_SPEED */

static int link_up(void) {
    int speed = terminal_speed ? terminal_speed : atoi(input("SMARTPOS_UART_SPEED", "460800"));
    return powered && (link_mode != 1 || host_speed == speed);
}

FN(jint, sdkGetDeviceplatformTag)(ARGS) { return platform_tag(); }

FN(jint, sdkSysInit)(ARGS) {
    int tag = platform_tag();
    link_mode = (tag == 2 || tag == 9 || tag == 11 || tag == 13) ? 1 : 0;
    return link_up() ? 0 : ERR_LINK;
}

FN(jint, sdkSysInitialize)(ARGS, jbyte mode) {
    link_mode = mode;
    return link_up() ? 0 : ERR_LINK;
}

FN(jint, sdkSetUartSpeed)(ARGS, jint speed) { host_speed = speed; return 0; }

static Bytes uart_name;
FN(jint, sdkSetUartName)(ARGS, jbyteArray name) { keep(env, &uart_name, name, -1); return 0; }

/* Code 0, 1 or 2 moves the terminal, and the host with it, to 115200, 230400 or 460800. */
FN(jint, sdkSetDeviceBaudRate)(ARGS, jbyte code) {
    static const int speeds[] = {115200, 230400, 460800};
    if (code < 0 || code > 2 || !link_up()) return ERR_LINK;
    terminal_speed = host_speed = speeds[(int) code];
    return 0;
}

static int log_level = 0;
FN(void, sdkShowLog)(ARGS, jint level) { log_level = level; }
FN(jint, sdkSpiTest)(ARGS) { return link_up() ? 0 : ERR_LINK; }
FN(jint, sdkDebugHexMsg)(ARGS, jbyteArray mac, jbyteArray data, jint len) {
    if (log_level) {
        jsize n;
        unsigned char *b = take(env, data, &n);
        fprintf(stderr, "SmartPosJni debug:");
        for (jsize i = 0; i < n && i < len; i++) fprintf(stderr, " %02x", b[i]);
        fprintf(stderr, "\n");
        free(b);
    }
    return 0;
}
FN(jint, sdkZ91mVoltsOn)(ARGS) { return 0; }
FN(jint, sdkZ91mVoltsOff)(ARGS) { return 0; }
FN(jint, UsbConnect)(ARGS, jint timeout) { return 0; }
FN(jint, UsbDisConnect)(ARGS) { return 0; }

static jint identity(JNIEnv *env, jbyteArray out, const char *name) {
    if (!link_up()) return ERR_LINK;
    const char *v = input(name, "");
    give_text(env, out, v, strlen(v));
    return 0;
}

FN(jint, sdkSysFirmwareVer)(ARGS, jbyteArray out) { return identity(env, out, "SMARTPOS_FIRMWARE"); }
FN(jint, sdkSysReadBaseSDKVer)(ARGS, jbyteArray out) { return identity(env, out, "SMARTPOS_BASE_SDK_VER"); }
FN(jint, sdkSysGetSn)(ARGS, jbyteArray out) { return identity(env, out, "SMARTPOS_SN"); }
FN(jint, sdkGetDevName)(ARGS, jbyteArray out) { return identity(env, out, "SMARTPOS_DEVNAME"); }

static Bytes customer_sn;
static int customer_sn_set = 0;
FN(jint, sdkSysGetCustomerSn)(ARGS, jbyteArray out) {
    if (!link_up()) return ERR_LINK;
    if (!customer_sn_set) return identity(env, out, "SMARTPOS_CUSTOMER_SN");
    give_text(env, out, (const char *) customer_sn.data, strlen((const char *) customer_sn.data));
    return 0;
}
FN(jint, sdkSysSetCustomerSn)(ARGS, jbyteArray sn) {
    if (!link_up()) return ERR_LINK;
    jsize n;
    unsigned char *b = take(env, sn, &n);
    bytes_set(&customer_sn, b, strlen((char *) b));
    customer_sn.data[customer_sn.len] = 0;
    customer_sn_set = 1;
    free(b);
    return 0;
}

static int random_bytes(unsigned char *buf, size_t n) {
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f) return -1;
    size_t got = fread(buf, 1, n, f);
    fclose(f);
    return got == n ? 0 : -1;
}

FN(jint, sdkSysRandom)(ARGS, jbyteArray out, jbyte len) {
    int n = (unsigned char) len;
    if (n > length(env, out)) n = length(env, out);
    unsigned char buf[256];
    if (!link_up() || random_bytes(buf, (size_t) n)) return ERR_LINK;
    give(env, out, buf, n);
    return 0;
}

FN(jint, sdkGetSpStatus)(ARGS, jbyteArray out) {
    unsigned char status[8] = {0};
    const char *hex = input("SMARTPOS_SP_STATUS", "");
    if (parse_hex(hex, strlen(hex), status, 8) < 0) return ERR_STATE;
    give(env, out, status, 8);
    return 0;
}

static Bytes device_info;
FN(jint, sdkSetDeviceInfo)(ARGS, jbyteArray data, jint len) { keep(env, &device_info, data, len); return 0; }
FN(jint, sdkGetDeviceInfo)(ARGS, jbyteArray data, jbyteArray len) {
    unsigned char l = (unsigned char) device_info.len;
    give(env, data, device_info.data, (jsize) device_info.len);
    give(env, len, &l, 1);
    return 0;
}

/* Keys: kept as set. */
static Bytes pub_key, sdk_key, dev_key, scp03_mac, scp03_enc, customer_key;
static int customer_key_set = 0;

FN(jint, sdkDownLoadPubKey)(ARGS, jint len, jbyteArray data) { keep(env, &pub_key, data, len); return 0; }
FN(jint, sdkReadPubKey)(ARGS, jintArray len, jbyteArray data) {
    give_int(env, len, (jint) pub_key.len);
    give(env, data, pub_key.data, (jsize) pub_key.len);
    return 0;
}
FN(jint, sdkUpdataSdkKey)(ARGS, jbyte len, jbyteArray data) { keep(env, &sdk_key, data, -1); return 0; }
FN(jint, sdkUpdataDevKey)(ARGS, jbyte len, jbyteArray data) { keep(env, &dev_key, data, -1); return 0; }
FN(jint, sdkSetSCP03Key)(ARGS, jbyteArray mac, jbyteArray enc) {
    keep(env, &scp03_mac, mac, -1);
    keep(env, &scp03_enc, enc, -1);
    return 0;
}

static Bytes *current_customer_key(void) {
    if (!customer_key_set) {
        const char *hex = input("SMARTPOS_CUSTOMER_KEY", "");
        unsigned char buf[256];
        int n = parse_hex(hex, strlen(hex), buf, sizeof buf);
        bytes_set(&customer_key, buf, n < 0 ? 0 : (size_t) n);
        customer_key_set = 1;
    }
    return &customer_key;
}

static int key_matches(JNIEnv *env, jbyteArray key) {
    Bytes *kept = current_customer_key();
    jsize n;
    unsigned char *b = take(env, key, &n);
    int same = (size_t) n == kept->len && memcmp(b, kept->data, (size_t) n) == 0;
    free(b);
    return same;
}

FN(jint, sdkVerifyCustomerKey)(ARGS, jbyteArray key) { return key_matches(env, key) ? 0 : -1; }
FN(jint, sdkModifyCustomerKey)(ARGS, jbyteArray oldKey, jbyteArray newKey) {
    if (!key_matches(env, oldKey)) return -1;
    keep(env, &customer_key, newKey, -1);
    return 0;
}

/* Unlocking needs the maker's key, which this stand-in does not hold: it always refuses. */
FN(jint, sdkRequestUnLock)(ARGS, jbyteArray challenge) {
    unsigned char buf[256];
    jsize n = length(env, challenge);
    if (n > 256) n = 256;
    if (random_bytes(buf, (size_t) n)) return ERR_LINK;
    give(env, challenge, buf, n);
    return 0;
}
FN(jint, sdkUnLock)(ARGS, jint keyIndex, jbyteArray password) { return -1; }

/* ------------------------------------------------------------------ UART ports and external port */

static Bytes uart_rx[256];
static int uart_open[256];

FN(jint, sdkUartOpen)(ARGS, jbyte com, jint baud) {
    uart_open[(unsigned char) com] = 1;
    uart_rx[(unsigned char) com].len = 0;
    return 0;
}
FN(jint, sdkUartClose)(ARGS, jbyte com) { uart_open[(unsigned char) com] = 0; return 0; }
FN(jint, sdkUartSend)(ARGS, jbyte com, jbyteArray data, jint len) {
    if (!uart_open[(unsigned char) com]) return ERR_STATE;
    return bytes_add_from(env, &uart_rx[(unsigned char) com], data, len);
}
FN(jint, sdkUartRecv)(ARGS, jbyte com, jbyteArray out, jint len) {
    if (!uart_open[(unsigned char) com]) return ERR_STATE;
    return bytes_give(env, &uart_rx[(unsigned char) com], out, len);
}

static Bytes ext_rx;
static int ext_open = 0;

FN(jint, sdkSetExternalPort)(ARGS, jbyte open, jint bits, jbyteArray status) {
    unsigned char zero[5] = {0};
    pthread_mutex_lock(&lock);
    ext_open = open != 0;
    ext_rx.len = 0;
    if (ext_open) {
        const char *hex = input("SMARTPOS_EXT_RX", "");
        unsigned char buf[4096];
        int n = parse_hex(hex, strlen(hex), buf, sizeof buf);
        if (n > 0) bytes_add(&ext_rx, buf, (size_t) n);
    }
    pthread_mutex_unlock(&lock);
    give(env, status, zero, 5);
    return 0;
}
FN(jint, sdkExternalPortSend)(ARGS, jint len, jbyteArray data) {
    if (!ext_open) return ERR_STATE;
    bytes_add_from(env, &ext_rx, data, len);
    return 0;
}
FN(jint, sdkExternalPortRcv)(ARGS, jintArray len, jbyteArray out) {
    if (!ext_open) return ERR_STATE;
    give_int(env, len, bytes_give(env, &ext_rx, out, length(env, out)));
    return 0;
}

/* ------------------------------------------------------------------ updates */

typedef struct {
    int boot;           /* in the boot loader */
    const char *file;   /* the image being loaded, by type */
    long size;          /* announced size, -1 before */
    Bytes data;
} Update;

static Update main_update = {0, NULL, -1, {NULL, 0}};
static Update ext_update = {0, NULL, -1, {NULL, 0}};

static jint jump(Update *u, int up) {
    if (!up) return ERR_LINK;
    u->boot = 1;
    u->file = NULL;
    u->size = -1;
    return 0;
}
static jint handshake(Update *u) { return u->boot ? 0 : ERR_STATE; }
static jint load_type(Update *u, const char *file) {
    if (!u->boot) return ERR_STATE;
    u->file = file;
    return 0;
}
static jint load_size(Update *u, jint size) {
    if (!u->file || size <= 0) return ERR_STATE;
    u->size = size;
    u->data.len = 0;
    return 0;
}
static jint load_data(JNIEnv *env, Update *u, jint len, jbyteArray data) {
    if (u->size < 0 || len < 0) return ERR_STATE;
    bytes_add_from(env, &u->data, data, len);
    if ((long) u->data.len > u->size) return ERR_STATE;
    if ((long) u->data.len == u->size) write_file(u->file, "wb", u->data.data, u->data.len);
    return 0;
}
/* A data check ends the update it checked. */
static jint check(Update *u) {
    u->boot = 0;
    return u->file && u->size > 0 && (long) u->data.len == u->size ? 0 : ERR_STATE;
}

FN(jint, sdkJumpBoot)(ARGS) { return jump(&main_update, link_up()); }
FN(jint, DeviceShakeHand)(ARGS) { return handshake(&main_update); }
FN(jint, sdkLoadType)(ARGS) { return load_type(&main_update, "firmware.bin"); }
FN(jint, sdkLoadFontType)(ARGS) { return load_type(&main_update, "fontlib.bin"); }
FN(jint, sdkLoadSize)(ARGS, jint size) { return load_size(&main_update, size); }
FN(jint, sdkLoadData)(ARGS, jint len, jbyteArray data) { return load_data(env, &main_update, len, data); }
/* Outside an update, the same call powers the terminal off. */
FN(jint, sdkCheckData)(ARGS) {
    if (main_update.boot) return check(&main_update);
    powered = 0;
    return 0;
}

/* A power cycle leaves the boot loader; a terminal that took a whole image over COM comes back at
   the speed the loading ran at. */
FN(jint, sdkSysPowerOn)(ARGS) { powered = 1; return 0; }
FN(jint, sdkSysPowerOff)(ARGS) {
    if (link_mode == 1 && main_update.boot && (long) main_update.data.len == main_update.size)
        terminal_speed = host_speed;
    main_update.boot = 0;
    powered = 0;
    return 0;
}

FN(jint, sdkJumpBootT)(ARGS) { return jump(&ext_update, powered); }
FN(jint, DeviceShakeHandT)(ARGS) { return handshake(&ext_update); }
FN(jint, sdkLoadTypeT)(ARGS) { return load_type(&ext_update, "ext-firmware.bin"); }
FN(jint, sdkLoadSizeT)(ARGS, jint size) { return load_size(&ext_update, size); }
FN(jint, sdkLoadDataT)(ARGS, jint len, jbyteArray data) { return load_data(env, &ext_update, len, data); }
FN(jint, sdkCheckDataT)(ARGS) { return check(&ext_update); }

/* ------------------------------------------------------------------ printer */

static int printer_id = 0, printer_type = 0x80, label_length = 0;   /* 0x80: the 80mm type, until set */
static int cut_pending = 0;
static Bytes page;        /* dot rows since the last cut */
static int page_row = 0;  /* bytes a row of that page */

static int printer_info(unsigned char info[4]) {
    const char *hex = input("SMARTPOS_PRINTER_INFO", "00000000");
    memset(info, 0, 4);
    return parse_hex(hex, strlen(hex), info, 4) < 0 ? ERR_STATE : 0;
}

/* A row: 24 bytes on the second (Z107) printer, else 72 on an 80mm printer in a type from 0x80
   up, and 48 on 58mm or once an 80mm printer is set to a type below 0x80. */
static int row_bytes(void) {
    unsigned char info[4];
    if (printer_id != 0) return 24;
    printer_info(info);
    return (info[0] & 0x0F) && printer_type >= 0x80 ? 72 : 48;
}

static void write_pbm(const char *name, const unsigned char *rows, int row, size_t len) {
    FILE *f = out_file(name, "wb");
    if (f) {
        fprintf(f, "P4\n%d %d\n", row * 8, row ? (int) (len / (size_t) row) : 0);
        fwrite(rows, 1, len, f);
        fclose(f);
    }
}

/* Adds dots to the page (a new page after a cut, or when the row width changes). The dots are
   one stream: a partial row shows padded and is continued by the next call. */
static void add_rows(const unsigned char *rows, size_t len, int row) {
    pthread_mutex_lock(&lock);
    if (cut_pending || row != page_row) {
        page.len = 0;
        page_row = row;
        cut_pending = 0;
    }
    bytes_add(&page, rows, len);
    size_t sent = page.len, partial = page.len % (size_t) row;
    if (partial) {
        unsigned char zero[72] = {0};
        bytes_add(&page, zero, (size_t) row - partial);
    }
    write_pbm("print.pbm", page.data, row, page.len);
    page.len = sent;
    pthread_mutex_unlock(&lock);
}

FN(jint, sdkPrnGetInfo)(ARGS, jbyteArray out) {
    unsigned char info[4];
    int ret = printer_info(info);
    give(env, out, info, 4);
    return ret;
}
FN(jint, sdkPrnStatus)(ARGS) { return atoi(input("SMARTPOS_PRINTER_STATUS", "0")); }
FN(jint, sdkPrnGetCoverStatus)(ARGS, jbyteArray out) {
    unsigned char cover = (unsigned char) atoi(input("SMARTPOS_PRINTER_COVER", "0"));
    give(env, out, &cover, 1);
    return 0;
}

static int prn_speed = 0, prn_gray = 0, prn_align = 0, prn_font_size = 0, prn_row_gap = 0, prn_font_lib = 0;
FN(jint, sdkPrnSetSpeed)(ARGS, jbyte v) { prn_speed = v; return 0; }
FN(jint, sdkPrnSetGray)(ARGS, jbyte v) { prn_gray = v; return 0; }
FN(jint, sdkPrnSetAlign)(ARGS, jbyte v) { prn_align = v; return 0; }
FN(jint, sdkPrnSetFontSize)(ARGS, jint v) { prn_font_size = v; return 0; }
FN(jint, sdkPrnSetRowGap)(ARGS, jint v) { prn_row_gap = v; return 0; }
FN(jint, sdkPrnSetFontLib)(ARGS, jbyte v) { prn_font_lib = v; return 0; }
FN(jint, sdkSetPrnType)(ARGS, jbyte v) { printer_type = (unsigned char) v; return 0; }
FN(jint, sdkSetLabelLength)(ARGS, jint v) { label_length = v; return 0; }

FN(jint, sdkSelectPrnId)(ARGS, jbyte id) {
    printer_id = id;
    log_line("printer.log", "printer %d", id);
    return 0;
}
FN(jint, sdkPrnCutter)(ARGS, jbyte mode) {
    cut_pending = 1;
    log_line("printer.log", "cut %d", mode);
    return 0;
}
FN(jint, sdkOpenBox)(ARGS) { log_line("printer.log", "box %d", 1); return 0; }
FN(jint, sdkLocationkFeed)(ARGS) { log_line("printer.log", "label locate %d", label_length); return 0; }
FN(jint, sdkForwardFeed)(ARGS, jint n) { log_line("printer.log", "label forward %d", n); return 0; }
FN(jint, sdkBackFeed)(ARGS, jint n) { log_line("printer.log", "label back %d", n); return 0; }

FN(jint, sdkPrnPaperForward)(ARGS, jint pixels) {
    int row = row_bytes();
    if (pixels <= 0) return 0;
    unsigned char *blank = calloc((size_t) pixels, (size_t) row);
    add_rows(blank, (size_t) pixels * (size_t) row, row);
    free(blank);
    log_line("printer.log", "feed %d", pixels);
    return 0;
}

FN(jint, sdkPrnStr)(ARGS, jbyteArray msg) {
    unsigned char *b = take(env, msg, NULL);
    FILE *f = out_file("print.txt", "a");
    if (f) {
        fprintf(f, "%s\n", (char *) b);
        fclose(f);
    }
    free(b);
    return 0;
}

FN(jint, sdkPrnBitmap)(ARGS, jbyteArray data, jint len) {
    jsize n;
    unsigned char *b = take(env, data, &n);
    add_rows(b, (size_t) (len < n ? len : n), row_bytes());
    free(b);
    return 0;
}

/* The whole image in one call: row bytes and height; mode 1 is a label, mode 0 the receipt. */
FN(jint, sdkPrnBitmap2)(ARGS, jbyte mode, jbyteArray data, jint row, jint height, jint unused) {
    jsize n;
    if (row <= 0 || height < 0) return ERR_STATE;
    unsigned char *b = take(env, data, &n);
    size_t len = (size_t) row * (size_t) height;
    if (len > (size_t) n) len = (size_t) n - (size_t) n % (size_t) row;
    if (mode == 1) write_pbm("label.pbm", b, row, len);
    else add_rows(b, len, row);
    free(b);
    return 0;
}

FN(jint, sdkBluePri)(ARGS, jint len, jbyteArray data) {
    jsize n;
    unsigned char *b = take(env, data, &n);
    write_file("escpos.bin", "ab", b, (size_t) (len < n ? len : n));
    free(b);
    return 0;
}

/* ------------------------------------------------------------------ customer display */

/* Columns of 8 pixels, low bit on top, SMARTPOS_LCD_WIDTH columns a band. */
JNIEXPORT jint JNICALL Java_com_fentavel_base_SmartPosJni_sdkLCDBitmapShow__I_3B(ARGS, jint len, jbyteArray data) {
    int width = atoi(input("SMARTPOS_LCD_WIDTH", "128"));
    jsize n;
    if (width <= 0) return ERR_STATE;
    unsigned char *b = take(env, data, &n);
    int bands = n / width, row = (width + 7) / 8, height = bands * 8;
    unsigned char *rows = calloc((size_t) height * (size_t) row + 1, 1);
    for (int band = 0; band < bands; band++)
        for (int x = 0; x < width; x++)
            for (int k = 0; k < 8; k++)
                if (b[band * width + x] >> k & 1)
                    rows[(band * 8 + k) * row + x / 8] |= (unsigned char) (0x80 >> (x % 8));
    write_pbm("lcd.pbm", rows, row, (size_t) height * (size_t) row);
    free(rows);
    free(b);
    return 0;
}

FN(jint, sdkLCDStrShow)(ARGS, jint x, jint y, jbyteArray text, jint clear) {
    unsigned char *b = take(env, text, NULL);
    FILE *f = out_file("lcd.txt", clear ? "w" : "a");
    if (f) {
        fprintf(f, "%d,%d %s\n", x, y, (char *) b);
        fclose(f);
    }
    free(b);
    return 0;
}

FN(jint, sdkLCDMainScreen)(ARGS) {
    FILE *f = out_file("lcd.txt", "w");
    if (f) {
        fprintf(f, "main screen\n");
        fclose(f);
    }
    return 0;
}

/* ------------------------------------------------------------------ cards */

FN(jint, sdkIccGetStatus)(ARGS, jbyte slot) { return listed("SMARTPOS_IC_SLOTS", slot) ? 0 : IC_NO_CARD; }
FN(jint, sdkIccPowerDown)(ARGS, jbyte slot) { return 0; }
FN(jint, sdkIccGetStatusT)(ARGS, jbyte slot) { return listed("SMARTPOS_EXT_IC_SLOTS", slot) ? 0 : IC_NO_CARD; }
FN(jint, sdkIccPowerDownT)(ARGS, jbyte slot) { return 0; }
FN(jint, sdkRfPowerDown)(ARGS) { return 0; }

/* SMARTPOS_RF_CARD is "type,uidhex,atrhex"; a card whose type is outside the mask is not seen. */
FN(jint, sdkRfSearchCard)(ARGS, jbyte mask, jbyteArray type, jbyteArray uid, jbyteArray uidLen,
                          jbyteArray atr, jbyteArray atrLen) {
    const char *card = input("SMARTPOS_RF_CARD", "");
    unsigned char u[300], a[300], t, n;
    char *end;
    if (!*card) return RF_NO_CARD;
    t = (unsigned char) strtol(card, &end, 0);
    const char *c1 = strchr(card, ','), *c2 = c1 ? strchr(c1 + 1, ',') : NULL;
    if (end == card || !c1 || !c2) return RF_ERROR;
    int ul = parse_hex(c1 + 1, (size_t) (c2 - c1 - 1), u, sizeof u);
    int al = parse_hex(c2 + 1, strlen(c2 + 1), a, sizeof a);
    if (ul < 0 || al < 0) return RF_ERROR;
    if (!((unsigned char) mask & t)) return RF_NO_CARD;
    give(env, type, &t, 1);
    give(env, uid, u, ul);
    n = (unsigned char) ul;
    give(env, uidLen, &n, 1);
    give(env, atr, a, al);
    n = (unsigned char) al;
    give(env, atrLen, &n, 1);
    return 0;
}

/* Magnetic reader: SMARTPOS_MAG_TRACKS is "track1;track2;track3". */
static int mag_open = 0;
FN(jint, sdkMagOpen)(ARGS) { mag_open = 1; return 0; }
FN(void, sdkMagClose)(ARGS) { mag_open = 0; }
FN(jint, sdkMagClearData)(ARGS) { return mag_open ? 0 : MAG_NOT_OPEN; }
FN(jint, sdkMagIfBrush)(ARGS) {
    if (!mag_open) return MAG_NOT_OPEN;
    return *input("SMARTPOS_MAG_TRACKS", "") ? 0 : MAG_NO_SWIPE;
}

/* Called as (error1, track1, error2, track2, error3, track3). */
FN(jint, sdkMagReadData)(ARGS, jbyteArray e1, jbyteArray t1, jbyteArray e2, jbyteArray t2,
                         jbyteArray e3, jbyteArray t3) {
    const char *tracks = input("SMARTPOS_MAG_TRACKS", "");
    jbyteArray out[3] = {t1, t2, t3}, err[3] = {e1, e2, e3};
    unsigned char ok = 0;
    if (!mag_open) return MAG_NOT_OPEN;
    if (!*tracks) return MAG_NO_SWIPE;
    for (int i = 0; i < 3; i++) {
        const char *semi = strchr(tracks, ';');
        size_t n = semi ? (size_t) (semi - tracks) : strlen(tracks);
        give_text(env, out[i], tracks, n);
        give(env, err[i], &ok, 1);
        tracks += n + (semi ? 1 : 0);
    }
    return 0;
}

/* Card number and expiry (YYMM) from track 2 "PAN=YYMM...", else track 1 "%BPAN^NAME^YYMM...". */
FN(jint, sdkMagParseData)(ARGS, jbyteArray t1, jbyteArray t2, jbyteArray t3, jbyteArray panOut,
                          jbyteArray expOut) {
    char *tk1 = (char *) take(env, t1, NULL), *tk2 = (char *) take(env, t2, NULL);
    const char *pan = NULL, *exp = NULL;
    size_t panLen = 0;
    char *sep;
    int ret = -1;
    const char *p2 = tk2[0] == ';' ? tk2 + 1 : tk2;
    const char *p1 = tk1[0] == '%' ? tk1 + 1 : tk1;
    if (*p1 == 'B' || *p1 == 'b') p1++;
    if ((sep = strchr(p2, '=')) != NULL && sep > p2) {
        pan = p2;
        panLen = (size_t) (sep - p2);
        exp = sep + 1;
    } else if ((sep = strchr(p1, '^')) != NULL && sep > p1 && strchr(sep + 1, '^')) {
        pan = p1;
        panLen = (size_t) (sep - p1);
        exp = strchr(sep + 1, '^') + 1;
    }
    if (pan && strlen(exp) >= 4 && panLen <= 19) {
        give_text(env, panOut, pan, panLen);
        give_text(env, expOut, exp, 4);
        ret = 0;
    }
    free(tk1);
    free(tk2);
    return ret;
}

/* Thai ID card in the user slot: SMARTPOS_THAI_ID is "cid;name-sex;address;issue-expire". */
static jint thai_id(JNIEnv *env, jbyte slot, jbyteArray fields[4]) {
    const char *id = input("SMARTPOS_THAI_ID", "");
    if (!listed("SMARTPOS_IC_SLOTS", slot)) return IC_NO_CARD;
    if (!*id) return -1;
    for (int i = 0; i < 4; i++) {
        const char *semi = strchr(id, ';');
        size_t n = semi ? (size_t) (semi - id) : strlen(id);
        give_text(env, fields[i], id, n);
        id += n + (semi ? 1 : 0);
    }
    return 0;
}
FN(jint, sdkGetThailandIDInfo)(ARGS, jbyte slot, jbyteArray cid, jbyteArray name, jbyteArray address,
                               jbyteArray dates) {
    jbyteArray fields[4] = {cid, name, address, dates};
    return thai_id(env, slot, fields);
}
FN(jint, sdkGetThailandIDInfoWithPhoto)(ARGS, jbyte slot, jbyteArray cid, jbyteArray name,
                                        jbyteArray address, jbyteArray dates, jbyteArray photo) {
    jbyteArray fields[4] = {cid, name, address, dates};
    jint ret = thai_id(env, slot, fields);
    FILE *f = fopen(input("SMARTPOS_THAI_PHOTO", ""), "rb");
    if (ret == 0 && f) {
        size_t max = (size_t) length(env, photo);
        unsigned char *buf = malloc(max + 1);
        give(env, photo, buf, (jsize) fread(buf, 1, max, f));
        free(buf);
    }
    if (f) fclose(f);
    return ret;
}

/* ------------------------------------------------------------------ fingerprint sensor */

#define FP_MAX 64
#define FP_NO_FINGER 0x02
#define FP_NO_MATCH 0x09
#define FP_NO_TEMPLATE 0x0c

static int fp_open = 0;
static int fp_store[FP_MAX];   /* finger number under each id, 0 = empty */
static Bytes fp_reply;

static int finger(void) { return atoi(input("SMARTPOS_FINGER", "0")); }

/* One reply frame: ef01 ffffffff pid length(payload + 2) payload sum(pid + length + payload). */
static void fp_frame(unsigned char pid, const unsigned char *payload, size_t n) {
    unsigned char head[9] = {0xef, 0x01, 0xff, 0xff, 0xff, 0xff, pid,
                             (unsigned char) ((n + 2) >> 8), (unsigned char) (n + 2)};
    unsigned int sum = pid + head[7] + head[8];
    for (size_t i = 0; i < n; i++) sum += payload[i];
    unsigned char tail[2] = {(unsigned char) (sum >> 8), (unsigned char) sum};
    bytes_add(&fp_reply, head, 9);
    bytes_add(&fp_reply, payload, n);
    bytes_add(&fp_reply, tail, 2);
}

/* A feature made from the finger number; the kind tells the plain and the ISO feature apart. */
static size_t fp_feature(unsigned char *out, int f, int kind) {
    for (int i = 0; i < 256; i++) out[i] = (unsigned char) (f * 13 + kind * 7 + i * 5);
    return 256;
}

static void fp_command(const unsigned char *cmd, jsize n) {
    unsigned char p[600];
    size_t len = 1;
    int f = finger();
    if (n < 10 || cmd[0] != 0xef || cmd[1] != 0x01) return;
    p[0] = 0;
    switch (cmd[9]) {
        case 0x71:   /* capture */
            if (!f) p[0] = FP_NO_FINGER;
            break;
        case 0x0a: { /* upload one of the 40 image packets */
            unsigned char data[2304];
            int index = n > 11 ? cmd[11] : 0;
            for (int i = 0; i < 2304; i++) data[i] = (unsigned char) (f * 37 + index * 11 + i);
            fp_frame(0x02, data, sizeof data);
            return;
        }
        case 0x72:   /* capture and feature */
        case 0x62:   /* capture and ISO feature */
            if (!f) p[0] = FP_NO_FINGER;
            else len += fp_feature(p + 1, f, cmd[9] == 0x62);
            break;
        case 0x73:   /* enroll: timeout, count, id */
            if (!f) p[0] = FP_NO_FINGER;
            else if (n < 13 || cmd[12] >= FP_MAX) p[0] = FP_NO_TEMPLATE;
            else fp_store[cmd[12]] = f;
            break;
        case 0x74: { /* verify one id: id, timeout */
            int id = cmd[10];
            int score = f && id < FP_MAX && fp_store[id] == f ? 100 + f : 0;
            p[0] = !f ? FP_NO_FINGER : score ? 0 : FP_NO_MATCH;
            p[1] = (unsigned char) (score >> 8);
            p[2] = (unsigned char) score;
            len = 3;
            break;
        }
        case 0x75: { /* verify all: the id holding this finger and a score */
            int id = -1;
            for (int i = 0; f && i < FP_MAX && id < 0; i++) if (fp_store[i] == f) id = i;
            p[0] = !f ? FP_NO_FINGER : id >= 0 ? 0 : FP_NO_MATCH;
            p[1] = id >= 0 ? 0 : 0xff;
            p[2] = id >= 0 ? (unsigned char) id : 0xff;
            p[3] = 0;
            p[4] = id >= 0 ? (unsigned char) (100 + f) : 0;
            len = 5;
            break;
        }
        case 0x76: { /* template count */
            int count = 0;
            for (int i = 0; i < FP_MAX; i++) count += fp_store[i] != 0;
            p[1] = (unsigned char) (count >> 8);
            p[2] = (unsigned char) count;
            len = 3;
            break;
        }
        case 0x77: { /* get template: feature id, 00, finger id; the stored finger's feature */
            int id = n > 12 ? cmd[12] : FP_MAX;
            if (id >= FP_MAX || !fp_store[id]) p[0] = FP_NO_TEMPLATE;
            else len += fp_feature(p + 1, fp_store[id], 0);
            break;
        }
        case 0x78:   /* empty */
            memset(fp_store, 0, sizeof fp_store);
            break;
        case 0x79: { /* delete: 00, id */
            int id = n > 11 ? cmd[11] : FP_MAX;
            if (id >= FP_MAX || !fp_store[id]) p[0] = FP_NO_TEMPLATE;
            else fp_store[id] = 0;
            break;
        }
        case 0x1e:   /* enrolled ids, a bit each */
            memset(p + 1, 0, FP_MAX / 8);
            for (int i = 0; i < FP_MAX; i++) if (fp_store[i]) p[1 + i / 8] |= (unsigned char) (1 << i % 8);
            len += FP_MAX / 8;
            break;
        default:
            p[0] = 0x01;
    }
    fp_frame(0x07, p, len);
}

FN(jint, sdkFingerOpen)(ARGS) { fp_open = 1; return 0; }
FN(jint, sdkFingerClose)(ARGS) { fp_open = 0; return 0; }
FN(jint, sdkFingerSend)(ARGS, jbyteArray data, jint len) {
    jsize n;
    if (!fp_open) return ERR_STATE;
    unsigned char *b = take(env, data, &n);
    pthread_mutex_lock(&lock);
    fp_reply.len = 0;
    fp_command(b, len < n ? len : n);
    pthread_mutex_unlock(&lock);
    free(b);
    return len;
}
FN(jint, sdkFingerRecv)(ARGS, jbyteArray out, jint len, jint timeout) {
    if (!fp_open) return ERR_STATE;
    jint n = bytes_give(env, &fp_reply, out, len);
    return n ? n : -1;
}
