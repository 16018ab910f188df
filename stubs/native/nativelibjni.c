/*
 * Stand-in for libnativelibjni, the native library behind com.zenrimex.vipportable.NativeLib
 * (screen share and remote desktop: frame capture, FFmpeg encoding and rendering). That library
 * is not available here; capture, encoding and rendering are not rebuilt. What stands is the
 * TCP link to the PC: TCPConnect and ScreenShareLaunch open a TCP connection to the IPv4 address
 * they are given (4 raw bytes) on the given port and return 1 when it opened, 0 when it did not.
 * OpenFrameBuffer stands for opening the device's frame buffer: it opens (returns true), so that
 * screen sharing goes on to its link; nothing is captured from it.
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

static int link_fd = -1;

static jint open_link(JNIEnv *env, jint port, jbyteArray host) {
    struct sockaddr_in addr;
    if (host == NULL || (*env)->GetArrayLength(env, host) != 4) return 0;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    (*env)->GetByteArrayRegion(env, host, 0, 4, (jbyte *) &addr.sin_addr.s_addr);
    if (link_fd >= 0) close(link_fd);
    link_fd = socket(AF_INET, SOCK_STREAM, 0);
    if (link_fd < 0) return 0;
    if (connect(link_fd, (struct sockaddr *) &addr, sizeof addr) != 0) {
        close(link_fd);
        link_fd = -1;
        return 0;
    }
    return 1;
}

#define NL(ret, name) JNIEXPORT ret JNICALL Java_com_zenrimex_vipportable_NativeLib_##name

NL(void, FFmpeginit)(JNIEnv *env, jclass c) {}
NL(jint, TCPConnect)(JNIEnv *env, jclass c, jint type, jbyteArray host) { return open_link(env, type, host); }
NL(jint, RemoteDesktopLaunch)(JNIEnv *env, jclass c) { return link_fd >= 0; }
NL(jint, ScreenShareLaunch)(JNIEnv *env, jclass c, jint type, jbyteArray host) { return open_link(env, type, host); }
NL(jboolean, OpenFrameBuffer)(JNIEnv *env, jclass c, jint width, jfloat statusbar) { return JNI_TRUE; }
NL(void, RenderSurfaceCreated)(JNIEnv *env, jclass c) {}
NL(void, RenderSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h, jint vw, jint vh) {}
NL(void, RenderDrawFrame)(JNIEnv *env, jclass c) {}
NL(void, CompressContextInit)(JNIEnv *env, jclass c) {}
NL(void, Dispose)(JNIEnv *env, jclass c) {
    if (link_fd >= 0) close(link_fd);
    link_fd = -1;
}
NL(jint, PastText)(JNIEnv *env, jclass c, jbyteArray bytes) {
    jsize n;
    jbyte *b;
    ssize_t sent;
    if (link_fd < 0 || bytes == NULL) return 0;
    n = (*env)->GetArrayLength(env, bytes);
    b = (*env)->GetByteArrayElements(env, bytes, NULL);
    sent = send(link_fd, b, n, 0);
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    return sent == n;
}
