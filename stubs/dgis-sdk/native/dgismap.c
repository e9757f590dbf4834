/*
 * Stand-in for the 2GIS SDK's native core (libdgismap-10.5.0.so, loaded by DGis.initialize), which cannot be had.
 * Only the calls the project's code reaches are here: the object handles (a native object's pointer is a JNI global
 * reference to the Java value it stands for), the SDK context's creation and the polyline geometry's points.
 * Nothing is drawn and nothing is fetched; the map itself is the Kotlin stand-in in stubs/dgis-sdk/java.
 */
#include <jni.h>
#include <stdint.h>

#define PTR(ref) ((jlong) (intptr_t) (ref))
#define REF(ptr) ((jobject) (intptr_t) (ptr))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (void) reserved;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    /* the core sets up the cleaner of native objects when it loads */
    jclass cls = (*env)->FindClass(env, "ru/alneria/sdk/NativeObject");
    if (cls == NULL) return JNI_ERR;
    jmethodID init = (*env)->GetStaticMethodID(env, cls, "initCleaner", "()V");
    if (init == NULL) return JNI_ERR;
    (*env)->CallStaticVoidMethod(env, cls, init);
    return JNI_VERSION_1_6;
}

/* NativeObject: a handle is cloned as a new reference to the same value and released with it */
JNIEXPORT jlong JNICALL Java_ru_alneria_sdk_NativeObject_clone(JNIEnv *env, jclass cls, jlong ptr) {
    (void) cls;
    return ptr == 0 ? 0 : PTR((*env)->NewGlobalRef(env, REF(ptr)));
}

JNIEXPORT void JNICALL Java_ru_alneria_sdk_NativeObject_close(JNIEnv *env, jclass cls, jlong ptr) {
    (void) cls;
    if (ptr != 0) (*env)->DeleteGlobalRef(env, REF(ptr));
}

/* the value identifying a handle: the identity of the Java value it refers to */
JNIEXPORT jlong JNICALL Java_ru_alneria_sdk_NativeObject_getValue(JNIEnv *env, jclass cls, jlong ptr) {
    (void) cls;
    if (ptr == 0) return 0;
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID id = (*env)->GetStaticMethodID(env, system, "identityHashCode", "(Ljava/lang/Object;)I");
    return (jlong) (*env)->CallStaticIntMethod(env, system, id, REF(ptr));
}

/* Global.$createContext: the SDK context, a handle to the app's vendor info */
JNIEXPORT jobject JNICALL Java_ru_alneria_sdk_Global__00024createContext(JNIEnv *env, jclass cls,
        jobject appContext, jobject appInfo, jobject client, jobject driver, jobject httpOptions, jobject logOptions,
        jobject vendorConfig, jobject keySource, jobject consent, jobject mapOptions) {
    (void) cls; (void) appContext; (void) client; (void) driver; (void) httpOptions; (void) logOptions;
    (void) vendorConfig; (void) keySource; (void) consent; (void) mapOptions;
    jclass context = (*env)->FindClass(env, "ru/alneria/sdk/Context");
    jmethodID init = (*env)->GetMethodID(env, context, "<init>", "(J)V");
    return (*env)->NewObject(env, context, init, PTR((*env)->NewGlobalRef(env, appInfo)));
}

/* PolylineGeometry: a handle to the list of its points */
JNIEXPORT jlong JNICALL Java_ru_alneria_sdk_geometry_PolylineGeometry__1constructor(JNIEnv *env, jclass cls,
        jobject points) {
    (void) cls;
    return PTR((*env)->NewGlobalRef(env, points));
}

JNIEXPORT jobject JNICALL Java_ru_alneria_sdk_geometry_PolylineGeometry__1points(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "ru/alneria/sdk/NativeObject");
    jfieldID field = (*env)->GetFieldID(env, cls, "nativePtr", "J");
    return (*env)->NewLocalRef(env, REF((*env)->GetLongField(env, self, field)));
}
