/* Stand-in for the native Rekall client library (see stubs/rekall/README.md). */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define HEADER_SIZE 13

struct evb;

/* A client: its socket and the ids of the GOPs it still awaits, oldest first. */
typedef struct client {
  struct evb *evb;
  jobject callback;
  jmethodID onFrame, onError;
  int fd;
  int64_t *gops;
  int gopHead, gopCount, gopCap;
  unsigned char *buf;
  size_t len, cap;
  struct client *next;
} client;

enum { T_RUN, T_CONNECT, T_TRANSFER, T_CLOSE };

/* Work for the loop thread; every client operation runs there. */
typedef struct task {
  int kind;
  client *c;
  jobject obj; /* T_RUN: the Runnable; T_CONNECT: the callback */
  unsigned char addr[16];
  int addrLen, port;
  char *lines; /* T_TRANSFER: one encoded content id per line */
  int64_t *gops;
  int gopCount;
  struct task *next;
} task;

typedef struct evb {
  pthread_mutex_t mu;
  int wake[2];
  task *head, *tail;
  int stop;
  client *clients; /* connected clients; loop thread only */
} evb;

static jlong getPtr(JNIEnv *env, jobject obj, const char *field) {
  jclass cls = (*env)->GetObjectClass(env, obj);
  jlong v = (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, cls, field, "J"));
  (*env)->DeleteLocalRef(env, cls);
  return v;
}

static void setPtr(JNIEnv *env, jobject obj, const char *field, void *p) {
  jclass cls = (*env)->GetObjectClass(env, obj);
  (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, cls, field, "J"), (jlong)(intptr_t)p);
  (*env)->DeleteLocalRef(env, cls);
}

static void post(evb *e, task *t) {
  char b = 1;
  pthread_mutex_lock(&e->mu);
  if (e->tail) e->tail->next = t; else e->head = t;
  e->tail = t;
  pthread_mutex_unlock(&e->mu);
  if (write(e->wake[1], &b, 1) < 0) { /* pipe full: the loop is awake anyway */ }
}

static task *newTask(int kind, client *c) {
  task *t = calloc(1, sizeof(task));
  t->kind = kind;
  t->c = c;
  return t;
}

/* ---- Encoding and GOP ids ---- */

static int unreserved(unsigned char ch) {
  return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
      || ch == '-' || ch == '_' || ch == '.' || ch == '~';
}

static jbyteArray utf8Bytes(JNIEnv *env, jstring s) {
  jclass cls = (*env)->FindClass(env, "java/lang/String");
  jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
  jstring cs = (*env)->NewStringUTF(env, "UTF-8");
  jbyteArray a = (*env)->CallObjectMethod(env, s, m, cs);
  (*env)->DeleteLocalRef(env, cs);
  (*env)->DeleteLocalRef(env, cls);
  return a;
}

/* Percent-encodes the UTF-8 bytes of s, keeping only unreserved characters; malloc'd. */
static char *encode(JNIEnv *env, jstring s) {
  static const char hex[] = "0123456789ABCDEF";
  jbyteArray a = utf8Bytes(env, s);
  jsize n = (*env)->GetArrayLength(env, a);
  jbyte *in = (*env)->GetByteArrayElements(env, a, NULL);
  char *out = malloc(3 * (size_t)n + 1), *p = out;
  for (jsize i = 0; i < n; i++) {
    unsigned char ch = (unsigned char)in[i];
    if (unreserved(ch)) {
      *p++ = (char)ch;
    } else {
      *p++ = '%';
      *p++ = hex[ch >> 4];
      *p++ = hex[ch & 15];
    }
  }
  *p = 0;
  (*env)->ReleaseByteArrayElements(env, a, in, JNI_ABORT);
  (*env)->DeleteLocalRef(env, a);
  return out;
}

static int hexValue(char ch) {
  if (ch >= '0' && ch <= '9') return ch - '0';
  if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
  if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;
  return -1;
}

/* FNV-1a over the encoded id. */
static int64_t gopId(const char *encoded) {
  uint64_t h = 14695981039346656037ULL;
  for (; *encoded; encoded++) {
    h = (h ^ (unsigned char)*encoded) * 1099511628211ULL;
  }
  return (int64_t)h;
}

JNIEXPORT jstring JNICALL Java_com_lorletix_rekall_Encoding_encodeForContentIDURL(
    JNIEnv *env, jclass cls, jstring contentID) {
  char *s = encode(env, contentID);
  jstring r = (*env)->NewStringUTF(env, s);
  free(s);
  return r;
}

JNIEXPORT jstring JNICALL Java_com_lorletix_rekall_Encoding_decodeFromContentIDURL(
    JNIEnv *env, jclass cls, jstring encoded) {
  const char *in = (*env)->GetStringUTFChars(env, encoded, NULL);
  size_t n = strlen(in), k = 0;
  jbyte *out = malloc(n + 1);
  for (size_t i = 0; i < n; i++) {
    int hi, lo;
    if (in[i] == '%' && i + 2 < n && (hi = hexValue(in[i + 1])) >= 0
        && (lo = hexValue(in[i + 2])) >= 0) {
      out[k++] = (jbyte)(hi * 16 + lo);
      i += 2;
    } else {
      out[k++] = (jbyte)in[i];
    }
  }
  (*env)->ReleaseStringUTFChars(env, encoded, in);
  jbyteArray a = (*env)->NewByteArray(env, (jsize)k);
  (*env)->SetByteArrayRegion(env, a, 0, (jsize)k, out);
  free(out);
  jclass scls = (*env)->FindClass(env, "java/lang/String");
  jstring cs = (*env)->NewStringUTF(env, "UTF-8");
  jstring r = (*env)->NewObject(env, scls,
      (*env)->GetMethodID(env, scls, "<init>", "([BLjava/lang/String;)V"), a, cs);
  (*env)->DeleteLocalRef(env, a);
  (*env)->DeleteLocalRef(env, cs);
  (*env)->DeleteLocalRef(env, scls);
  return r;
}

JNIEXPORT jlong JNICALL Java_com_lorletix_rekall_GOPID_idFromContentID(
    JNIEnv *env, jclass cls, jstring encoded) {
  const char *s = (*env)->GetStringUTFChars(env, encoded, NULL);
  int64_t id = gopId(s);
  (*env)->ReleaseStringUTFChars(env, encoded, s);
  return id;
}

/* ---- Client ---- */

static void clientError(JNIEnv *env, client *c, const char *msg) {
  jclass cls = (*env)->FindClass(env, "java/io/IOException");
  jstring s = (*env)->NewStringUTF(env, msg);
  jobject ex = (*env)->NewObject(env, cls,
      (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), s);
  (*env)->CallVoidMethod(env, c->callback, c->onError, ex);
  (*env)->DeleteLocalRef(env, ex);
  (*env)->DeleteLocalRef(env, s);
  (*env)->DeleteLocalRef(env, cls);
}

static void disconnect(JNIEnv *env, client *c) {
  if (c->fd >= 0) {
    close(c->fd);
    c->fd = -1;
    for (client **p = &c->evb->clients; *p; p = &(*p)->next) {
      if (*p == c) {
        *p = c->next;
        break;
      }
    }
  }
  c->gopHead = c->gopCount = 0;
  c->len = 0;
}

static void doConnect(JNIEnv *env, task *t) {
  client *c = t->c;
  disconnect(env, c);
  if (c->callback) (*env)->DeleteGlobalRef(env, c->callback);
  c->callback = t->obj;
  struct sockaddr_storage sa;
  socklen_t len;
  memset(&sa, 0, sizeof(sa));
  if (t->addrLen == 4) {
    struct sockaddr_in *in = (struct sockaddr_in *)&sa;
    in->sin_family = AF_INET;
    in->sin_port = htons((uint16_t)t->port);
    memcpy(&in->sin_addr, t->addr, 4);
    len = sizeof(*in);
  } else {
    struct sockaddr_in6 *in6 = (struct sockaddr_in6 *)&sa;
    in6->sin6_family = AF_INET6;
    in6->sin6_port = htons((uint16_t)t->port);
    memcpy(&in6->sin6_addr, t->addr, 16);
    len = sizeof(*in6);
  }
  int fd = socket(sa.ss_family, SOCK_STREAM, 0);
  if (fd < 0 || connect(fd, (struct sockaddr *)&sa, len) < 0) {
    char msg[128];
    snprintf(msg, sizeof(msg), "connect failed: %s", strerror(errno));
    if (fd >= 0) close(fd);
    clientError(env, c, msg);
    return;
  }
  c->fd = fd;
  c->next = c->evb->clients;
  c->evb->clients = c;
}

static void doTransfer(JNIEnv *env, task *t) {
  client *c = t->c;
  if (c->fd < 0) return;
  if (c->gopCount + t->gopCount > c->gopCap) {
    c->gopCap = 2 * (c->gopCount + t->gopCount);
    c->gops = realloc(c->gops, c->gopCap * sizeof(int64_t));
  }
  memmove(c->gops, c->gops + c->gopHead, c->gopCount * sizeof(int64_t));
  c->gopHead = 0;
  memcpy(c->gops + c->gopCount, t->gops, t->gopCount * sizeof(int64_t));
  c->gopCount += t->gopCount;
  size_t n = strlen(t->lines), off = 0;
  while (off < n) {
    ssize_t w = write(c->fd, t->lines + off, n - off);
    if (w < 0) {
      disconnect(env, c);
      clientError(env, c, "write failed");
      return;
    }
    off += (size_t)w;
  }
}

/* Hands the complete frames in the client's buffer to its callback. */
static void deliver(JNIEnv *env, client *c) {
  size_t off = 0;
  while (c->fd >= 0 && c->len - off >= HEADER_SIZE) {
    unsigned char *h = c->buf + off;
    uint32_t frame = (uint32_t)h[1] << 24 | h[2] << 16 | h[3] << 8 | h[4];
    uint32_t last = (uint32_t)h[5] << 24 | h[6] << 16 | h[7] << 8 | h[8];
    uint32_t size = (uint32_t)h[9] << 24 | h[10] << 16 | h[11] << 8 | h[12];
    if (c->len - off - HEADER_SIZE < size) break;
    int64_t gop = c->gopCount > 0 ? c->gops[c->gopHead] : 0;
    if (c->gopCount > 0 && (h[0] == 'E' || frame == last)) {
      c->gopHead++;
      c->gopCount--;
    }
    off += HEADER_SIZE + size;
    if (h[0] == 'E') {
      char msg[256];
      snprintf(msg, sizeof(msg), "%.*s", (int)(size < 255 ? size : 255), (char *)h + HEADER_SIZE);
      clientError(env, c, msg);
    } else {
      jbyteArray a = (*env)->NewByteArray(env, (jsize)size);
      (*env)->SetByteArrayRegion(env, a, 0, (jsize)size, (jbyte *)h + HEADER_SIZE);
      (*env)->CallVoidMethod(env, c->callback, c->onFrame, (jlong)gop, (jlong)frame, (jlong)last, a,
          (jboolean)(frame == last));
      (*env)->DeleteLocalRef(env, a);
    }
    if ((*env)->ExceptionCheck(env)) break;
  }
  memmove(c->buf, c->buf + off, c->len - off);
  c->len -= off;
}

static void readClient(JNIEnv *env, client *c) {
  if (c->cap - c->len < 65536) {
    c->cap = 2 * c->cap + 65536;
    c->buf = realloc(c->buf, c->cap);
  }
  ssize_t r = read(c->fd, c->buf + c->len, c->cap - c->len);
  if (r <= 0) {
    int pending = c->gopCount > 0;
    disconnect(env, c);
    if (pending) clientError(env, c, "connection closed");
    return;
  }
  c->len += (size_t)r;
  deliver(env, c);
}

JNIEXPORT void JNICALL Java_com_lorletix_rekall_Client_init(JNIEnv *env, jobject self, jobject evbObj) {
  client *c = calloc(1, sizeof(client));
  c->evb = (evb *)(intptr_t)getPtr(env, evbObj, "cpp_");
  c->fd = -1;
  setPtr(env, self, "cpp_", c);
}

JNIEXPORT void JNICALL Java_com_lorletix_rekall_Client_connect(
    JNIEnv *env, jobject self, jobject callback, jobject address, jint port) {
  client *c = (client *)(intptr_t)getPtr(env, self, "cpp_");
  task *t = newTask(T_CONNECT, c);
  jclass cls = (*env)->GetObjectClass(env, callback);
  c->onFrame = (*env)->GetMethodID(env, cls, "onClientFrameAvailable", "(JJJ[BZ)V");
  c->onError = (*env)->GetMethodID(env, cls, "onClientError", "(Ljava/lang/Exception;)V");
  (*env)->DeleteLocalRef(env, cls);
  t->obj = (*env)->NewGlobalRef(env, callback);
  cls = (*env)->GetObjectClass(env, address);
  jbyteArray a = (*env)->CallObjectMethod(env, address,
      (*env)->GetMethodID(env, cls, "getAddress", "()[B"));
  t->addrLen = (*env)->GetArrayLength(env, a);
  (*env)->GetByteArrayRegion(env, a, 0, t->addrLen, (jbyte *)t->addr);
  (*env)->DeleteLocalRef(env, a);
  (*env)->DeleteLocalRef(env, cls);
  t->port = port;
  post(c->evb, t);
}

JNIEXPORT void JNICALL Java_com_lorletix_rekall_Client_transfer(
    JNIEnv *env, jobject self, jobject contentIDs) {
  client *c = (client *)(intptr_t)getPtr(env, self, "cpp_");
  task *t = newTask(T_TRANSFER, c);
  jclass cls = (*env)->GetObjectClass(env, contentIDs);
  jmethodID get = (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;");
  int n = (*env)->CallIntMethod(env, contentIDs, (*env)->GetMethodID(env, cls, "size", "()I"));
  size_t len = 0;
  t->gops = malloc((n + 1) * sizeof(int64_t));
  t->lines = calloc(1, 1);
  for (int i = 0; i < n; i++) {
    jstring id = (*env)->CallObjectMethod(env, contentIDs, get, i);
    char *e = encode(env, id);
    size_t k = strlen(e);
    t->gops[i] = gopId(e);
    t->lines = realloc(t->lines, len + k + 2);
    memcpy(t->lines + len, e, k);
    len += k;
    t->lines[len++] = '\n';
    t->lines[len] = 0;
    free(e);
    (*env)->DeleteLocalRef(env, id);
  }
  t->gopCount = n;
  (*env)->DeleteLocalRef(env, cls);
  post(c->evb, t);
}

JNIEXPORT void JNICALL Java_com_lorletix_rekall_Client_close(JNIEnv *env, jobject self) {
  client *c = (client *)(intptr_t)getPtr(env, self, "cpp_");
  post(c->evb, newTask(T_CLOSE, c));
}

/* ---- EventBase ---- */

JNIEXPORT void JNICALL Java_com_lorletix_rekall_EventBase_init(JNIEnv *env, jobject self) {
  evb *e = calloc(1, sizeof(evb));
  pthread_mutex_init(&e->mu, NULL);
  if (pipe(e->wake) == 0) {
    fcntl(e->wake[0], F_SETFL, O_NONBLOCK);
    fcntl(e->wake[1], F_SETFL, O_NONBLOCK);
  }
  setPtr(env, self, "cpp_", e);
}

static void runTask(JNIEnv *env, task *t) {
  switch (t->kind) {
    case T_RUN: {
      jclass cls = (*env)->GetObjectClass(env, t->obj);
      (*env)->CallVoidMethod(env, t->obj, (*env)->GetMethodID(env, cls, "run", "()V"));
      (*env)->DeleteLocalRef(env, cls);
      (*env)->DeleteGlobalRef(env, t->obj);
      break;
    }
    case T_CONNECT:
      doConnect(env, t);
      break;
    case T_TRANSFER:
      doTransfer(env, t);
      break;
    case T_CLOSE:
      disconnect(env, t->c);
      if (t->c->callback) (*env)->DeleteGlobalRef(env, t->c->callback);
      t->c->callback = NULL;
      break;
  }
  free(t->lines);
  free(t->gops);
  free(t);
}

/* Runs tasks and socket reads on this thread until stopped, or (not forever) until idle. */
static void runLoop(JNIEnv *env, evb *e, int forever) {
  while (!(*env)->ExceptionCheck(env)) {
    pthread_mutex_lock(&e->mu);
    task *t = e->head;
    if (t) {
      e->head = t->next;
      if (!e->head) e->tail = NULL;
    }
    int stop = e->stop;
    pthread_mutex_unlock(&e->mu);
    if (t) {
      runTask(env, t);
      continue;
    }
    if (stop) break;
    int n = 1, busy = 0;
    for (client *c = e->clients; c; c = c->next) {
      n++;
      busy |= c->gopCount > 0;
    }
    if (!forever && !busy) break;
    struct pollfd *fds = calloc(n, sizeof(struct pollfd));
    client **cs = calloc(n, sizeof(client *));
    fds[0].fd = e->wake[0];
    fds[0].events = POLLIN;
    n = 1;
    for (client *c = e->clients; c; c = c->next) {
      cs[n] = c;
      fds[n].fd = c->fd;
      fds[n++].events = POLLIN;
    }
    if (poll(fds, n, -1) > 0) {
      char drain[64];
      while (read(e->wake[0], drain, sizeof(drain)) > 0) {}
      for (int i = 1; i < n && !(*env)->ExceptionCheck(env); i++) {
        if (fds[i].revents && cs[i]->fd == fds[i].fd) readClient(env, cs[i]);
      }
    }
    free(fds);
    free(cs);
  }
  pthread_mutex_lock(&e->mu);
  e->stop = 0;
  pthread_mutex_unlock(&e->mu);
}

JNIEXPORT void JNICALL Java_com_lorletix_rekall_EventBase_loopForever(JNIEnv *env, jobject self) {
  runLoop(env, (evb *)(intptr_t)getPtr(env, self, "cpp_"), 1);
}

JNIEXPORT jboolean JNICALL Java_com_lorletix_rekall_EventBase_loop(JNIEnv *env, jobject self) {
  runLoop(env, (evb *)(intptr_t)getPtr(env, self, "cpp_"), 0);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_lorletix_rekall_EventBase_terminateLoopSoon(JNIEnv *env, jobject self) {
  evb *e = (evb *)(intptr_t)getPtr(env, self, "cpp_");
  char b = 1;
  pthread_mutex_lock(&e->mu);
  e->stop = 1;
  pthread_mutex_unlock(&e->mu);
  if (write(e->wake[1], &b, 1) < 0) { /* pipe full: the loop is awake anyway */ }
}

JNIEXPORT void JNICALL Java_com_lorletix_rekall_EventBase_runInEventBaseThread(
    JNIEnv *env, jobject self, jobject fn) {
  evb *e = (evb *)(intptr_t)getPtr(env, self, "cpp_");
  task *t = newTask(T_RUN, NULL);
  t->obj = (*env)->NewGlobalRef(env, fn);
  post(e, t);
}
