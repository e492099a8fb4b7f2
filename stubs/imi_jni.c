/*
 * Stand-in for the native library imi_jni (the sink transport behind jni/JNIUtil), which can't
 * be had. It does real TCP to the sink: whatever listens on the address given to init.
 *
 * Every message is a 32-byte header of eight big-endian 32-bit integers, then a body:
 *   kind 0, init:      surfaceWidth, surfaceHeight, videoWidth, videoHeight, protocol, fps, 0
 *   kind 1, frame:     media_type, transport_type, codec_type, width, height, 0, size; then size bytes
 *   kind 2, heartbeat: zeros
 *   kind 3, close:     type, then zeros
 * sendMsg returns -1 when the send fails. Otherwise an H.264 buffer (transport_type 2) gives 0, and
 * a raw frame (transport_type 1) gives the free slots of the send buffer, whose size is init's last
 * argument; this stand-in sends before it returns, so all of them are free.
 * A thread reads from the sink; when the sink drops the connection it calls
 * JNIUtil.jniCallBack(4). Type 4 is the one the handlers treat as an ordinary end: the SFC handle
 * then stops with close type 0, any other type with 1.
 * Built by the Maven build with gcc into target/native/libimi_jni.so.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define SINK_DROPPED 4

typedef struct {
	int fd;
	volatile int closing;
	int slots;
	pthread_t reader;
	jobject callback;
} Connection;

static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
	vm = javaVm;
	return JNI_VERSION_1_6;
}

static int sendAll(int fd, const void *data, size_t size) {
	const char *p = data;
	while (size > 0) {
		ssize_t n = send(fd, p, size, MSG_NOSIGNAL);
		if (n <= 0)
			return -1;
		p += n;
		size -= (size_t) n;
	}
	return 0;
}

static int sendHeader(Connection *c, int kind, int a, int b, int d, int e, int f, int g, int size) {
	uint32_t header[8] = { htonl(kind), htonl(a), htonl(b), htonl(d), htonl(e), htonl(f), htonl(g), htonl(size) };
	return c->fd < 0 ? -1 : sendAll(c->fd, header, sizeof header);
}

static void *readSink(void *arg) {
	Connection *c = arg;
	char buf[256];
	while (recv(c->fd, buf, sizeof buf, 0) > 0)
		;
	if (!c->closing) {
		JNIEnv *env;
		if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == JNI_OK) {
			jclass cls = (*env)->GetObjectClass(env, c->callback);
			jmethodID callBack = (*env)->GetMethodID(env, cls, "jniCallBack", "(I)V");
			(*env)->CallVoidMethod(env, c->callback, callBack, SINK_DROPPED);
			if ((*env)->ExceptionCheck(env))
				(*env)->ExceptionClear(env);
			(*vm)->DetachCurrentThread(vm);
		}
	}
	return NULL;
}

JNIEXPORT jlong JNICALL Java_com_lornevan_virtualdisplay_jni_JNIUtil_init(JNIEnv *env, jobject thiz, jstring ip,
		jint port, jint surfaceWidth, jint surfaceHeight, jint videoWidth, jint videoHeight, jint protocol, jint fps) {
	const char *host = (*env)->GetStringUTFChars(env, ip, NULL);
	char service[16];
	struct addrinfo hints = { 0 }, *addresses;
	snprintf(service, sizeof service, "%d", port);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	int found = getaddrinfo(host, service, &hints, &addresses);
	(*env)->ReleaseStringUTFChars(env, ip, host);
	if (found != 0)
		return -1;
	int fd = socket(AF_INET, SOCK_STREAM, 0);
	int connected = fd >= 0 ? connect(fd, addresses->ai_addr, addresses->ai_addrlen) : -1;
	freeaddrinfo(addresses);
	if (connected != 0) {
		if (fd >= 0)
			close(fd);
		return -1;
	}
	Connection *c = calloc(1, sizeof *c);
	c->fd = fd;
	c->slots = fps;
	c->callback = (*env)->NewGlobalRef(env, thiz);
	if (sendHeader(c, 0, surfaceWidth, surfaceHeight, videoWidth, videoHeight, protocol, fps, 0) != 0
			|| pthread_create(&c->reader, NULL, readSink, c) != 0) {
		close(fd);
		(*env)->DeleteGlobalRef(env, c->callback);
		free(c);
		return -1;
	}
	return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL Java_com_lornevan_virtualdisplay_jni_JNIUtil_sendMsg(JNIEnv *env, jobject thiz, jlong handle,
		jobject data, jint size, jint mediaType, jint transportType, jint codecType, jint width, jint height) {
	Connection *c = (Connection *) (intptr_t) handle;
	if (size < 0)
		return -1;
	char *bytes = (*env)->GetDirectBufferAddress(env, data);
	jbyteArray copy = NULL;
	if (bytes != NULL) {
		jclass bufferClass = (*env)->FindClass(env, "java/nio/Buffer");
		bytes += (*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, bufferClass, "position", "()I"));
	} else {
		/* A heap or read-only buffer: copy its bytes from the position on, leaving the buffer as it is. */
		jclass byteBufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
		jobject view = (*env)->CallObjectMethod(env, data,
				(*env)->GetMethodID(env, byteBufferClass, "duplicate", "()Ljava/nio/ByteBuffer;"));
		copy = (*env)->NewByteArray(env, size);
		(*env)->CallObjectMethod(env, view,
				(*env)->GetMethodID(env, byteBufferClass, "get", "([BII)Ljava/nio/ByteBuffer;"), copy, 0, size);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			return -1;
		}
		bytes = (char *) (*env)->GetByteArrayElements(env, copy, NULL);
	}
	int result = sendHeader(c, 1, mediaType, transportType, codecType, width, height, 0, size) == 0
			&& sendAll(c->fd, bytes, (size_t) size) == 0 ? (transportType == 1 ? c->slots : 0) : -1;
	if (copy != NULL)
		(*env)->ReleaseByteArrayElements(env, copy, (jbyte *) bytes, JNI_ABORT);
	return result;
}

JNIEXPORT jint JNICALL Java_com_lornevan_virtualdisplay_jni_JNIUtil_heartbeat(JNIEnv *env, jobject thiz, jlong handle) {
	return sendHeader((Connection *) (intptr_t) handle, 2, 0, 0, 0, 0, 0, 0, 0) == 0 ? 0 : -1;
}

/* The connection's record stays allocated, so that a late send on a closed handle fails instead of crashing. */
JNIEXPORT jint JNICALL Java_com_lornevan_virtualdisplay_jni_JNIUtil_close(JNIEnv *env, jobject thiz, jlong handle, jint type) {
	Connection *c = (Connection *) (intptr_t) handle;
	if (c->fd < 0)
		return 0;
	c->closing = 1;
	sendHeader(c, 3, type, 0, 0, 0, 0, 0, 0);
	shutdown(c->fd, SHUT_RDWR);
	if (!pthread_equal(pthread_self(), c->reader))
		pthread_join(c->reader, NULL);
	close(c->fd);
	c->fd = -1;
	(*env)->DeleteGlobalRef(env, c->callback);
	return 0;
}
