/*
 * JNI glue of cbsw.instrument.adept.JniAdeptDepp: each native method makes one call of the Adept
 * runtime (DMGR and DEPP) and returns what it returns.
 */
#include <jni.h>

#include "dmgr.h"
#include "depp.h"
#include "cbsw_instrument_adept_JniAdeptDepp.h"

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_dmgrOpen(JNIEnv *env, jclass cls, jstring name)
{
	HIF hif = 0;
	const char *szName = (*env)->GetStringUTFChars(env, name, NULL);
	BOOL ok = DmgrOpen(&hif, (char *)szName);

	(*env)->ReleaseStringUTFChars(env, name, szName);
	return ok ? (jint)hif : 0;
}

JNIEXPORT jboolean JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_dmgrClose(JNIEnv *env, jclass cls, jint hif)
{
	return DmgrClose(hif) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_dmgrGetLastError(JNIEnv *env, jclass cls)
{
	return DmgrGetLastError();
}

JNIEXPORT jboolean JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppEnable(JNIEnv *env, jclass cls, jint hif)
{
	return DeppEnable(hif) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppDisable(JNIEnv *env, jclass cls, jint hif)
{
	return DeppDisable(hif) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppPutRegSet(JNIEnv *env, jclass cls, jint hif, jbyteArray addrData, jint nPairs)
{
	jbyte *pb = (*env)->GetByteArrayElements(env, addrData, NULL);
	BOOL ok = DeppPutRegSet(hif, (BYTE *)pb, nPairs, 0);

	(*env)->ReleaseByteArrayElements(env, addrData, pb, JNI_ABORT);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppPutRegRepeat(JNIEnv *env, jclass cls, jint hif, jbyte addr, jbyteArray data)
{
	jbyte *pb = (*env)->GetByteArrayElements(env, data, NULL);
	BOOL ok = DeppPutRegRepeat(hif, (BYTE)addr, (BYTE *)pb, (*env)->GetArrayLength(env, data), 0);

	(*env)->ReleaseByteArrayElements(env, data, pb, JNI_ABORT);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* The bytes read are copied back into data */
JNIEXPORT jboolean JNICALL Java_cbsw_instrument_adept_JniAdeptDepp_deppGetRegRepeat(JNIEnv *env, jclass cls, jint hif, jbyte addr, jbyteArray data)
{
	jbyte *pb = (*env)->GetByteArrayElements(env, data, NULL);
	BOOL ok = DeppGetRegRepeat(hif, (BYTE)addr, (BYTE *)pb, (*env)->GetArrayLength(env, data), 0);

	(*env)->ReleaseByteArrayElements(env, data, pb, 0);
	return ok ? JNI_TRUE : JNI_FALSE;
}
