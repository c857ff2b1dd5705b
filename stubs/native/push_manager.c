/*
 * Stand-in for libPushManager, the native push library that PushManagerSWIGJNI and CallbackJNI
 * bind to. It is a small replacement, not that library: it keeps a WebSocket link (RFC 6455,
 * ws:// urls) to the push server and reports through the same callbacks. The Maven build compiles
 * it with gcc into target/native/libPushManager.so.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define PM(name) JNICALL Java_com_bytedance_common_wschannel_pushmanager_PushManagerSWIGJNI_##name
#define CB(name) JNICALL Java_com_bytedance_common_wschannel_pushmanager_CallbackJNI_##name
#define PTR(type, p) ((type *)(intptr_t)(p))
#define HANDLE(p) ((jlong)(intptr_t)(p))

/* The Java enums' values, in their declaration order. */
enum { ConnectUnknown, Connecting, ConnectFailed, ConnectClosed, Connected };
enum { ModeStop, ModeRun, ModeRunAndKeepAlive };
enum { DidEnterForeground, WillEnterBackground, DidEnterBackgroundInactive };
enum { ReachableUnKnown, NotReachable, ReachableViaWiFi, ReachableViaWWAN };
static const char *STATE_NAMES[] = { "ConnectUnknown", "Connecting", "ConnectFailed", "ConnectClosed", "Connected" };
static const char *APP_STATE_NAMES[] = { "DidEnterForeground", "WillEnterBackground", "DidEnterBackgroundInactive" };
static const char *NETWORK_NAMES[] = { "ReachableUnKnown", "NotReachable", "ReachableViaWiFi", "ReachableViaWWAN" };

/* Cached by JNI_OnLoad and swig_module_init: native threads reach Java only through these. */
static JavaVM *g_vm;
static jclass g_callback_jni;
static jmethodID g_on_callback, g_on_state, g_on_error;

typedef struct { char **items; size_t size, cap; } StringVector;
typedef struct {
  jint appId, sdkVersion, fpid, platform, network, appVersion;
  jlong deviceId, installId, webId;
  char *appKey, *sessionId;
  StringVector urls;
} ConnectionParams;
typedef struct { jint seqId; char *data; size_t len; } CallbackObject;
typedef struct { CallbackObject *ptr; } CallbackObjectPointerWrapper;
typedef struct { jobject self; int weak; } Callee;
typedef struct { Callee **items; size_t size, cap; pthread_mutex_t lock; } CallbackManager;
typedef struct {
  CallbackManager callbacks;
  ConnectionParams params;
  int mode, logging, app_state, network;
  int sock, connected, started, running, has_thread;
  unsigned gen; /* bumped by each stop: a worker of an older generation ends */
  jint seq;
  pthread_t thread;
  pthread_mutex_t lock, send_lock; /* send_lock first when both are taken */
  pthread_cond_t cond;
} PushManager;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  g_vm = vm;
  srandom((unsigned) time(NULL) ^ (unsigned) getpid());
  return JNI_VERSION_1_6;
}

/* ---------- strings and byte arrays ---------- */

static char *dup_jstring(JNIEnv *env, jstring s) {
  const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
  char *r = strdup(c ? c : "");
  if (c) (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

static char *dup_array(JNIEnv *env, jbyteArray a, size_t *len) {
  *len = a ? (size_t) (*env)->GetArrayLength(env, a) : 0;
  char *r = malloc(*len + 1);
  if (*len) (*env)->GetByteArrayRegion(env, a, 0, (jsize) *len, (jbyte *) r);
  return r;
}

/* The string's UTF-8 bytes, as String.getBytes gives them. */
static char *dup_utf8(JNIEnv *env, jstring s, size_t *len) {
  jbyteArray bytes = NULL;
  if (s) {
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes", "(Ljava/lang/String;)[B");
    bytes = (*env)->CallObjectMethod(env, s, get, (*env)->NewStringUTF(env, "UTF-8"));
  }
  return dup_array(env, bytes, len);
}

/* ---------- StringVector ---------- */

static void sv_reserve(StringVector *v, size_t n) {
  if (n > v->cap) {
    v->items = realloc(v->items, n * sizeof(char *));
    v->cap = n;
  }
}

static void sv_add(StringVector *v, char *s) {
  if (v->size == v->cap) sv_reserve(v, v->cap ? v->cap * 2 : 4);
  v->items[v->size++] = s;
}

static void sv_clear(StringVector *v) {
  for (size_t i = 0; i < v->size; i++) free(v->items[i]);
  v->size = 0;
}

static void sv_copy(StringVector *to, const StringVector *from) {
  sv_clear(to);
  for (size_t i = 0; i < from->size; i++) sv_add(to, strdup(from->items[i]));
}

static int sv_in_range(JNIEnv *env, StringVector *v, jint i) {
  if (i >= 0 && (size_t) i < v->size) return 1;
  (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IndexOutOfBoundsException"), "vector index out of range");
  return 0;
}

JNIEXPORT jlong PM(new_1StringVector_1_1SWIG_10)(JNIEnv *env, jclass c) {
  return HANDLE(calloc(1, sizeof(StringVector)));
}

JNIEXPORT jlong PM(new_1StringVector_1_1SWIG_11)(JNIEnv *env, jclass c, jlong n) {
  StringVector *v = calloc(1, sizeof(StringVector));
  sv_reserve(v, (size_t) n);
  for (jlong i = 0; i < n; i++) sv_add(v, strdup(""));
  return HANDLE(v);
}

JNIEXPORT void PM(delete_1StringVector)(JNIEnv *env, jclass c, jlong p) {
  sv_clear(PTR(StringVector, p));
  free(PTR(StringVector, p)->items);
  free(PTR(StringVector, p));
}

JNIEXPORT void PM(StringVector_1add)(JNIEnv *env, jclass c, jlong p, jobject o, jstring s) {
  sv_add(PTR(StringVector, p), dup_jstring(env, s));
}

JNIEXPORT jstring PM(StringVector_1get)(JNIEnv *env, jclass c, jlong p, jobject o, jint i) {
  StringVector *v = PTR(StringVector, p);
  return sv_in_range(env, v, i) ? (*env)->NewStringUTF(env, v->items[i]) : NULL;
}

JNIEXPORT void PM(StringVector_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jint i, jstring s) {
  StringVector *v = PTR(StringVector, p);
  if (sv_in_range(env, v, i)) {
    free(v->items[i]);
    v->items[i] = dup_jstring(env, s);
  }
}

JNIEXPORT void PM(StringVector_1clear)(JNIEnv *env, jclass c, jlong p, jobject o) {
  sv_clear(PTR(StringVector, p));
}

JNIEXPORT jlong PM(StringVector_1size)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return (jlong) PTR(StringVector, p)->size;
}

JNIEXPORT jlong PM(StringVector_1capacity)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return (jlong) PTR(StringVector, p)->cap;
}

JNIEXPORT void PM(StringVector_1reserve)(JNIEnv *env, jclass c, jlong p, jobject o, jlong n) {
  sv_reserve(PTR(StringVector, p), (size_t) n);
}

JNIEXPORT jboolean PM(StringVector_1isEmpty)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return PTR(StringVector, p)->size == 0;
}

/* ---------- ConnectionParams ---------- */

static void params_init(ConnectionParams *p) {
  memset(p, 0, sizeof *p);
  p->appKey = strdup("");
  p->sessionId = strdup("");
}

static void params_free(ConnectionParams *p) {
  free(p->appKey);
  free(p->sessionId);
  sv_clear(&p->urls);
  free(p->urls.items);
}

static void params_copy(ConnectionParams *to, const ConnectionParams *from) {
  StringVector urls = to->urls;
  free(to->appKey);
  free(to->sessionId);
  *to = *from;
  to->appKey = strdup(from->appKey);
  to->sessionId = strdup(from->sessionId);
  to->urls = urls;
  sv_copy(&to->urls, &from->urls);
}

JNIEXPORT jlong PM(new_1PushManager_1ConnectionParams)(JNIEnv *env, jclass c) {
  ConnectionParams *p = malloc(sizeof *p);
  params_init(p);
  return HANDLE(p);
}

JNIEXPORT void PM(delete_1PushManager_1ConnectionParams)(JNIEnv *env, jclass c, jlong p) {
  params_free(PTR(ConnectionParams, p));
  free(PTR(ConnectionParams, p));
}

#define FIELD(name, T) \
  JNIEXPORT T PM(PushManager_1ConnectionParams_1##name##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { \
    return PTR(ConnectionParams, p)->name; \
  } \
  JNIEXPORT void PM(PushManager_1ConnectionParams_1##name##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, T v) { \
    PTR(ConnectionParams, p)->name = v; \
  }
#define STRING_FIELD(name) \
  JNIEXPORT jstring PM(PushManager_1ConnectionParams_1##name##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { \
    return (*env)->NewStringUTF(env, PTR(ConnectionParams, p)->name); \
  } \
  JNIEXPORT void PM(PushManager_1ConnectionParams_1##name##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jstring v) { \
    free(PTR(ConnectionParams, p)->name); \
    PTR(ConnectionParams, p)->name = dup_jstring(env, v); \
  }

FIELD(appId, jint)
FIELD(deviceId, jlong)
FIELD(installId, jlong)
FIELD(webId, jlong)
FIELD(sdkVersion, jint)
FIELD(fpid, jint)
FIELD(platform, jint)
FIELD(network, jint)
FIELD(appVersion, jint)
STRING_FIELD(appKey)
STRING_FIELD(sessionId)

JNIEXPORT jlong PM(PushManager_1ConnectionParams_1urls_1get)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return HANDLE(&PTR(ConnectionParams, p)->urls);
}

JNIEXPORT void PM(PushManager_1ConnectionParams_1urls_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jlong v, jobject vo) {
  if (v) sv_copy(&PTR(ConnectionParams, p)->urls, PTR(StringVector, v));
  else sv_clear(&PTR(ConnectionParams, p)->urls);
}

/* ---------- CallbackObject and its pointer wrapper ---------- */

JNIEXPORT jlong CB(new_1CallbackObject)(JNIEnv *env, jclass c, jint seq_id) {
  CallbackObject *obj = calloc(1, sizeof *obj);
  obj->seqId = seq_id;
  return HANDLE(obj);
}

JNIEXPORT void CB(delete_1CallbackObject)(JNIEnv *env, jclass c, jlong p) {
  free(PTR(CallbackObject, p)->data);
  free(PTR(CallbackObject, p));
}

JNIEXPORT jbyteArray CB(CallbackObject_1payload)(JNIEnv *env, jclass c, jlong p, jobject o) {
  CallbackObject *obj = PTR(CallbackObject, p);
  jbyteArray a = (*env)->NewByteArray(env, (jsize) obj->len);
  if (a && obj->len) (*env)->SetByteArrayRegion(env, a, 0, (jsize) obj->len, (const jbyte *) obj->data);
  return a;
}

JNIEXPORT void CB(CallbackObject_1setPayload)(JNIEnv *env, jclass c, jlong p, jobject o, jstring s) {
  CallbackObject *obj = PTR(CallbackObject, p);
  free(obj->data);
  obj->data = dup_utf8(env, s, &obj->len);
}

JNIEXPORT jint CB(CallbackObject_1seqId)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return PTR(CallbackObject, p)->seqId;
}

JNIEXPORT jlong CB(new_1CallbackObjectPointerWrapper)(JNIEnv *env, jclass c, jlong p, jobject o) {
  CallbackObjectPointerWrapper *w = malloc(sizeof *w);
  w->ptr = PTR(CallbackObject, p);
  return HANDLE(w);
}

JNIEXPORT void CB(delete_1CallbackObjectPointerWrapper)(JNIEnv *env, jclass c, jlong p) {
  free(PTR(CallbackObjectPointerWrapper, p));
}

JNIEXPORT jlong CB(CallbackObjectPointerWrapper_1getPtr)(JNIEnv *env, jclass c, jlong p, jobject o) {
  CallbackObject *from = PTR(CallbackObjectPointerWrapper, p)->ptr;
  if (!from) return 0;
  CallbackObject *copy = malloc(sizeof *copy);
  copy->seqId = from->seqId;
  copy->len = from->len;
  copy->data = malloc(from->len + 1);
  if (from->len) memcpy(copy->data, from->data, from->len);
  return HANDLE(copy);
}

/* ---------- Callee (director) ---------- */

JNIEXPORT void CB(swig_1module_1init)(JNIEnv *env, jclass c) {
  const char *callee = "Lcom/bytedance/common/wschannel/pushmanager/Callee;";
  char sig[160];
  g_callback_jni = (*env)->NewGlobalRef(env, c);
  snprintf(sig, sizeof sig, "(%sJ)V", callee);
  g_on_callback = (*env)->GetStaticMethodID(env, c, "SwigDirector_Callee_onCallback", sig);
  snprintf(sig, sizeof sig, "(%sILjava/lang/String;)V", callee);
  g_on_state = (*env)->GetStaticMethodID(env, c, "SwigDirector_Callee_onConnectionStateChanged", sig);
  snprintf(sig, sizeof sig, "(%sILjava/lang/String;Ljava/lang/String;)V", callee);
  g_on_error = (*env)->GetStaticMethodID(env, c, "SwigDirector_Callee_onConnectionError", sig);
}

static void callee_ref(JNIEnv *env, Callee *callee, jobject obj, int weak) {
  if (callee->self && callee->weak) (*env)->DeleteWeakGlobalRef(env, callee->self);
  else if (callee->self) (*env)->DeleteGlobalRef(env, callee->self);
  callee->self = !obj ? NULL : weak ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
  callee->weak = weak;
}

JNIEXPORT jlong CB(new_1Callee)(JNIEnv *env, jclass c) {
  return HANDLE(calloc(1, sizeof(Callee)));
}

JNIEXPORT void CB(delete_1Callee)(JNIEnv *env, jclass c, jlong p) {
  callee_ref(env, PTR(Callee, p), NULL, 0);
  free(PTR(Callee, p));
}

JNIEXPORT void CB(Callee_1director_1connect)(JNIEnv *env, jclass c, jobject obj, jlong p, jboolean mem_own, jboolean weak_global) {
  callee_ref(env, PTR(Callee, p), obj, weak_global);
}

JNIEXPORT void CB(Callee_1change_1ownership)(JNIEnv *env, jclass c, jobject obj, jlong p, jboolean take_or_release) {
  callee_ref(env, PTR(Callee, p), obj, take_or_release);
}

/* The base class's handlers do nothing. */
JNIEXPORT void CB(Callee_1onCallback)(JNIEnv *env, jclass c, jlong p, jobject o, jlong w, jobject wo) {}
JNIEXPORT void CB(Callee_1onCallbackSwigExplicitCallee)(JNIEnv *env, jclass c, jlong p, jobject o, jlong w, jobject wo) {}
JNIEXPORT void CB(Callee_1onConnectionStateChanged)(JNIEnv *env, jclass c, jlong p, jobject o, jint s, jstring u) {}
JNIEXPORT void CB(Callee_1onConnectionStateChangedSwigExplicitCallee)(JNIEnv *env, jclass c, jlong p, jobject o, jint s, jstring u) {}
JNIEXPORT void CB(Callee_1onConnectionError)(JNIEnv *env, jclass c, jlong p, jobject o, jint s, jstring u, jstring i) {}
JNIEXPORT void CB(Callee_1onConnectionErrorSwigExplicitCallee)(JNIEnv *env, jclass c, jlong p, jobject o, jint s, jstring u, jstring i) {}

/* ---------- CallbackManager ---------- */

enum { OnCallback, OnState, OnError };

/* Calls every observer's Java object; an exception is printed and the others still get the call. */
static void notify(JNIEnv *env, CallbackManager *m, int kind, jlong wrapper, jint state, jstring url, jstring info) {
  pthread_mutex_lock(&m->lock);
  size_t n = m->size;
  jobject *targets = malloc((n + 1) * sizeof(jobject));
  for (size_t i = 0; i < n; i++) targets[i] = (*env)->NewLocalRef(env, m->items[i]->self);
  pthread_mutex_unlock(&m->lock);
  for (size_t i = 0; i < n; i++) {
    if (!targets[i]) continue; /* a weakly held observer that is gone */
    if (kind == OnCallback) (*env)->CallStaticVoidMethod(env, g_callback_jni, g_on_callback, targets[i], wrapper);
    else if (kind == OnState) (*env)->CallStaticVoidMethod(env, g_callback_jni, g_on_state, targets[i], state, url);
    else (*env)->CallStaticVoidMethod(env, g_callback_jni, g_on_error, targets[i], state, url, info);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*env)->DeleteLocalRef(env, targets[i]);
  }
  free(targets);
}

/* The message goes as a wrapper that Java does not own, freed after the calls. */
static void notify_message(JNIEnv *env, CallbackManager *m, CallbackObject *obj) {
  CallbackObjectPointerWrapper *w = malloc(sizeof *w);
  w->ptr = obj;
  notify(env, m, OnCallback, HANDLE(w), 0, NULL, NULL);
  free(w);
}

static void manager_init(CallbackManager *m) {
  memset(m, 0, sizeof *m);
  pthread_mutex_init(&m->lock, NULL);
}

static void manager_free(CallbackManager *m) {
  pthread_mutex_destroy(&m->lock);
  free(m->items);
}

JNIEXPORT jlong CB(new_1CallbackManager)(JNIEnv *env, jclass c) {
  CallbackManager *m = malloc(sizeof *m);
  manager_init(m);
  return HANDLE(m);
}

JNIEXPORT void CB(delete_1CallbackManager)(JNIEnv *env, jclass c, jlong p) {
  manager_free(PTR(CallbackManager, p));
  free(PTR(CallbackManager, p));
}

JNIEXPORT void CB(CallbackManager_1addObserver)(JNIEnv *env, jclass c, jlong p, jobject o, jlong callee, jobject co) {
  CallbackManager *m = PTR(CallbackManager, p);
  pthread_mutex_lock(&m->lock);
  size_t i = 0;
  while (i < m->size && m->items[i] != PTR(Callee, callee)) i++;
  if (i == m->size) {
    if (m->size == m->cap) m->items = realloc(m->items, (m->cap = m->cap ? m->cap * 2 : 4) * sizeof(Callee *));
    m->items[m->size++] = PTR(Callee, callee);
  }
  pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void CB(CallbackManager_1removeObserver)(JNIEnv *env, jclass c, jlong p, jobject o, jlong callee, jobject co) {
  CallbackManager *m = PTR(CallbackManager, p);
  pthread_mutex_lock(&m->lock);
  for (size_t i = 0; i < m->size; i++) {
    if (m->items[i] == PTR(Callee, callee)) {
      memmove(m->items + i, m->items + i + 1, (--m->size - i) * sizeof(Callee *));
      break;
    }
  }
  pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void CB(CallbackManager_1callbackOnMessageReceived)(JNIEnv *env, jclass c, jlong p, jobject o, jlong obj, jobject objo) {
  notify_message(env, PTR(CallbackManager, p), PTR(CallbackObject, obj));
}

JNIEXPORT void CB(CallbackManager_1callbackOnConnectionStateChanged)(JNIEnv *env, jclass c, jlong p, jobject o, jint state, jstring url) {
  notify(env, PTR(CallbackManager, p), OnState, 0, state, url, NULL);
}

JNIEXPORT void CB(CallbackManager_1callbackOnConnectionError)(JNIEnv *env, jclass c, jlong p, jobject o, jint state, jstring url, jstring info) {
  notify(env, PTR(CallbackManager, p), OnError, 0, state, url, info);
}

/* ---------- PushManager: the WebSocket link ---------- */

static void pm_log(PushManager *pm, const char *fmt, ...) {
  char line[1024];
  va_list ap;
  if (!pm->logging) return;
  va_start(ap, fmt);
  vsnprintf(line, sizeof line, fmt, ap);
  va_end(ap);
  fprintf(stderr, "PushManager: %s\n", line);
  fflush(stderr);
}

/* A state change, or with info an error, to every observer. */
static void emit(JNIEnv *env, PushManager *pm, jint state, const char *url, const char *info) {
  if (info) pm_log(pm, "state %s url %s error %s", STATE_NAMES[state], url, info);
  else pm_log(pm, "state %s url %s", STATE_NAMES[state], url);
  (*env)->PushLocalFrame(env, 4);
  notify(env, &pm->callbacks, info ? OnError : OnState, 0, state, (*env)->NewStringUTF(env, url),
         info ? (*env)->NewStringUTF(env, info) : NULL);
  (*env)->PopLocalFrame(env, NULL);
}

static int write_all(int fd, const void *buf, size_t len) {
  for (const char *p = buf; len > 0;) {
    ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
    if (n < 0 && errno == EINTR) continue;
    if (n <= 0) return 0;
    p += n;
    len -= (size_t) n;
  }
  return 1;
}

static int read_full(int fd, void *buf, size_t len) {
  for (char *p = buf; len > 0;) {
    ssize_t n = recv(fd, p, len, 0);
    if (n < 0 && errno == EINTR) continue;
    if (n <= 0) return 0;
    p += n;
    len -= (size_t) n;
  }
  return 1;
}

/* One masked frame, written whole under the send lock; 0 when not connected or not written. */
static int send_frame(PushManager *pm, int opcode, const char *data, size_t len) {
  unsigned char *frame = malloc(len + 14), *mask;
  size_t h = 0;
  frame[h++] = (unsigned char) (0x80 | opcode);
  if (len < 126) {
    frame[h++] = (unsigned char) (0x80 | len);
  } else if (len < 65536) {
    frame[h++] = 0x80 | 126;
    frame[h++] = (unsigned char) (len >> 8);
    frame[h++] = (unsigned char) len;
  } else {
    frame[h++] = 0x80 | 127;
    for (int i = 7; i >= 0; i--) frame[h++] = (unsigned char) ((uint64_t) len >> (8 * i));
  }
  mask = frame + h;
  for (int i = 0; i < 4; i++) mask[i] = (unsigned char) random();
  h += 4;
  for (size_t i = 0; i < len; i++) frame[h + i] = (unsigned char) data[i] ^ mask[i % 4];

  pthread_mutex_lock(&pm->send_lock);
  pthread_mutex_lock(&pm->lock);
  int fd = pm->connected ? pm->sock : -1;
  pthread_mutex_unlock(&pm->lock);
  int sent = fd >= 0 && write_all(fd, frame, h + len);
  pthread_mutex_unlock(&pm->send_lock);
  free(frame);
  if (sent) pm_log(pm, "sent %zu bytes, opcode %d", len, opcode);
  return sent;
}

/* Appends key=value to the request target, the value percent-encoded. */
static void add_query(char *target, size_t cap, const char *key, const char *value) {
  size_t n = strlen(target);
  n += (size_t) snprintf(target + n, cap - n, "%c%s=", strchr(target, '?') ? '&' : '?', key);
  if (n >= cap) n = cap - 1; /* a target too long for the buffer is cut */
  for (; *value && n + 4 < cap; value++) {
    unsigned char ch = (unsigned char) *value;
    if (isalnum(ch) || strchr("-._~", ch)) target[n++] = (char) ch;
    else n += (size_t) sprintf(target + n, "%%%02X", ch);
  }
  target[n] = 0;
}

static void add_number(char *target, size_t cap, const char *key, long long value) {
  char text[32];
  snprintf(text, sizeof text, "%lld", value);
  add_query(target, cap, key, text);
}

static void base64(const unsigned char *in, size_t n, char *out) {
  static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  for (size_t i = 0; i < n; i += 3) {
    unsigned v = (unsigned) in[i] << 16 | (i + 1 < n ? in[i + 1] << 8 : 0) | (i + 2 < n ? in[i + 2] : 0);
    *out++ = table[v >> 18 & 63];
    *out++ = table[v >> 12 & 63];
    *out++ = i + 1 < n ? table[v >> 6 & 63] : '=';
    *out++ = i + 2 < n ? table[v & 63] : '=';
  }
  *out = 0;
}

/* TCP to the url's host and port, then the opening handshake; the socket, or -1 with err set. */
static int ws_open(const char *url, const ConnectionParams *p, char *err, size_t err_len) {
  char hostport[256], host[256], target[4096], key[32], request[8192], head[4096];
  const char *port = "80";
  if (strncmp(url, "ws://", 5) != 0) {
    snprintf(err, err_len, "not a ws:// url");
    return -1;
  }
  const char *authority = url + 5, *path = authority + strcspn(authority, "/?");
  snprintf(hostport, sizeof hostport, "%.*s", (int) (path - authority), authority);
  snprintf(host, sizeof host, "%s", hostport[0] == '[' ? hostport + 1 : hostport);
  char *colon = strrchr(host, ':'), *bracket = strchr(host, ']');
  if (colon && (!bracket || colon > bracket)) {
    *colon = 0;
    port = colon + 1;
  }
  if (bracket) *bracket = 0;

  struct addrinfo hints = { 0 }, *found;
  hints.ai_socktype = SOCK_STREAM;
  int rc = getaddrinfo(host, port, &hints, &found), fd = -1;
  if (rc != 0) {
    snprintf(err, err_len, "%s", gai_strerror(rc));
    return -1;
  }
  struct timeval timeout = { 5, 0 };
  for (struct addrinfo *ai = found; ai && fd < 0; ai = ai->ai_next) {
    fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd < 0) continue;
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof timeout);
    if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
      snprintf(err, err_len, "%s", strerror(errno));
      close(fd);
      fd = -1;
    }
  }
  freeaddrinfo(found);
  if (fd < 0) return -1;

  snprintf(target, sizeof target, "%s%s", *path == '/' ? "" : "/", path);
  add_number(target, sizeof target, "app_id", p->appId);
  add_number(target, sizeof target, "device_id", p->deviceId);
  add_number(target, sizeof target, "install_id", p->installId);
  add_query(target, sizeof target, "app_key", p->appKey);
  add_number(target, sizeof target, "web_id", p->webId);
  add_number(target, sizeof target, "sdk_version", p->sdkVersion);
  add_query(target, sizeof target, "session_id", p->sessionId);
  add_number(target, sizeof target, "fpid", p->fpid);
  add_number(target, sizeof target, "platform", p->platform);
  add_number(target, sizeof target, "network", p->network);
  add_number(target, sizeof target, "app_version", p->appVersion);
  unsigned char nonce[16];
  for (int i = 0; i < 16; i++) nonce[i] = (unsigned char) random();
  base64(nonce, sizeof nonce, key);
  int len = snprintf(request, sizeof request,
                     "GET %s HTTP/1.1\r\nHost: %s\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                     "Sec-WebSocket-Key: %s\r\nSec-WebSocket-Version: 13\r\n\r\n",
                     target, hostport, key);

  /* The answer's head is read a byte at a time, so that no frame byte is taken with it. */
  size_t n = 0;
  int whole = 0;
  if (write_all(fd, request, (size_t) len)) {
    while (!whole && n < sizeof head - 1 && recv(fd, head + n, 1, 0) == 1) {
      n++;
      whole = n >= 4 && memcmp(head + n - 4, "\r\n\r\n", 4) == 0;
    }
  }
  head[n] = 0;
  if (!whole || strncmp(head, "HTTP/1.1 101", 12) != 0) {
    if (n) snprintf(err, err_len, "handshake refused: %.*s", (int) strcspn(head, "\r\n"), head);
    else snprintf(err, err_len, "no answer to the handshake");
    close(fd);
    return -1;
  }
  struct timeval none = { 0, 0 };
  setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &none, sizeof none);
  return fd;
}

/* Frames until the link ends: messages to the observers, pings answered, idle links pinged. */
static void read_loop(JNIEnv *env, PushManager *pm, int fd, unsigned gen) {
  char *message = NULL;
  size_t message_len = 0;
  time_t last = time(NULL);
  for (;;) {
    struct pollfd ready = { fd, POLLIN, 0 };
    int r = poll(&ready, 1, 1000);
    if (r < 0 && errno == EINTR) continue;
    if (r < 0) break;
    if (r == 0) {
      pthread_mutex_lock(&pm->lock);
      int every = pm->mode != ModeRunAndKeepAlive ? 0 : pm->app_state == DidEnterForeground ? 30 : 120;
      int stopped = pm->gen != gen;
      pthread_mutex_unlock(&pm->lock);
      if (stopped) break; /* stopped, and the server did not answer the close */
      if (every && time(NULL) - last >= every) {
        send_frame(pm, 9, NULL, 0);
        last = time(NULL);
      }
      continue;
    }
    unsigned char head[2], ext[8], mask[4];
    if (!read_full(fd, head, 2)) break;
    int fin = head[0] & 0x80, opcode = head[0] & 0x0f, masked = head[1] & 0x80;
    uint64_t len = head[1] & 0x7f;
    if (len == 126) {
      if (!read_full(fd, ext, 2)) break;
      len = (uint64_t) ext[0] << 8 | ext[1];
    } else if (len == 127) {
      if (!read_full(fd, ext, 8)) break;
      len = 0;
      for (int i = 0; i < 8; i++) len = len << 8 | ext[i];
    }
    if (masked && !read_full(fd, mask, 4)) break;
    char *data = len < SIZE_MAX ? malloc((size_t) len + 1) : NULL;
    if (!data || !read_full(fd, data, (size_t) len)) {
      free(data);
      break;
    }
    for (uint64_t i = 0; masked && i < len; i++) data[i] ^= (char) mask[i % 4];
    last = time(NULL);
    pm_log(pm, "received %llu bytes, opcode %d", (unsigned long long) len, opcode);
    if (opcode == 8) {
      pthread_mutex_lock(&pm->lock);
      int answer = pm->gen == gen; /* else this is the answer to the close that stop sent */
      pthread_mutex_unlock(&pm->lock);
      if (answer) send_frame(pm, 8, data, len < 2 ? (size_t) len : 2);
      free(data);
      break;
    }
    if (opcode == 9) send_frame(pm, 10, data, (size_t) len);
    if (opcode <= 2) {
      message = realloc(message, message_len + (size_t) len + 1);
      memcpy(message + message_len, data, (size_t) len);
      message_len += (size_t) len;
    }
    free(data);
    if (opcode <= 2 && fin) {
      CallbackObject obj = { ++pm->seq, message, message_len };
      notify_message(env, &pm->callbacks, &obj);
      free(message);
      message = NULL;
      message_len = 0;
    }
  }
  free(message);
}

/* Takes each url in turn until one answers, and keeps its link until it ends. */
static void run_pass(JNIEnv *env, PushManager *pm, unsigned gen) {
  ConnectionParams p;
  params_init(&p);
  pthread_mutex_lock(&pm->lock);
  params_copy(&p, &pm->params);
  pthread_mutex_unlock(&pm->lock);
  for (size_t i = 0; i < p.urls.size; i++) {
    const char *url = p.urls.items[i];
    char err[512] = "";
    pthread_mutex_lock(&pm->lock);
    int go = pm->gen == gen && pm->network != NotReachable;
    pthread_mutex_unlock(&pm->lock);
    if (!go) break;
    emit(env, pm, Connecting, url, NULL);
    int fd = ws_open(url, &p, err, sizeof err);
    if (fd < 0) {
      emit(env, pm, ConnectFailed, url, err);
      continue;
    }
    pthread_mutex_lock(&pm->send_lock);
    pthread_mutex_lock(&pm->lock);
    go = pm->gen == gen && pm->network != NotReachable;
    if (go) {
      pm->sock = fd;
      pm->connected = 1;
    }
    pthread_mutex_unlock(&pm->lock);
    pthread_mutex_unlock(&pm->send_lock);
    if (!go) {
      close(fd);
      break;
    }
    emit(env, pm, Connected, url, NULL);
    read_loop(env, pm, fd, gen);
    pthread_mutex_lock(&pm->send_lock);
    pthread_mutex_lock(&pm->lock);
    pm->sock = -1;
    pm->connected = 0;
    pthread_mutex_unlock(&pm->lock);
    pthread_mutex_unlock(&pm->send_lock);
    close(fd);
    emit(env, pm, ConnectClosed, url, NULL);
    break;
  }
  params_free(&p);
}

typedef struct { PushManager *pm; unsigned gen; } Worker;

static void *worker_main(void *arg) {
  PushManager *pm = ((Worker *) arg)->pm;
  unsigned gen = ((Worker *) arg)->gen;
  JNIEnv *env;
  free(arg);
  (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **) &env, NULL);
  pthread_mutex_lock(&pm->lock);
  for (;;) {
    while (pm->gen == gen && pm->network == NotReachable) pthread_cond_wait(&pm->cond, &pm->lock);
    if (pm->gen != gen) break;
    pthread_mutex_unlock(&pm->lock);
    run_pass(env, pm, gen);
    pthread_mutex_lock(&pm->lock);
    if (pm->gen != gen) break;
    if (pm->network == NotReachable) continue;
    if (pm->mode != ModeRunAndKeepAlive) break;
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += 2;
    pthread_cond_timedwait(&pm->cond, &pm->lock, &until);
  }
  if (pm->gen == gen) pm->running = 0;
  pthread_mutex_unlock(&pm->lock);
  (*g_vm)->DetachCurrentThread(g_vm);
  return NULL;
}

/* Called with pm->lock held. */
static void start_worker(PushManager *pm) {
  Worker *w = malloc(sizeof *w);
  w->pm = pm;
  w->gen = pm->gen;
  if (pm->has_thread) pthread_detach(pm->thread); /* an earlier worker that ended by itself */
  pthread_create(&pm->thread, NULL, worker_main, w);
  pm->has_thread = 1;
  pm->running = 1;
  pm->started = 1;
}

/* Sends a close, ends the link and the worker, and waits for it unless called on it. After a
 * close is sent, the read loop ends on the server's answer, or within a second without one. */
static void stop_link(PushManager *pm) {
  int closing = send_frame(pm, 8, "\x03\xe8", 2);
  pthread_mutex_lock(&pm->lock);
  pm->gen++;
  pm->started = 0;
  pm->running = 0;
  if (pm->sock >= 0 && !closing) shutdown(pm->sock, SHUT_RDWR);
  int had = pm->has_thread;
  pthread_t thread = pm->thread;
  pm->has_thread = 0;
  pthread_cond_broadcast(&pm->cond);
  pthread_mutex_unlock(&pm->lock);
  if (had && pthread_equal(thread, pthread_self())) pthread_detach(thread);
  else if (had) pthread_join(thread, NULL);
}

JNIEXPORT jlong PM(new_1PushManager)(JNIEnv *env, jclass c) {
  PushManager *pm = calloc(1, sizeof *pm);
  manager_init(&pm->callbacks);
  params_init(&pm->params);
  pm->mode = ModeRun;
  pm->sock = -1;
  pthread_mutex_init(&pm->lock, NULL);
  pthread_mutex_init(&pm->send_lock, NULL);
  pthread_cond_init(&pm->cond, NULL);
  return HANDLE(pm);
}

JNIEXPORT void PM(delete_1PushManager)(JNIEnv *env, jclass c, jlong p) {
  PushManager *pm = PTR(PushManager, p);
  stop_link(pm);
  manager_free(&pm->callbacks);
  params_free(&pm->params);
  pthread_mutex_destroy(&pm->lock);
  pthread_mutex_destroy(&pm->send_lock);
  pthread_cond_destroy(&pm->cond);
  free(pm);
}

JNIEXPORT jboolean PM(PushManager_1asyncSendText)(JNIEnv *env, jclass c, jlong p, jobject o, jstring text) {
  size_t len;
  char *data = dup_utf8(env, text, &len);
  int sent = send_frame(PTR(PushManager, p), 1, data, len);
  free(data);
  return (jboolean) sent;
}

JNIEXPORT jboolean PM(PushManager_1asyncSendBinary)(JNIEnv *env, jclass c, jlong p, jobject o, jbyteArray payload) {
  size_t len;
  char *data = dup_array(env, payload, &len);
  int sent = send_frame(PTR(PushManager, p), 2, data, len);
  free(data);
  return (jboolean) sent;
}

JNIEXPORT void PM(PushManager_1setupMode)(JNIEnv *env, jclass c, jlong p, jobject o, jint mode) {
  PushManager *pm = PTR(PushManager, p);
  pthread_mutex_lock(&pm->lock);
  pm->mode = mode;
  pthread_mutex_unlock(&pm->lock);
  if (mode == ModeStop) stop_link(pm);
}

JNIEXPORT void PM(PushManager_1networkStateChanged)(JNIEnv *env, jclass c, jlong p, jobject o, jint state) {
  PushManager *pm = PTR(PushManager, p);
  pm_log(pm, "network state %s", state >= 0 && state < 4 ? NETWORK_NAMES[state] : "?");
  pthread_mutex_lock(&pm->lock);
  pm->network = state;
  if (state == NotReachable && pm->sock >= 0) shutdown(pm->sock, SHUT_RDWR);
  else if (state != NotReachable && pm->started && !pm->connected) {
    if (pm->running) pthread_cond_broadcast(&pm->cond); /* a waiting worker goes at once */
    else start_worker(pm);
  }
  pthread_mutex_unlock(&pm->lock);
}

JNIEXPORT void PM(PushManager_1appStateChanged)(JNIEnv *env, jclass c, jlong p, jobject o, jint state) {
  PushManager *pm = PTR(PushManager, p);
  pm_log(pm, "app state %s", state >= 0 && state < 3 ? APP_STATE_NAMES[state] : "?");
  pthread_mutex_lock(&pm->lock);
  pm->app_state = state;
  pthread_mutex_unlock(&pm->lock);
  if (state == DidEnterForeground) send_frame(pm, 9, NULL, 0);
}

JNIEXPORT void PM(PushManager_1enableLogging)(JNIEnv *env, jclass c, jlong p, jobject o, jboolean enable) {
  PTR(PushManager, p)->logging = enable;
}

JNIEXPORT jlong PM(PushManager_1getCallbackManager)(JNIEnv *env, jclass c, jlong p, jobject o) {
  return HANDLE(&PTR(PushManager, p)->callbacks);
}

JNIEXPORT void PM(PushManager_1startConnection)(JNIEnv *env, jclass c, jlong p, jobject o, jlong params, jobject po) {
  PushManager *pm = PTR(PushManager, p);
  stop_link(pm);
  pthread_mutex_lock(&pm->lock);
  if (params) params_copy(&pm->params, PTR(ConnectionParams, params));
  if (pm->mode != ModeStop) start_worker(pm);
  pthread_mutex_unlock(&pm->lock);
}

JNIEXPORT void PM(PushManager_1stopConnection)(JNIEnv *env, jclass c, jlong p, jobject o) {
  stop_link(PTR(PushManager, p));
}

JNIEXPORT jboolean PM(PushManager_1isConnected)(JNIEnv *env, jclass c, jlong p, jobject o) {
  PushManager *pm = PTR(PushManager, p);
  pthread_mutex_lock(&pm->lock);
  jboolean connected = (jboolean) pm->connected;
  pthread_mutex_unlock(&pm->lock);
  return connected;
}
