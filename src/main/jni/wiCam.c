/* Native decoder of WicamView: H.264 NAL units in, RGB565 pixels out, on openh264. */
#include <jni.h>
#include <string.h>
#include <wels/codec_api.h>

static ISVCDecoder *dec;
static int dec_w, dec_h;

static int clip(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

JNIEXPORT jint JNICALL Java_ralvolio_WmiiManager_wiCam_WicamView_UninitDecoder(JNIEnv *env, jobject obj)
{
	if(dec) {
		(*dec)->Uninitialize(dec);
		WelsDestroyDecoder(dec);
		dec = NULL;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_ralvolio_WmiiManager_wiCam_WicamView_InitDecoder(JNIEnv *env, jobject obj, jint width, jint height)
{
	SDecodingParam param;
	Java_ralvolio_WmiiManager_wiCam_WicamView_UninitDecoder(env, obj);
	if(WelsCreateDecoder(&dec)) return -1;
	memset(&param, 0, sizeof(param));
	param.sVideoProperty.eVideoBsType = VIDEO_BITSTREAM_DEFAULT;
	dec_w = width;
	dec_h = height;
	return (*dec)->Initialize(dec, &param);
}

JNIEXPORT jint JNICALL Java_ralvolio_WmiiManager_wiCam_WicamView_DecoderNal(JNIEnv *env, jobject obj, jbyteArray in, jint insize, jbyteArray out)
{
	unsigned char *yuv[3] = {NULL, NULL, NULL};
	SBufferInfo info;
	jsize insize_max = (*env)->GetArrayLength(env, in), outsize = (*env)->GetArrayLength(env, out);
	int x, y, w, h, ret;
	if(!dec) return -1;
	if(insize > insize_max) insize = insize_max;
	memset(&info, 0, sizeof(info));
	jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
	ret = (*dec)->DecodeFrameNoDelay(dec, (unsigned char *) src, insize, yuv, &info);
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	if(info.iBufferStatus != 1) return ret ? -ret : 0;
	w = info.UsrData.sSystemBuffer.iWidth < dec_w ? info.UsrData.sSystemBuffer.iWidth : dec_w;
	h = info.UsrData.sSystemBuffer.iHeight < dec_h ? info.UsrData.sSystemBuffer.iHeight : dec_h;
	if(h > outsize / 2 / dec_w) h = outsize / 2 / dec_w;
	jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
	for(y = 0; y < h; y++) {
		unsigned char *py = yuv[0] + y * info.UsrData.sSystemBuffer.iStride[0];
		unsigned char *pu = yuv[1] + (y / 2) * info.UsrData.sSystemBuffer.iStride[1];
		unsigned char *pv = yuv[2] + (y / 2) * info.UsrData.sSystemBuffer.iStride[1];
		for(x = 0; x < w; x++) {
			/* full-range BT.601 YUV to r5g6b5, little-endian */
			int u = pu[x / 2] - 128, v = pv[x / 2] - 128;
			int r = clip(py[x] + ((359 * v) >> 8));
			int g = clip(py[x] - ((88 * u + 183 * v) >> 8));
			int b = clip(py[x] + ((454 * u) >> 8));
			int p = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
			dst[(y * dec_w + x) * 2] = p & 0xFF;
			dst[(y * dec_w + x) * 2 + 1] = p >> 8;
		}
	}
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	return 1;
}
