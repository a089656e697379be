/* Stand-in for the MQTT push library (libmqtt) whose methods MqttService declares native. There is
 * no push server here: once started, the stand-in "receives" a push at once and then every
 * keepalive seconds (MqttService's "keepalive" value, 60 when unset), each time calling
 * MqttService.notifyMessage, as the real library does when the server pushes. */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <unistd.h>

static JavaVM *vm;
static jobject service;
static pthread_t thread;
static volatile int running;
static int started;

static int keepalive(JNIEnv *env)
{
	jclass cls = (*env)->GetObjectClass(env, service);
	jmethodID get = (*env)->GetMethodID(env, cls, "getValueForKey", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring) (*env)->CallObjectMethod(env, service, get, (*env)->NewStringUTF(env, "keepalive"));
	int seconds = 60;
	if (value != NULL) {
		const char *text = (*env)->GetStringUTFChars(env, value, NULL);
		if (atoi(text) > 0)
			seconds = atoi(text);
		(*env)->ReleaseStringUTFChars(env, value, text);
	}
	(*env)->ExceptionClear(env);
	return seconds;
}

static void *push_loop(void *arg)
{
	JNIEnv *env;
	(void) arg;
	if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != 0)
		return NULL;
	jclass cls = (*env)->GetObjectClass(env, service);
	jmethodID notify = (*env)->GetMethodID(env, cls, "notifyMessage", "([B)V");
	while (running) {
		(*env)->CallVoidMethod(env, service, notify, NULL);
		(*env)->ExceptionClear(env);
		for (int i = keepalive(env) * 10; i > 0 && running; i--)
			usleep(100000);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_garsadex_vpn_client_service_mdm_mqtt_MqttService_initPushSerivce(JNIEnv *env, jobject self, jstring host, jint port)
{
	(void) self;
	return host != NULL && port > 0 && (*env)->GetJavaVM(env, &vm) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_garsadex_vpn_client_service_mdm_mqtt_MqttService_startPushService(JNIEnv *env, jobject self)
{
	if (started)
		return JNI_TRUE;
	if (vm == NULL && (*env)->GetJavaVM(env, &vm) != 0)
		return JNI_FALSE;
	service = (*env)->NewGlobalRef(env, self);
	running = 1;
	if (pthread_create(&thread, NULL, push_loop, NULL) != 0) {
		running = 0;
		(*env)->DeleteGlobalRef(env, service);
		return JNI_FALSE;
	}
	started = 1;
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_garsadex_vpn_client_service_mdm_mqtt_MqttService_stopPushService(JNIEnv *env, jobject self)
{
	(void) env;
	(void) self;
	running = 0;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_garsadex_vpn_client_service_mdm_mqtt_MqttService_quitPushService(JNIEnv *env, jobject self)
{
	(void) self;
	if (!started)
		return;
	running = 0;
	pthread_join(thread, NULL);
	(*env)->DeleteGlobalRef(env, service);
	service = NULL;
	started = 0;
}
