/*
 * Stand-in for the Windows DirectShow capture driver library "jmdshow" (jmdshow.dll), which
 * com.zalrelix.media.protocol.dshow.DShowCapture loads. Built as libjmdshow.so by build.sh.
 *
 * It has no real device behind it: one device "Test Camera" with one format (uncompressed RGB,
 * 320x240, 24 bits, bottom-up BGR like a Windows DIB), a crossbar of two video inputs
 * (tuner, composite) and one output, and one tuner input. Frames are filled with a moving
 * pattern. The device state is kept in this library, shared by every DShowCapture object.
 */
#include <jni.h>

#define FN(name) Java_com_zalrelix_media_protocol_dshow_DShowCapture_##name

#define WIDTH 320
#define HEIGHT 240
#define BITS 24
#define FRAME_SIZE (WIDTH * HEIGHT * BITS / 8)

/* Pin type ids as DShowCapture.PIN_TYPES indexes them. */
#define PIN_VIDEO_TUNER 1
#define PIN_VIDEO_COMPOSITE 2
#define PIN_VIDEO_DECODER 12

static const int inputTypes[2] = { PIN_VIDEO_TUNER, PIN_VIDEO_COMPOSITE };
static int opened = 0;
static int started = 0;
static int routedInput = 0;   /* input routed to the only output pin */
static int tunerInputNo = 0;
static int tunerInputType = 0; /* 0 cable, 1 antenna */
static unsigned int frameNo = 0;

JNIEXPORT jboolean JNICALL FN(nInitialize)(JNIEnv *env, jobject obj) { return JNI_TRUE; }

JNIEXPORT void JNICALL FN(nUnInitialize)(JNIEnv *env, jobject obj) { }

JNIEXPORT jint JNICALL FN(nGetDeviceCount)(JNIEnv *env, jobject obj) { return 1; }

JNIEXPORT jstring JNICALL FN(nGetDeviceName)(JNIEnv *env, jobject obj, jint dev)
{
	return dev == 0 ? (*env)->NewStringUTF(env, "Test Camera") : NULL;
}

JNIEXPORT jboolean JNICALL FN(nIsDeviceAvailable)(JNIEnv *env, jobject obj, jint dev)
{
	return dev == 0;
}

JNIEXPORT jboolean JNICALL FN(nOpen)(JNIEnv *env, jobject obj, jint dev)
{
	opened = dev == 0;
	return opened;
}

JNIEXPORT void JNICALL FN(nClose)(JNIEnv *env, jobject obj)
{
	opened = 0;
	started = 0;
}

JNIEXPORT jboolean JNICALL FN(nSetFormat)(JNIEnv *env, jobject obj, jint fourcc, jint bits,
		jint width, jint height, jfloat fps)
{
	return fourcc == 0 && bits == BITS && width == WIDTH && height == HEIGHT;
}

/* Four ints per format: fourcc (0 = RGB), width, height, bit count. A null array asks the count. */
JNIEXPORT jint JNICALL FN(nGetSupportedFormats)(JNIEnv *env, jobject obj, jint dev, jintArray data)
{
	jint format[4] = { 0, WIDTH, HEIGHT, BITS };
	if (dev != 0)
		return 0;
	if (data != NULL) {
		if ((*env)->GetArrayLength(env, data) < 4)
			return 0;
		(*env)->SetIntArrayRegion(env, data, 0, 4, format);
	}
	return 1;
}

JNIEXPORT jboolean JNICALL FN(nStart)(JNIEnv *env, jobject obj)
{
	started = opened;
	return started;
}

JNIEXPORT jboolean JNICALL FN(nStop)(JNIEnv *env, jobject obj)
{
	started = 0;
	return JNI_TRUE;
}

/* Diagonal stripes moving by 4 pixels per frame over a blue/green gradient. */
JNIEXPORT jint JNICALL FN(nReadNextFrame)(JNIEnv *env, jobject obj, jbyteArray dst)
{
	static unsigned char frame[FRAME_SIZE];
	int x, y;
	if (!started || (*env)->GetArrayLength(env, dst) < FRAME_SIZE)
		return -1;
	for (y = 0; y < HEIGHT; y++) {
		unsigned char *p = frame + y * WIDTH * 3;
		for (x = 0; x < WIDTH; x++, p += 3) {
			p[0] = (unsigned char) (x * 255 / WIDTH);                          /* blue */
			p[1] = (unsigned char) (y * 255 / HEIGHT);                         /* green */
			p[2] = ((x + y + frameNo * 4) / 16) % 2 ? 255 : (unsigned char) (routedInput * 64); /* red */
		}
	}
	frameNo++;
	(*env)->SetByteArrayRegion(env, dst, 0, FRAME_SIZE, (jbyte *) frame);
	return FRAME_SIZE;
}

/* Inputs in the low byte, outputs from bit 16 up. */
JNIEXPORT jint JNICALL FN(nGetCrossbarPinCount)(JNIEnv *env, jobject obj)
{
	return opened ? (1 << 16) | 2 : 0;
}

/* info = { related pin, pin type id, routed-to pin } */
JNIEXPORT jboolean JNICALL FN(nGetCrossbarPinInfo)(JNIEnv *env, jobject obj, jint pin,
		jboolean isInput, jintArray info)
{
	jint values[3] = { -1, 0, -1 };
	if (!opened || pin < 0 || pin >= (isInput ? 2 : 1))
		return JNI_FALSE;
	if (isInput) {
		values[1] = inputTypes[pin];
	} else {
		values[1] = PIN_VIDEO_DECODER;
		values[2] = routedInput;
	}
	(*env)->SetIntArrayRegion(env, info, 0, 3, values);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nCanRouteTo)(JNIEnv *env, jobject obj, jint in, jint out)
{
	return opened && in >= 0 && in < 2 && out == 0;
}

JNIEXPORT jboolean JNICALL FN(nRoute)(JNIEnv *env, jobject obj, jint in, jint out)
{
	if (!FN(nCanRouteTo)(env, obj, in, out))
		return JNI_FALSE;
	routedInput = in;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(nGetTunerInputCount)(JNIEnv *env, jobject obj) { return 1; }

JNIEXPORT jint JNICALL FN(nGetTunerInputNo)(JNIEnv *env, jobject obj) { return tunerInputNo; }

JNIEXPORT jboolean JNICALL FN(nSetTunerInputNo)(JNIEnv *env, jobject obj, jint inputNo)
{
	if (inputNo != 0)
		return JNI_FALSE;
	tunerInputNo = inputNo;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL FN(nGetTunerInputType)(JNIEnv *env, jobject obj, jint inputNo)
{
	return inputNo == 0 ? tunerInputType : -1;
}

JNIEXPORT jboolean JNICALL FN(nSetTunerInputType)(JNIEnv *env, jobject obj, jint inputNo, jint type)
{
	if (inputNo != 0 || type < 0 || type > 1)
		return JNI_FALSE;
	tunerInputType = type;
	return JNI_TRUE;
}
