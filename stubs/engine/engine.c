/*
 * Stand-in for the native game engine (libAndroidMHSBoot.so). It implements every native method
 * that the Java code declares and hands each call, with its arguments, to the Java class
 * engine.Engine, which prints and records it. No game logic.
 */
#include <jni.h>

static jboolean hand_on(JNIEnv *env, const char *method, int count, jobject *args)
{
	/* FindClass uses the class loader of the class that declared the native method. */
	jclass engine = (*env)->FindClass(env, "engine/Engine");
	jclass object = (*env)->FindClass(env, "java/lang/Object");
	jmethodID call = (*env)->GetStaticMethodID(env, engine, "call", "(Ljava/lang/String;[Ljava/lang/Object;)Z");
	jobjectArray array = (*env)->NewObjectArray(env, count, object, NULL);
	for (int i = 0; i < count; i++) {
		(*env)->SetObjectArrayElement(env, array, i, args[i]);
	}
	return (*env)->CallStaticBooleanMethod(env, engine, call, (*env)->NewStringUTF(env, method), array);
}

static jobject box_int(JNIEnv *env, jint value)
{
	jclass type = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID of = (*env)->GetStaticMethodID(env, type, "valueOf", "(I)Ljava/lang/Integer;");
	return (*env)->CallStaticObjectMethod(env, type, of, value);
}

static jobject box_boolean(JNIEnv *env, jboolean value)
{
	jclass type = (*env)->FindClass(env, "java/lang/Boolean");
	jmethodID of = (*env)->GetStaticMethodID(env, type, "valueOf", "(Z)Ljava/lang/Boolean;");
	return (*env)->CallStaticObjectMethod(env, type, of, value);
}

#define JNI_NAME(cls, name) Java_jp_co_melvinor_android_mhxr_##cls##_##name

#define LIFECYCLE(name) \
	JNIEXPORT void JNICALL JNI_NAME(MTFPJNI, name)(JNIEnv *env, jclass cls) \
	{ \
		hand_on(env, #name, 0, NULL); \
	}

JNIEXPORT void JNICALL JNI_NAME(MTFPJNI, notifyOnCreate)(JNIEnv *env, jclass cls, jobject activity, jstring path, jobject assets)
{
	jobject args[] = { activity, path, assets };
	hand_on(env, "notifyOnCreate", 3, args);
}

LIFECYCLE(notifyOnRestart)
LIFECYCLE(notifyOnStart)
LIFECYCLE(notifyOnResume)
LIFECYCLE(notifyOnPause)
LIFECYCLE(notifyOnStop)
LIFECYCLE(notifyOnDestroy)
LIFECYCLE(notifyOnSurfaceDestroyStart)
LIFECYCLE(notifyOnSurfaceDestroyed)
LIFECYCLE(notifyOnGLContextLost)
LIFECYCLE(renderFrame)

JNIEXPORT void JNICALL JNI_NAME(MTFPJNI, notifyOnSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height)
{
	jobject args[] = { box_int(env, width), box_int(env, height) };
	hand_on(env, "notifyOnSurfaceChanged", 2, args);
}

JNIEXPORT jboolean JNICALL JNI_NAME(MTFPJNI, notifyEvent)(JNIEnv *env, jclass cls, jobject event)
{
	return hand_on(env, "notifyEvent", 1, &event);
}

JNIEXPORT void JNICALL JNI_NAME(GCMUtils, onDeviceToken)(JNIEnv *env, jobject self, jstring token)
{
	hand_on(env, "onDeviceToken", 1, &token);
}

JNIEXPORT void JNICALL JNI_NAME(MTFPSocket, onConnect)(JNIEnv *env, jobject self, jboolean connected)
{
	jobject args[] = { box_boolean(env, connected) };
	hand_on(env, "onConnect", 1, args);
}

JNIEXPORT void JNICALL JNI_NAME(MTFPSocket, onDisconnect)(JNIEnv *env, jobject self, jboolean result)
{
	jobject args[] = { box_boolean(env, result) };
	hand_on(env, "onDisconnect", 1, args);
}

JNIEXPORT void JNICALL JNI_NAME(MTFPSocket, onReceive)(JNIEnv *env, jobject self, jint eventId, jbyteArray data, jint length)
{
	jobject args[] = { box_int(env, eventId), data, box_int(env, length) };
	hand_on(env, "onReceive", 3, args);
}

JNIEXPORT void JNICALL JNI_NAME(MTFPInAppBilling, onProductList)(JNIEnv *env, jobject self, jobjectArray result)
{
	jobject args[] = { result };
	hand_on(env, "onProductList", 1, args);
}

JNIEXPORT void JNICALL JNI_NAME(MTFPInAppBilling, onPurchased)(JNIEnv *env, jobject self, jstring receipt, jstring signature, jstring product)
{
	jobject args[] = { receipt, signature, product };
	hand_on(env, "onPurchased", 3, args);
}
