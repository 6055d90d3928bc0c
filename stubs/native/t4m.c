/*
 * Stand-in for the maker's native engine libt4m (see README, "What stubs/ stands in for").
 * Built by the pom with gcc into target/native/libt4m.so (libstlport_shared.so is an empty
 * library) so that SipService's System.loadLibrary calls succeed. It implements the three
 * natives of com.bridenix.httprequest.HttpsRequestJNI, in the argument order the callers
 * (ISipSSLProviderImpl) use, by handing each request to the Java side of the stand-in
 * (org.libt4m.t4m.HttpsClient.request) and giving the body to the ReturnStructure through the
 * setter whose name and signature the caller passes. Returns 0 on success.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static char *cstring(JNIEnv *env, jbyteArray a, jint len)
{
    char *s;
    if (a == NULL || len < 0 || len > (*env)->GetArrayLength(env, a))
        return NULL;
    s = malloc((size_t) len + 1);
    if (s == NULL)
        return NULL;
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) s);
    s[len] = '\0';
    return s;
}

static jint request(JNIEnv *env, const char *method, jobject res,
                    jbyteArray setterName, jint setterNameLen, jbyteArray setterSig, jint setterSigLen,
                    jbyteArray host, jint hostLen, jint port, jbyteArray resource, jint resourceLen,
                    jbyteArray body, jint bodyLen, jint verify)
{
    jclass client, resClass;
    jmethodID send, setter;
    jintArray statusArray;
    jobject data;
    jint status = -1;
    char *name, *sig;

    if (res == NULL || host == NULL || resource == NULL)
        return -1;
    client = (*env)->FindClass(env, "org/libt4m/t4m/HttpsClient");
    if (client == NULL)
        return -1;
    send = (*env)->GetStaticMethodID(env, client, "request", "(Ljava/lang/String;[BII[BI[BII[I)[B");
    statusArray = (*env)->NewIntArray(env, 1);
    if (send == NULL || statusArray == NULL)
        return -1;
    data = (*env)->CallStaticObjectMethod(env, client, send, (*env)->NewStringUTF(env, method),
                                          host, hostLen, port, resource, resourceLen, body, bodyLen, verify, statusArray);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    (*env)->GetIntArrayRegion(env, statusArray, 0, 1, &status);
    if (data == NULL)
        return status;

    name = cstring(env, setterName, setterNameLen);
    sig = cstring(env, setterSig, setterSigLen);
    resClass = (*env)->GetObjectClass(env, res);
    setter = (name != NULL && sig != NULL) ? (*env)->GetMethodID(env, resClass, name, sig) : NULL;
    free(name);
    free(sig);
    if (setter == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    (*env)->CallVoidMethod(env, res, setter, data);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return status;
}

JNIEXPORT jint JNICALL Java_com_bridenix_httprequest_HttpsRequestJNI_doHttpsGet(
    JNIEnv *env, jclass cls, jobject res, jbyteArray setterName, jint setterNameLen,
    jbyteArray setterSig, jint setterSigLen, jbyteArray host, jint hostLen, jint port,
    jbyteArray resource, jint resourceLen, jint verify)
{
    return request(env, "GET", res, setterName, setterNameLen, setterSig, setterSigLen,
                   host, hostLen, port, resource, resourceLen, NULL, 0, verify);
}

JNIEXPORT jint JNICALL Java_com_bridenix_httprequest_HttpsRequestJNI_doHttpsDel(
    JNIEnv *env, jclass cls, jobject res, jbyteArray setterName, jint setterNameLen,
    jbyteArray setterSig, jint setterSigLen, jbyteArray host, jint hostLen, jint port,
    jbyteArray resource, jint resourceLen, jint verify)
{
    return request(env, "DELETE", res, setterName, setterNameLen, setterSig, setterSigLen,
                   host, hostLen, port, resource, resourceLen, NULL, 0, verify);
}

JNIEXPORT jint JNICALL Java_com_bridenix_httprequest_HttpsRequestJNI_doHttpsPost(
    JNIEnv *env, jclass cls, jobject res, jbyteArray setterName, jint setterNameLen,
    jbyteArray setterSig, jint setterSigLen, jbyteArray host, jint hostLen, jint port,
    jbyteArray resource, jint resourceLen, jbyteArray body, jint bodyLen, jint verify)
{
    return request(env, "POST", res, setterName, setterNameLen, setterSig, setterSigLen,
                   host, hostLen, port, resource, resourceLen, body, bodyLen, verify);
}
