/*
 * Stand-in for libttsvaja, the Vaja speech engine (a Thai HMM synthesizer that is not rebuilt
 * here). It gives SpeechSynthesis's native methods plain audio: a short tone a character, its
 * frequency from the pitch and the character, its length from the rate, handed to
 * nativeSynthCallback in buffers of at most 1024 samples (getBufferSizeInBytes, 2048 bytes) and
 * then null.
 */
#include <jni.h>
#include <math.h>

#define SAMPLE_RATE 16000
#define BUFFER_SAMPLES 1024

static jint speech_rate = 100;
static jint speech_pitch = 100;
static volatile int stop_requested;

static void hand_on(JNIEnv *env, jobject obj, jmethodID callback, const jshort *samples, jsize count)
{
	jshortArray data = NULL;
	if (samples != NULL) {
		data = (*env)->NewShortArray(env, count);
		(*env)->SetShortArrayRegion(env, data, 0, count, samples);
	}
	(*env)->CallVoidMethod(env, obj, callback, data);
	if (data != NULL)
		(*env)->DeleteLocalRef(env, data);
}

JNIEXPORT jint JNICALL Java_com_jalmevio_tts_vaja_SpeechSynthesis_nativeInitialize(JNIEnv *env, jobject obj)
{
	return 1;
}

JNIEXPORT jint JNICALL Java_com_jalmevio_tts_vaja_SpeechSynthesis_nativeSetRate(JNIEnv *env, jobject obj, jint rate)
{
	speech_rate = rate;
	return 0;
}

JNIEXPORT void JNICALL Java_com_jalmevio_tts_vaja_SpeechSynthesis_nativeSetPitch(JNIEnv *env, jobject obj, jint pitch)
{
	speech_pitch = pitch;
}

JNIEXPORT void JNICALL Java_com_jalmevio_tts_vaja_SpeechSynthesis_nativeStop(JNIEnv *env, jobject obj)
{
	stop_requested = 1;
}

JNIEXPORT jint JNICALL Java_com_jalmevio_tts_vaja_SpeechSynthesis_nativeSpeak(JNIEnv *env, jobject obj, jstring text)
{
	jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), "nativeSynthCallback", "([S)V");
	jsize length = (*env)->GetStringLength(env, text);
	const jchar *chars = (*env)->GetStringChars(env, text, NULL);
	int rate = speech_rate > 0 ? speech_rate : 100;
	int pitch = speech_pitch > 0 ? speech_pitch : 100;
	long tone_samples = SAMPLE_RATE / 10 * 100L / rate;
	jshort buffer[BUFFER_SAMPLES];
	jsize filled = 0;

	stop_requested = 0;
	for (jsize c = 0; c < length && !stop_requested; c++) {
		double frequency = (150.0 + chars[c] % 32 * 10.0) * pitch / 100.0;
		for (long s = 0; s < tone_samples && !stop_requested; s++) {
			buffer[filled++] = (jshort) (12000.0 * sin(2.0 * M_PI * frequency * s / SAMPLE_RATE));
			if (filled == BUFFER_SAMPLES) {
				hand_on(env, obj, callback, buffer, filled);
				filled = 0;
			}
		}
	}
	if (filled > 0 && !stop_requested)
		hand_on(env, obj, callback, buffer, filled);
	(*env)->ReleaseStringChars(env, text, chars);
	hand_on(env, obj, callback, NULL, 0);
	return 0;
}
