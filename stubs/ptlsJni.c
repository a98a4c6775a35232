/*
 * Stand-in for the native library ptlsJni, which is not part of this project: just the native
 * methods that the Java classes declare, doing the real TLS/DTLS work through mbed TLS 2.28
 * (built with MBEDTLS_ARIA_C by the Makefile beside this file).
 * mbed TLS has no OCSP: with VerifyType OCSP or OCSP_STAPLING no CRL is checked.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <netdb.h>
#include "mbedtls/ssl_internal.h"
#include "mbedtls/net_sockets.h"
#include "mbedtls/entropy.h"
#include "mbedtls/ctr_drbg.h"
#include "mbedtls/ssl_cookie.h"
#include "mbedtls/timing.h"
#include "mbedtls/debug.h"
#include "mbedtls/error.h"
#include "mbedtls/version.h"

#define PTLS_WANT_WRITE (-0x6800) /* Constant.PTLS_ERR_SSL_WANT_WRITE */
#define PTLS_WANT_READ (-0x6880)  /* Constant.PTLS_ERR_SSL_WANT_READ */
#define J(type, name) JNIEXPORT type JNICALL Java_com_lormerex_ptls_##name
#define NEED(x) if (!(x)) return MBEDTLS_ERR_SSL_BAD_INPUT_DATA  /* a 0 handle: closed */

typedef struct {                    /* one per PtlsClient / PtlsServer */
    mbedtls_ssl_config conf;
    mbedtls_entropy_context entropy;
    mbedtls_ctr_drbg_context drbg;
    mbedtls_x509_crt ca, cert, leaf;
    mbedtls_x509_crl crl;
    mbedtls_pk_context key;
    mbedtls_net_context listen;
    mbedtls_ssl_cookie_ctx cookie;
    int dtls, suites[64], authmode, vtype, timeout, debug, hostcheck, leaf_only;
} ctx;

typedef struct {                    /* one per PtlsSocket; net first, so the session is the bio */
    mbedtls_net_context net;
    mbedtls_ssl_context ssl;
    mbedtls_timing_delay_context timer;
    struct mbedtls_timing_hr_time start;
    long long deadline;             /* ms after start, for connect with a timeout */
    int setup, server, port;
    char ip[64];
    JNIEnv *env;
    jobject server_obj;
    unsigned char kb[256];          /* key block from the key export */
    size_t maclen, keylen, ivlen;
} sess;

static __thread sess *cur;          /* the session whose handshake runs on this thread */

static char *str(JNIEnv *e, jstring s) {
    if (!s)
        return NULL;
    const char *u = (*e)->GetStringUTFChars(e, s, NULL);
    char *d = strdup(u);
    (*e)->ReleaseStringUTFChars(e, s, u);
    return d;
}

static jbyteArray bytes(JNIEnv *e, const unsigned char *p, size_t n) {
    jbyteArray a = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *) p);
    return a;
}

static void dbg(void *p, int level, const char *file, int line, const char *s) {
    if (level <= ((ctx *) p)->debug) {
        printf("%s:%d: %s", file, line, s);
        fflush(stdout);
    }
}

static int recv_to(void *p, unsigned char *b, size_t n, uint32_t t) {
    sess *s = p;
    if (s->deadline) {
        long long left = s->deadline - (long long) mbedtls_timing_get_timer(&s->start, 0);
        if (left <= 0)
            return MBEDTLS_ERR_SSL_TIMEOUT;
        if (!t || t > left)
            t = left;
    }
    return mbedtls_net_recv_timeout(&s->net, b, n, t);
}

static int export_keys(void *p, const unsigned char *ms, const unsigned char *kb, size_t maclen, size_t keylen,
                       size_t ivlen, const unsigned char cr[32], const unsigned char sr[32], mbedtls_tls_prf_types t) {
    memcpy(cur->kb, kb, 2 * (maclen + keylen + ivlen));
    cur->maclen = maclen, cur->keylen = keylen, cur->ivlen = ivlen;
    return 0;
}

/* server: the key comes from PtlsServer.getPreSharedKey, else from setPreSharedKey for its identity */
static int psk_cb(void *p, mbedtls_ssl_context *ssl, const unsigned char *id, size_t n) {
    JNIEnv *e = cur->env;
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, cur->server_obj), "getPreSharedKey", "([B)[B");
    jbyteArray k = (*e)->CallObjectMethod(e, cur->server_obj, m, bytes(e, id, n));
    const mbedtls_ssl_config *c = ssl->conf;
    if ((*e)->ExceptionCheck(e))
        return MBEDTLS_ERR_SSL_UNKNOWN_IDENTITY;
    if (k) {
        jbyte *b = (*e)->GetByteArrayElements(e, k, NULL);
        int r = mbedtls_ssl_set_hs_psk(ssl, (unsigned char *) b, (*e)->GetArrayLength(e, k));
        (*e)->ReleaseByteArrayElements(e, k, b, JNI_ABORT);
        return r;
    }
    if (c->psk && c->psk_identity_len == n && !memcmp(c->psk_identity, id, n))
        return mbedtls_ssl_set_hs_psk(ssl, c->psk, c->psk_len);
    return MBEDTLS_ERR_SSL_UNKNOWN_IDENTITY;
}

/* puts the context's settings into its mbed TLS config, after init and after each setting */
static void apply(ctx *c) {
    mbedtls_ssl_conf_ciphersuites(&c->conf, c->suites[0] ? c->suites : mbedtls_ssl_list_ciphersuites());
    mbedtls_ssl_conf_authmode(&c->conf, c->authmode != MBEDTLS_SSL_VERIFY_UNSET ? c->authmode
                              : c->conf.endpoint == MBEDTLS_SSL_IS_SERVER ? MBEDTLS_SSL_VERIFY_NONE
                              : MBEDTLS_SSL_VERIFY_REQUIRED);
    mbedtls_ssl_conf_ca_chain(&c->conf, &c->ca, c->vtype == 0 && c->crl.version ? &c->crl : NULL);
    mbedtls_ssl_conf_read_timeout(&c->conf, c->timeout);
    mbedtls_ssl_conf_dbg(&c->conf, c->debug ? dbg : NULL, c);
    if (c->conf.key_cert)
        c->conf.key_cert->cert = c->leaf_only ? &c->leaf : &c->cert;
}

static int init(JNIEnv *e, jlong h, int endpoint, int tr, jstring ca, jstring crl, jstring cert, jstring key) {
    ctx *c = (ctx *) h;
    NEED(c);
    char *p[4] = { str(e, ca), str(e, crl), str(e, cert), str(e, key) };
    int r = mbedtls_ssl_config_defaults(&c->conf, endpoint, tr ? MBEDTLS_SSL_TRANSPORT_DATAGRAM
                                        : MBEDTLS_SSL_TRANSPORT_STREAM, MBEDTLS_SSL_PRESET_DEFAULT);
    c->dtls = tr;
    mbedtls_ssl_conf_rng(&c->conf, mbedtls_ctr_drbg_random, &c->drbg);
    mbedtls_ssl_conf_export_keys_ext_cb(&c->conf, export_keys, NULL);
    if (!r && p[0])
        r = mbedtls_x509_crt_parse_file(&c->ca, p[0]);
    if (!r && p[1])
        r = mbedtls_x509_crl_parse_file(&c->crl, p[1]);
    if (!r && p[2] && !(r = mbedtls_x509_crt_parse_file(&c->cert, p[2]))
        && !(r = mbedtls_x509_crt_parse_der(&c->leaf, c->cert.raw.p, c->cert.raw.len))
        && !(r = mbedtls_pk_parse_keyfile(&c->key, p[3], NULL)))
        r = mbedtls_ssl_conf_own_cert(&c->conf, &c->cert, &c->key);
    if (!r && endpoint == MBEDTLS_SSL_IS_SERVER) {
        mbedtls_ssl_conf_psk_cb(&c->conf, psk_cb, NULL);
        if (tr && !(r = mbedtls_ssl_cookie_setup(&c->cookie, mbedtls_ctr_drbg_random, &c->drbg)))
            mbedtls_ssl_conf_dtls_cookies(&c->conf, mbedtls_ssl_cookie_write, mbedtls_ssl_cookie_check, &c->cookie);
    }
    apply(c);
    for (int i = 0; i < 4; i++)
        free(p[i]);
    return r;
}

/* frees what init and bind set up */
static jint final(jlong h) {
    ctx *c = (ctx *) h;
    if (c) {
        mbedtls_net_free(&c->listen);
        mbedtls_ssl_cookie_free(&c->cookie);
        mbedtls_ssl_config_free(&c->conf);
        mbedtls_x509_crt_free(&c->ca);
        mbedtls_x509_crt_free(&c->cert);
        mbedtls_x509_crt_free(&c->leaf);
        mbedtls_x509_crl_free(&c->crl);
        mbedtls_pk_free(&c->key);
    }
    return 0;
}

/* binds the session to the context, or resets it for the next peer */
static int setup(sess *s, ctx *c) {
    int r = s->setup ? mbedtls_ssl_session_reset(&s->ssl) : mbedtls_ssl_setup(&s->ssl, &c->conf);
    s->setup |= !r;
    return r;
}

/* runs the handshake on this thread; keeps its key block and the peer's address */
static int handshake(JNIEnv *e, jobject server_obj, sess *s, ctx *c, jlong timeout) {
    int r;
    s->server = c->conf.endpoint, s->keylen = 0, s->deadline = timeout;
    s->env = e, s->server_obj = server_obj, cur = s;
    mbedtls_ssl_set_bio(&s->ssl, s, mbedtls_net_send, mbedtls_net_recv, recv_to);
    if (c->dtls)  /* TLS reads go by the read timeout alone: an expired timer would end later reads */
        mbedtls_ssl_set_timer_cb(&s->ssl, &s->timer, mbedtls_timing_set_delay, mbedtls_timing_get_delay);
    mbedtls_timing_get_timer(&s->start, 1);
    do
        r = mbedtls_ssl_handshake(&s->ssl);
    while (r == MBEDTLS_ERR_SSL_WANT_READ || r == MBEDTLS_ERR_SSL_WANT_WRITE);
    s->deadline = 0, cur = NULL;
    struct sockaddr_storage a;
    socklen_t n = sizeof a;
    char port[8];
    if (!getpeername(s->net.fd, (struct sockaddr *) &a, &n) && !getnameinfo((struct sockaddr *) &a, n,
        s->ip, sizeof s->ip, port, sizeof port, NI_NUMERICHOST | NI_NUMERICSERV))
        s->port = atoi(port);
    return r;
}

/* this side's keys and IVs: the key block holds client and server MAC keys, then keys, then IVs */
static int secrets(JNIEnv *e, sess *s, jobject info) {
    if (!s || !s->keylen)
        return -1;
    unsigned char *k = s->kb + 2 * s->maclen, *v = k + 2 * s->keylen;
    size_t kl = s->keylen, vl = s->ivlen, me = s->server, peer = !s->server;
    jmethodID m = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, info), "setSecretInfo", "([B[B[B[B)V");
    (*e)->CallVoidMethod(e, info, m, bytes(e, v + me * vl, vl), bytes(e, v + peer * vl, vl),
                         bytes(e, k + me * kl, kl), bytes(e, k + peer * kl, kl));
    return 0;
}

J(jlong, Ptls_ctx_1malloc)(JNIEnv *e, jclass k) {
    ctx *c = calloc(1, sizeof *c);
    mbedtls_ssl_config_init(&c->conf);
    mbedtls_entropy_init(&c->entropy);
    mbedtls_ctr_drbg_init(&c->drbg);
    mbedtls_ctr_drbg_seed(&c->drbg, mbedtls_entropy_func, &c->entropy, NULL, 0);
    mbedtls_x509_crt_init(&c->ca);
    mbedtls_x509_crt_init(&c->cert);
    mbedtls_x509_crt_init(&c->leaf);
    mbedtls_x509_crl_init(&c->crl);
    mbedtls_pk_init(&c->key);
    mbedtls_net_init(&c->listen);
    mbedtls_ssl_cookie_init(&c->cookie);
    mbedtls_debug_set_threshold(4);  /* dbg keeps each context's own level */
    c->authmode = MBEDTLS_SSL_VERIFY_UNSET;
    return (jlong) c;
}

J(void, Ptls_ctx_1free)(JNIEnv *e, jclass k, jlong h) {
    ctx *c = (ctx *) h;
    if (c) {
        final(h);
        mbedtls_ctr_drbg_free(&c->drbg);
        mbedtls_entropy_free(&c->entropy);
        free(c);
    }
}

/* type: Constant.ConfigType ordinal; v: the ordinal or number it takes */
J(void, Ptls_config)(JNIEnv *e, jclass k, jlong h, jint type, jint v) {
    static const int aria128[] = { 0xC048, 0xC04A, 0xC05C, 0xC05E, 0xC064, 0xC06A };  /* ARIA256: each + 1 */
    ctx *c = (ctx *) h;
    if (!c)
        return;
    int *f[] = { NULL, &c->authmode, &c->vtype, &c->timeout, &c->debug, &c->hostcheck, &c->leaf_only };
    if (type == 0)
        for (int i = 0; i < 7; i++)
            c->suites[i] = i < 6 && v ? aria128[i] + (v == 1) : 0;
    else
        *f[type] = v;
    apply(c);
}

J(void, Ptls_set_1custom_1ciphersuite_1list)(JNIEnv *e, jclass k, jlong h, jintArray a) {
    ctx *c = (ctx *) h;
    if (c) {
        jsize n = (*e)->GetArrayLength(e, a);
        n = n < 63 ? n : 63;
        (*e)->GetIntArrayRegion(e, a, 0, n, c->suites);
        c->suites[n] = 0;
        apply(c);
    }
}

J(jint, Ptls_set_1pre_1shared_1key)(JNIEnv *e, jclass k, jlong h, jbyteArray id, jbyteArray key) {
    NEED(h);
    jbyte *i = (*e)->GetByteArrayElements(e, id, NULL), *p = (*e)->GetByteArrayElements(e, key, NULL);
    int r = mbedtls_ssl_conf_psk(&((ctx *) h)->conf, (unsigned char *) p, (*e)->GetArrayLength(e, key),
                                 (unsigned char *) i, (*e)->GetArrayLength(e, id));
    (*e)->ReleaseByteArrayElements(e, id, i, JNI_ABORT);
    (*e)->ReleaseByteArrayElements(e, key, p, JNI_ABORT);
    return r;
}

J(jint, Ptls_reload_1ca)(JNIEnv *e, jclass k, jlong h, jstring path) {
    NEED(h);
    mbedtls_x509_crt ca;
    mbedtls_x509_crt_init(&ca);
    char *p = str(e, path);
    int r = mbedtls_x509_crt_parse_file(&ca, p);
    free(p);
    if (!r)
        mbedtls_x509_crt_free(&((ctx *) h)->ca), ((ctx *) h)->ca = ca;
    else
        mbedtls_x509_crt_free(&ca);
    return r;
}

J(jint, PtlsClient_client_1init)(JNIEnv *e, jclass k, jlong h, jint tr, jstring ca, jstring crl, jstring cert,
                                 jstring key) {
    return init(e, h, MBEDTLS_SSL_IS_CLIENT, tr, ca, crl, cert, key);
}

J(jint, PtlsServer_server_1init)(JNIEnv *e, jclass k, jlong h, jint tr, jstring ca, jstring crl, jstring cert,
                                 jstring key) {
    return init(e, h, MBEDTLS_SSL_IS_SERVER, tr, ca, crl, cert, key);
}

J(jint, PtlsClient_client_1connect_1timeout)(JNIEnv *e, jclass k, jlong sh, jlong h, jstring ip, jstring port,
                                             jlong timeout) {
    sess *s = (sess *) sh;
    ctx *c = (ctx *) h;
    NEED(s && c);
    char *i = str(e, ip), *p = str(e, port);
    int r = mbedtls_net_connect(&s->net, i, p, c->dtls ? MBEDTLS_NET_PROTO_UDP : MBEDTLS_NET_PROTO_TCP);
    if (!r && !(r = setup(s, c)) && !(r = mbedtls_ssl_set_hostname(&s->ssl, c->hostcheck ? i : NULL)))
        r = handshake(e, NULL, s, c, timeout);
    free(i);
    free(p);
    return r;
}

J(jint, PtlsClient_client_1connect)(JNIEnv *e, jclass k, jlong s, jlong h, jstring ip, jstring port) {
    return Java_com_lormerex_ptls_PtlsClient_client_1connect_1timeout(e, k, s, h, ip, port, 0);
}

J(jint, PtlsClient_client_1final)(JNIEnv *e, jclass k, jlong h) {
    return final(h);
}

J(jint, PtlsServer_server_1final)(JNIEnv *e, jclass k, jlong h) {
    return final(h);
}

J(jint, PtlsServer_server_1bind)(JNIEnv *e, jclass k, jlong h, jstring ip, jstring port) {
    NEED(h);
    char *i = str(e, ip), *p = str(e, port);
    int r = mbedtls_net_bind(&((ctx *) h)->listen, i, p, ((ctx *) h)->dtls ? MBEDTLS_NET_PROTO_UDP
                             : MBEDTLS_NET_PROTO_TCP);
    free(i);
    free(p);
    return r;
}

/* each call takes the next peer; DTLS answers a first ClientHello with HELLO_VERIFY_REQUIRED */
J(jint, PtlsServer_server_1accept)(JNIEnv *e, jobject self, jlong sh, jlong h) {
    sess *s = (sess *) sh;
    ctx *c = (ctx *) h;
    NEED(s && c);
    unsigned char id[16];
    size_t n;
    mbedtls_net_free(&s->net);
    int r = mbedtls_net_accept(&c->listen, &s->net, id, sizeof id, &n);
    if (!r && !(r = setup(s, c)) && c->dtls)
        r = mbedtls_ssl_set_client_transport_id(&s->ssl, id, n);
    return r ? r : handshake(e, self, s, c, 0);
}

J(jlong, PtlsSocket_session_1ctx_1malloc)(JNIEnv *e, jclass k) {
    sess *s = calloc(1, sizeof *s);
    mbedtls_net_init(&s->net);
    mbedtls_ssl_init(&s->ssl);
    return (jlong) s;
}

J(void, PtlsSocket_session_1ctx_1free)(JNIEnv *e, jclass k, jlong h) {
    sess *s = (sess *) h;
    if (s) {
        mbedtls_ssl_free(&s->ssl);
        mbedtls_net_free(&s->net);
        free(s);
    }
}

J(void, PtlsSocket_session_1set_1block)(JNIEnv *e, jclass k, jlong h, jboolean b) {
    sess *s = (sess *) h;
    if (s) {
        b ? mbedtls_net_set_block(&s->net) : mbedtls_net_set_nonblock(&s->net);
        mbedtls_ssl_set_bio(&s->ssl, s, mbedtls_net_send, mbedtls_net_recv, b ? recv_to : NULL);
    }
}

/* read or write on data[off, off + len): bytes done, or a code */
static int io(JNIEnv *e, jlong h, jbyteArray d, jint off, jint len, int write) {
    sess *s = (sess *) h;
    NEED(s && s->setup);
    jbyte *p = (*e)->GetByteArrayElements(e, d, NULL);
    int r = write ? mbedtls_ssl_write(&s->ssl, (unsigned char *) p + off, len)
            : mbedtls_ssl_read(&s->ssl, (unsigned char *) p + off, len);
    (*e)->ReleaseByteArrayElements(e, d, p, write || r <= 0 ? JNI_ABORT : 0);
    return r == MBEDTLS_ERR_SSL_WANT_READ ? PTLS_WANT_READ : r == MBEDTLS_ERR_SSL_WANT_WRITE ? PTLS_WANT_WRITE : r;
}

J(jint, PtlsSocket_session_1read)(JNIEnv *e, jclass k, jlong h, jbyteArray d, jint off, jint len) {
    return io(e, h, d, off, len, 0);
}

J(jint, PtlsSocket_session_1write)(JNIEnv *e, jclass k, jlong h, jbyteArray d, jint off, jint len) {
    return io(e, h, d, off, len, 1);
}

J(jint, PtlsSocket_get_1session_1secret_1info)(JNIEnv *e, jclass k, jlong h, jobject info) {
    return secrets(e, (sess *) h, info);
}

J(jstring, PtlsSocket_get_1session_1ciphersuite)(JNIEnv *e, jclass k, jlong h) {
    sess *s = (sess *) h;
    return s && s->setup ? (*e)->NewStringUTF(e, mbedtls_ssl_get_ciphersuite(&s->ssl)) : NULL;
}

J(jobject, PtlsSocket_get_1peer_1client_1info)(JNIEnv *e, jclass k, jlong h, jboolean info) {
    sess *s = (sess *) h;
    if (!s)
        return NULL;
    jclass pc = (*e)->FindClass(e, "com/lormerex/ptls/PeerClientInfo");
    jobject o = (*e)->NewObject(e, pc, (*e)->GetMethodID(e, pc, "<init>", "(Ljava/lang/String;I)V"),
                                (*e)->NewStringUTF(e, s->ip), s->port);
    if (info)
        secrets(e, s, o);
    return o;
}

J(jint, PtlsSocketClient_client_1session_1close_1notify)(JNIEnv *e, jclass k, jlong h) {
    return h && ((sess *) h)->setup ? mbedtls_ssl_close_notify(&((sess *) h)->ssl) : 0;
}

J(jint, PtlsSocketServer_server_1session_1close_1notify)(JNIEnv *e, jclass k, jlong h) {
    return Java_com_lormerex_ptls_PtlsSocketClient_client_1session_1close_1notify(e, k, h);
}

J(jstring, Util_get_1version)(JNIEnv *e, jclass k) {
    return (*e)->NewStringUTF(e, "ptlsJni stand-in 1.0 (" MBEDTLS_VERSION_STRING_FULL ")");
}

/* the Constant codes keep mbed TLS's text for want read / want write; -0x6800 is also its timeout */
J(jstring, Util_get_1error_1string)(JNIEnv *e, jclass k, jint err) {
    char b[256];
    mbedtls_strerror(err == PTLS_WANT_READ ? MBEDTLS_ERR_SSL_WANT_READ : err, b, sizeof b);
    if (err == PTLS_WANT_WRITE)
        strcpy(b, "SSL - Connection requires a write call, or the operation timed out");
    return (*e)->NewStringUTF(e, b);
}
