/*
 * Stand-in for libsoftlock, the licence lock behind SoftLock.unlock(). There is no licence here:
 * writeLock always refuses and never answers 1.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_jalmevio_tts_vaja_SoftLock_writeLock(JNIEnv *env, jobject obj)
{
	return 0;
}
