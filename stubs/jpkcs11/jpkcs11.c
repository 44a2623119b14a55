/* Stand-in for the vendor's native PKCS#11 wrapper libjpkcs11 (not in this tree): the native
 * methods of com.lordara.pkcs.pkcs11.jni.PKCS11JNIImpl and Device.setMutexMethod0, written from
 * their Java declarations. Each C_ method calls the function of that name in the PKCS#11 module
 * that connectLibrary opened; a return value other than CKR_OK is thrown as
 * PKCS11Exception(long). The data.CK_* classes are read and filled by their field names. */
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jni.h>
#include <p11-kit/pkcs11.h>

#define PKG "com/lordara/pkcs/pkcs11/"
#define JNIF(ret, name) JNIEXPORT ret JNICALL Java_com_lordara_pkcs_pkcs11_jni_PKCS11JNIImpl_##name
#define ARGS JNIEnv *e, jobject self
#define E (*e)
#define FL CK_FUNCTION_LIST_PTR f = fl(e, self); if (f == NULL)
#define GUESS 4096

/* ---- modules: one entry per PKCS11JNIImpl instance ---- */

struct mod { jweak owner; void *dl; CK_FUNCTION_LIST_PTR fl; struct mod *next; };
static struct mod *mods;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jobject mm; /* the MutexMethod set by Device.setMutexMethod */
static jmethodID mmCreate, mmDestroy, mmLock, mmUnlock;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved)
{
	vm = v;
	return JNI_VERSION_1_6;
}

static void throwMsg(JNIEnv *e, const char *msg)
{
	jclass c = E->FindClass(e, PKG "PKCS11Exception");
	if (c != NULL)
		E->ThrowNew(e, c, msg);
}

/* Throws PKCS11Exception(rv) when rv is not CKR_OK; returns whether it threw. */
static int fail(JNIEnv *e, CK_RV rv)
{
	if (rv == CKR_OK)
		return 0;
	jclass c = E->FindClass(e, PKG "PKCS11Exception");
	if (c != NULL) {
		jobject x = E->NewObject(e, c, E->GetMethodID(e, c, "<init>", "(J)V"), (jlong) rv);
		if (x != NULL)
			E->Throw(e, x);
	}
	return 1;
}

static CK_FUNCTION_LIST_PTR fl(JNIEnv *e, jobject self)
{
	CK_FUNCTION_LIST_PTR r = NULL;
	pthread_mutex_lock(&lock);
	for (struct mod *m = mods; m != NULL && r == NULL; m = m->next)
		if (E->IsSameObject(e, m->owner, self))
			r = m->fl;
	pthread_mutex_unlock(&lock);
	if (r == NULL)
		throwMsg(e, "PKCS#11 library not connected");
	return r;
}

JNIF(void, connectLibrary)(ARGS, jstring path)
{
	const char *p = E->GetStringUTFChars(e, path, NULL);
	if (p == NULL)
		return;
	void *dl = dlopen(p, RTLD_NOW);
	char err[512];
	snprintf(err, sizeof err, "%s", dl == NULL ? dlerror() : "");
	E->ReleaseStringUTFChars(e, path, p);
	if (dl == NULL) {
		throwMsg(e, err);
		return;
	}
	CK_C_GetFunctionList get = (CK_C_GetFunctionList) dlsym(dl, "C_GetFunctionList");
	CK_FUNCTION_LIST_PTR list = NULL;
	if (get == NULL) {
		dlclose(dl);
		throwMsg(e, "C_GetFunctionList not found: not a PKCS#11 library");
		return;
	}
	if (fail(e, get(&list))) {
		dlclose(dl);
		return;
	}
	struct mod *m = malloc(sizeof *m);
	m->owner = E->NewWeakGlobalRef(e, self);
	m->dl = dl;
	m->fl = list;
	pthread_mutex_lock(&lock);
	m->next = mods;
	mods = m;
	pthread_mutex_unlock(&lock);
}

JNIF(void, disconnectLibrary)(ARGS)
{
	struct mod *m = NULL;
	pthread_mutex_lock(&lock);
	for (struct mod **pp = &mods; *pp != NULL; pp = &(*pp)->next)
		if (E->IsSameObject(e, (*pp)->owner, self)) {
			m = *pp;
			*pp = m->next;
			break;
		}
	pthread_mutex_unlock(&lock);
	if (m != NULL) {
		dlclose(m->dl);
		E->DeleteWeakGlobalRef(e, m->owner);
		free(m);
	}
}

/* ---- conversions ---- */

/* Copies len bytes of a from off (a null array gives an empty buffer); NULL with an exception
 * pending when the range is bad. */
static CK_BYTE_PTR in(JNIEnv *e, jbyteArray a, jint off, jint len)
{
	CK_BYTE_PTR p = malloc(len > 0 ? len : 1);
	if (a != NULL)
		E->GetByteArrayRegion(e, a, off, len, (jbyte *) p);
	if (E->ExceptionCheck(e)) {
		free(p);
		return NULL;
	}
	return p;
}

static jint alen(JNIEnv *e, jbyteArray a)
{
	return a == NULL ? 0 : E->GetArrayLength(e, a);
}

static jbyteArray out(JNIEnv *e, const void *p, CK_ULONG n)
{
	jbyteArray a = E->NewByteArray(e, (jsize) n);
	if (a != NULL)
		E->SetByteArrayRegion(e, a, 0, (jsize) n, (const jbyte *) p);
	return a;
}

/* Ends an output call: frees buf, throws on rv, else returns buf[0..n) as a byte[]. */
static jbyteArray done(JNIEnv *e, CK_RV rv, CK_BYTE_PTR buf, CK_ULONG n)
{
	jbyteArray r = fail(e, rv) ? NULL : out(e, buf, n);
	free(buf);
	return r;
}

/* Ends an output call into dst[off..]: throws on rv, else copies and returns the length. */
static jlong doneInto(JNIEnv *e, CK_RV rv, CK_BYTE_PTR buf, CK_ULONG n, jbyteArray dst, jint off)
{
	if (!fail(e, rv))
		E->SetByteArrayRegion(e, dst, off, (jsize) n, (const jbyte *) buf);
	free(buf);
	return (jlong) n;
}

/* Runs call with buf of n bytes, first a guess, and once more with the size the module names
 * when the guess was too small. */
#define OUTPUT(guess, call) \
	CK_ULONG n = (guess); CK_BYTE_PTR buf = malloc(n); CK_RV rv = (call); \
	if (rv == CKR_BUFFER_TOO_SMALL) { free(buf); buf = malloc(n); rv = (call); }

/* Runs call with buf as large as the room left in dst after off. */
#define OUTPUT_INTO(dst, off, call) \
	jint room = alen(e, dst) - (off); CK_ULONG n = room > 0 ? room : 0; \
	CK_BYTE_PTR buf = malloc(n + 1); CK_RV rv = (call);

static jobject newObj(JNIEnv *e, const char *cls)
{
	jclass c = E->FindClass(e, cls);
	return c == NULL ? NULL : E->NewObject(e, c, E->GetMethodID(e, c, "<init>", "()V"));
}

static jfieldID fid(JNIEnv *e, jobject o, const char *name, const char *sig)
{
	jclass c = E->GetObjectClass(e, o);
	jfieldID f = E->GetFieldID(e, c, name, sig);
	E->DeleteLocalRef(e, c);
	return f;
}

static void setLong(JNIEnv *e, jobject o, const char *name, CK_ULONG v)
{
	E->SetLongField(e, o, fid(e, o, name, "J"), (jlong) v);
}

static void setObj(JNIEnv *e, jobject o, const char *name, const char *sig, jobject v)
{
	E->SetObjectField(e, o, fid(e, o, name, sig), v);
	E->DeleteLocalRef(e, v);
}

static void setBytes(JNIEnv *e, jobject o, const char *name, const void *p, CK_ULONG n)
{
	setObj(e, o, name, "[B", out(e, p, n));
}

static void setVersion(JNIEnv *e, jobject o, const char *name, CK_VERSION v)
{
	jobject ver = newObj(e, PKG "data/CK_VERSION");
	if (ver == NULL)
		return;
	E->SetByteField(e, ver, fid(e, ver, "major", "B"), (jbyte) v.major);
	E->SetByteField(e, ver, fid(e, ver, "minor", "B"), (jbyte) v.minor);
	setObj(e, o, name, "L" PKG "data/CK_VERSION;", ver);
}

static jobject getObj(JNIEnv *e, jobject o, const char *name, const char *sig)
{
	return E->GetObjectField(e, o, fid(e, o, name, sig));
}

static int isA(JNIEnv *e, jobject o, const char *cls)
{
	jclass c = E->FindClass(e, cls);
	int r = c != NULL && E->IsInstanceOf(e, o, c);
	E->DeleteLocalRef(e, c);
	return r;
}

static jobject call(JNIEnv *e, jobject o, const char *name, const char *sig, ...)
{
	va_list ap;
	va_start(ap, sig);
	jclass c = E->GetObjectClass(e, o);
	jobject r = E->CallObjectMethodV(e, o, E->GetMethodID(e, c, name, sig), ap);
	va_end(ap);
	if (E->ExceptionCheck(e))
		r = NULL;
	E->DeleteLocalRef(e, c);
	return r;
}

static jobject box(JNIEnv *e, const char *cls, const char *sig, ...)
{
	va_list ap;
	va_start(ap, sig);
	jclass c = E->FindClass(e, cls);
	jobject r = E->CallStaticObjectMethodV(e, c, E->GetStaticMethodID(e, c, "valueOf", sig), ap);
	va_end(ap);
	if (E->ExceptionCheck(e))
		r = NULL;
	E->DeleteLocalRef(e, c);
	return r;
}

/* Sets *p and *n from a Java value: null, Boolean, Long, byte[], String (UTF-8) or CK_DATE.
 * Returns 0 with an exception pending otherwise. Its local refs go with its own frame. */
static int value(JNIEnv *e, jobject v, CK_VOID_PTR *p, CK_ULONG *n, CK_RV invalid)
{
	*p = NULL;
	*n = 0;
	if (v == NULL)
		return 1;
	if (E->PushLocalFrame(e, 16) < 0)
		return 0;
	if (isA(e, v, "java/lang/Boolean")) {
		CK_BBOOL b = E->GetBooleanField(e, v, fid(e, v, "value", "Z")) ? CK_TRUE : CK_FALSE;
		*p = malloc(*n = sizeof b);
		memcpy(*p, &b, sizeof b);
	} else if (isA(e, v, "java/lang/Long")) {
		CK_ULONG l = E->GetLongField(e, v, fid(e, v, "value", "J"));
		*p = malloc(*n = sizeof l);
		memcpy(*p, &l, sizeof l);
	} else if (isA(e, v, "[B")) {
		*n = alen(e, v);
		*p = in(e, v, 0, *n);
	} else if (isA(e, v, "java/lang/String")) {
		jbyteArray a = call(e, v, "getBytes", "(Ljava/lang/String;)[B", E->NewStringUTF(e, "UTF-8"));
		*n = alen(e, a);
		*p = in(e, a, 0, *n);
	} else if (isA(e, v, PKG "data/CK_DATE")) {
		CK_DATE d;
		memset(&d, '0', sizeof d);
		jbyteArray y = getObj(e, v, "year", "[B"), m = getObj(e, v, "month", "[B"), dd = getObj(e, v, "day", "[B");
		E->GetByteArrayRegion(e, y, 0, 4, (jbyte *) d.year);
		E->GetByteArrayRegion(e, m, 0, 2, (jbyte *) d.month);
		E->GetByteArrayRegion(e, dd, 0, 2, (jbyte *) d.day);
		*p = malloc(*n = sizeof d);
		memcpy(*p, &d, sizeof d);
	} else {
		fail(e, invalid);
	}
	E->PopLocalFrame(e, NULL);
	return !E->ExceptionCheck(e);
}

/* CK_ATTRIBUTE[] to a C template (null elements are left out); NULL with an exception pending. */
static CK_ATTRIBUTE_PTR tmpl(JNIEnv *e, jobjectArray a, CK_ULONG *count)
{
	jsize len = a == NULL ? 0 : E->GetArrayLength(e, a);
	CK_ATTRIBUTE_PTR t = calloc(len + 1, sizeof *t);
	*count = 0;
	for (jsize i = 0; i < len; i++) {
		jobject o = E->GetObjectArrayElement(e, a, i);
		if (o == NULL)
			continue;
		CK_ATTRIBUTE_PTR at = &t[(*count)++];
		at->type = E->GetLongField(e, o, fid(e, o, "type", "J"));
		jobject v = getObj(e, o, "value", "Ljava/lang/Object;");
		if (!value(e, v, &at->pValue, &at->ulValueLen, CKR_ATTRIBUTE_VALUE_INVALID)) {
			for (CK_ULONG k = 0; k < *count; k++)
				free(t[k].pValue);
			free(t);
			return NULL;
		}
		E->DeleteLocalRef(e, v);
		E->DeleteLocalRef(e, o);
	}
	return t;
}

static void freeTmpl(CK_ATTRIBUTE_PTR t, CK_ULONG n)
{
	for (CK_ULONG i = 0; i < n; i++)
		free(t[i].pValue);
	free(t);
}

/* CK_MECHANISM {type, param} to C; param null, byte[] or Long. Returns 0 with an exception pending. */
static int mech(JNIEnv *e, jobject jm, CK_MECHANISM_PTR m)
{
	m->mechanism = E->GetLongField(e, jm, fid(e, jm, "type", "J"));
	jobject p = getObj(e, jm, "param", "Ljava/lang/Object;");
	return value(e, p, &m->pParameter, &m->ulParameterLen, CKR_MECHANISM_PARAM_INVALID);
}

/* A value read from the module, typed as the objects package reads it: Long, Boolean, String,
 * CK_DATE, else byte[]. */
static jobject attrValue(JNIEnv *e, CK_ATTRIBUTE_PTR a)
{
	CK_ULONG n = a->ulValueLen;
	switch (a->type) {
	case CKA_CLASS: case CKA_CERTIFICATE_TYPE: case CKA_KEY_TYPE: case CKA_MODULUS_BITS:
	case CKA_VALUE_BITS: case CKA_VALUE_LEN: case CKA_AUTH_PIN_FLAGS:
		if (n == sizeof(CK_ULONG))
			return box(e, "java/lang/Long", "(J)Ljava/lang/Long;", (jlong) *(CK_ULONG *) a->pValue);
		break;
	case CKA_TOKEN: case CKA_PRIVATE: case CKA_SENSITIVE: case CKA_ENCRYPT: case CKA_DECRYPT:
	case CKA_WRAP: case CKA_UNWRAP: case CKA_SIGN: case CKA_SIGN_RECOVER: case CKA_VERIFY:
	case CKA_VERIFY_RECOVER: case CKA_DERIVE: case CKA_EXTRACTABLE: case CKA_LOCAL:
	case CKA_NEVER_EXTRACTABLE: case CKA_ALWAYS_SENSITIVE: case CKA_MODIFIABLE: case CKA_SECONDARY_AUTH:
		if (n == 1)
			return box(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jboolean) (*(CK_BBOOL *) a->pValue != CK_FALSE));
		break;
	case CKA_LABEL: case CKA_APPLICATION: {
		jclass c = E->FindClass(e, "java/lang/String");
		return E->NewObject(e, c, E->GetMethodID(e, c, "<init>", "([BLjava/lang/String;)V"),
				out(e, a->pValue, n), E->NewStringUTF(e, "UTF-8"));
	}
	case CKA_START_DATE: case CKA_END_DATE:
		if (n == 0)
			return NULL;
		if (n == sizeof(CK_DATE)) {
			CK_DATE *d = a->pValue;
			jobject o = newObj(e, PKG "data/CK_DATE");
			setBytes(e, o, "year", d->year, 4);
			setBytes(e, o, "month", d->month, 2);
			setBytes(e, o, "day", d->day, 2);
			return o;
		}
	}
	return out(e, a->pValue, n);
}

/* ---- mutexes handed to C_Initialize: calls into the MutexMethod ---- */

static JNIEnv *cbEnv(void)
{
	JNIEnv *e;
	if ((*vm)->GetEnv(vm, (void **) &e, JNI_VERSION_1_6) != JNI_OK)
		(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &e, NULL);
	return e;
}

/* The code of a pending PKCS11Exception, CKR_GENERAL_ERROR for any other exception. */
static CK_RV cbRv(JNIEnv *e)
{
	if (!E->ExceptionCheck(e))
		return CKR_OK;
	jthrowable t = E->ExceptionOccurred(e);
	E->ExceptionClear(e);
	CK_RV rv = CKR_GENERAL_ERROR;
	if (isA(e, t, PKG "PKCS11Exception")) {
		jlong code = E->CallLongMethod(e, t, E->GetMethodID(e, E->GetObjectClass(e, t), "getErrorCode", "()J"));
		if (code >= 0)
			rv = (CK_RV) code;
	}
	E->DeleteLocalRef(e, t);
	return rv;
}

static CK_RV cbCreate(CK_VOID_PTR_PTR pp)
{
	JNIEnv *e = cbEnv();
	jobject m = E->CallObjectMethod(e, mm, mmCreate);
	CK_RV rv = cbRv(e);
	if (rv == CKR_OK)
		*pp = E->NewGlobalRef(e, m);
	E->DeleteLocalRef(e, m);
	return rv;
}

static CK_RV cbDestroy(CK_VOID_PTR p)
{
	JNIEnv *e = cbEnv();
	E->CallVoidMethod(e, mm, mmDestroy, (jobject) p);
	CK_RV rv = cbRv(e);
	E->DeleteGlobalRef(e, (jobject) p);
	return rv;
}

static CK_RV cbLock(CK_VOID_PTR p)
{
	JNIEnv *e = cbEnv();
	E->CallVoidMethod(e, mm, mmLock, (jobject) p);
	return cbRv(e);
}

static CK_RV cbUnlock(CK_VOID_PTR p)
{
	JNIEnv *e = cbEnv();
	E->CallVoidMethod(e, mm, mmUnlock, (jobject) p);
	return cbRv(e);
}

JNIEXPORT void JNICALL Java_com_lordara_pkcs_pkcs11_Device_setMutexMethod0(JNIEnv *e, jclass cls, jobject m)
{
	if (mm != NULL)
		E->DeleteGlobalRef(e, mm);
	mm = NULL;
	if (m == NULL)
		return;
	jclass c = E->GetObjectClass(e, m);
	mmCreate = E->GetMethodID(e, c, "createMutex", "()Ljava/lang/Object;");
	mmDestroy = E->GetMethodID(e, c, "destroyMutex", "(Ljava/lang/Object;)V");
	mmLock = E->GetMethodID(e, c, "lockMutex", "(Ljava/lang/Object;)V");
	mmUnlock = E->GetMethodID(e, c, "unlockMutex", "(Ljava/lang/Object;)V");
	if (!E->ExceptionCheck(e))
		mm = E->NewGlobalRef(e, m);
}

/* ---- general purpose, slots and tokens ---- */

/* Calls the module's function into i, of the C type named, and makes o, the data.CK_* object of
 * that name to fill; returns NULL when either fails. */
#define INFO(type, call) \
	FL return NULL; \
	type i; \
	memset(&i, 0, sizeof i); \
	if (fail(e, f->call)) \
		return NULL; \
	jobject o = newObj(e, PKG "data/" #type); \
	if (o == NULL) \
		return NULL;

/* With mutex support, the module locks through the MutexMethod if one was set, else with the
 * operating system's locks. */
JNIF(void, C_1Initialize)(ARGS, jboolean mutexSupport)
{
	FL return;
	CK_C_INITIALIZE_ARGS a;
	memset(&a, 0, sizeof a);
	if (mutexSupport && mm != NULL) {
		a.CreateMutex = cbCreate;
		a.DestroyMutex = cbDestroy;
		a.LockMutex = cbLock;
		a.UnlockMutex = cbUnlock;
	} else if (mutexSupport) {
		a.flags = CKF_OS_LOCKING_OK;
	}
	fail(e, f->C_Initialize(mutexSupport ? &a : NULL));
}

JNIF(void, C_1Finalize)(ARGS)
{
	FL return;
	fail(e, f->C_Finalize(NULL));
}

JNIF(jobject, C_1GetInfo)(ARGS)
{
	INFO(CK_INFO, C_GetInfo(&i))
	setVersion(e, o, "cryptokiVersion", i.cryptokiVersion);
	setBytes(e, o, "manufacturerID", i.manufacturerID, sizeof i.manufacturerID);
	setLong(e, o, "flags", i.flags);
	setBytes(e, o, "libraryDescription", i.libraryDescription, sizeof i.libraryDescription);
	setVersion(e, o, "libraryVersion", i.libraryVersion);
	return o;
}

static jlongArray longs(JNIEnv *e, const CK_ULONG *v, CK_ULONG n)
{
	jlongArray a = E->NewLongArray(e, (jsize) n);
	for (CK_ULONG i = 0; a != NULL && i < n; i++) {
		jlong l = (jlong) v[i];
		E->SetLongArrayRegion(e, a, (jsize) i, 1, &l);
	}
	return a;
}

/* Asks the module for the number of ids, then for the ids. */
#define LIST(fn, arg) \
	FL return NULL; \
	CK_ULONG n = 0; \
	if (fail(e, f->fn(arg, NULL, &n))) \
		return NULL; \
	CK_ULONG_PTR v = calloc(n + 1, sizeof *v); \
	jlongArray r = fail(e, f->fn(arg, v, &n)) ? NULL : longs(e, v, n); \
	free(v); \
	return r;

JNIF(jlongArray, C_1GetSlotList)(ARGS, jboolean present)
{
	LIST(C_GetSlotList, present)
}

JNIF(jobject, C_1GetSlotInfo)(ARGS, jlong slot)
{
	INFO(CK_SLOT_INFO, C_GetSlotInfo(slot, &i))
	setBytes(e, o, "slotDescription", i.slotDescription, sizeof i.slotDescription);
	setBytes(e, o, "manufacturerID", i.manufacturerID, sizeof i.manufacturerID);
	setLong(e, o, "flags", i.flags);
	setVersion(e, o, "hardwareVersion", i.hardwareVersion);
	setVersion(e, o, "firmwareVersion", i.firmwareVersion);
	return o;
}

JNIF(jobject, C_1GetTokenInfo)(ARGS, jlong slot)
{
	INFO(CK_TOKEN_INFO, C_GetTokenInfo(slot, &i))
	setBytes(e, o, "label", i.label, sizeof i.label);
	setBytes(e, o, "manufacturerID", i.manufacturerID, sizeof i.manufacturerID);
	setBytes(e, o, "model", i.model, sizeof i.model);
	setBytes(e, o, "serialNumber", i.serialNumber, sizeof i.serialNumber);
	setBytes(e, o, "utcTime", i.utcTime, sizeof i.utcTime);
	setLong(e, o, "flags", i.flags);
	setLong(e, o, "ulMaxSessionCount", i.ulMaxSessionCount);
	setLong(e, o, "ulSessionCount", i.ulSessionCount);
	setLong(e, o, "ulMaxRwSessionCount", i.ulMaxRwSessionCount);
	setLong(e, o, "ulRwSessionCount", i.ulRwSessionCount);
	setLong(e, o, "ulMaxPinLen", i.ulMaxPinLen);
	setLong(e, o, "ulMinPinLen", i.ulMinPinLen);
	setLong(e, o, "ulTotalPublicMemory", i.ulTotalPublicMemory);
	setLong(e, o, "ulFreePublicMemory", i.ulFreePublicMemory);
	setLong(e, o, "ulTotalPrivateMemory", i.ulTotalPrivateMemory);
	setLong(e, o, "ulFreePrivateMemory", i.ulFreePrivateMemory);
	setVersion(e, o, "hardwareVersion", i.hardwareVersion);
	setVersion(e, o, "firmwareVersion", i.firmwareVersion);
	return o;
}

/* The label is blank-padded to the 32 bytes PKCS#11 asks for. */
JNIF(void, C_1InitToken)(ARGS, jlong slot, jbyteArray pin, jbyteArray label)
{
	FL return;
	CK_UTF8CHAR l[32];
	memset(l, ' ', sizeof l);
	jint ll = alen(e, label);
	if (label != NULL)
		E->GetByteArrayRegion(e, label, 0, ll < 32 ? ll : 32, (jbyte *) l);
	CK_BYTE_PTR p = in(e, pin, 0, alen(e, pin));
	if (p == NULL)
		return;
	fail(e, f->C_InitToken(slot, pin == NULL ? NULL : p, alen(e, pin), l));
	free(p);
}

JNIF(jlongArray, C_1GetMechanismList)(ARGS, jlong slot)
{
	LIST(C_GetMechanismList, slot)
}

JNIF(jobject, C_1GetMechanismInfo)(ARGS, jlong slot, jlong type)
{
	INFO(CK_MECHANISM_INFO, C_GetMechanismInfo(slot, type, &i))
	setLong(e, o, "ulMinKeySize", i.ulMinKeySize);
	setLong(e, o, "ulMaxKeySize", i.ulMaxKeySize);
	setLong(e, o, "flags", i.flags);
	return o;
}

/* ---- sessions ---- */

/* application and notify are not passed on: the module gets no callback. */
JNIF(jlong, C_1OpenSession)(ARGS, jlong slot, jlong flags, jobject application, jobject notify)
{
	FL return 0;
	CK_SESSION_HANDLE h = 0;
	fail(e, f->C_OpenSession(slot, flags, NULL, NULL, &h));
	return (jlong) h;
}

JNIF(void, C_1CloseSession)(ARGS, jlong s)
{
	FL return;
	fail(e, f->C_CloseSession(s));
}

JNIF(void, C_1CloseAllSessions)(ARGS, jlong slot)
{
	FL return;
	fail(e, f->C_CloseAllSessions(slot));
}

JNIF(jobject, C_1GetSessionInfo)(ARGS, jlong s)
{
	INFO(CK_SESSION_INFO, C_GetSessionInfo(s, &i))
	setLong(e, o, "slotID", i.slotID);
	setLong(e, o, "state", i.state);
	setLong(e, o, "flags", i.flags);
	setLong(e, o, "ulDeviceError", i.ulDeviceError);
	return o;
}

JNIF(void, C_1Login)(ARGS, jlong s, jlong user, jbyteArray pin)
{
	FL return;
	CK_BYTE_PTR p = in(e, pin, 0, alen(e, pin));
	if (p == NULL)
		return;
	fail(e, f->C_Login(s, user, pin == NULL ? NULL : p, alen(e, pin)));
	free(p);
}

JNIF(void, C_1Logout)(ARGS, jlong s)
{
	FL return;
	fail(e, f->C_Logout(s));
}

/* ---- objects ---- */

JNIF(jlong, C_1CreateObject)(ARGS, jlong s, jobjectArray t)
{
	FL return 0;
	CK_ULONG n;
	CK_ATTRIBUTE_PTR a = tmpl(e, t, &n);
	CK_OBJECT_HANDLE h = 0;
	if (a == NULL)
		return 0;
	fail(e, f->C_CreateObject(s, a, n, &h));
	freeTmpl(a, n);
	return (jlong) h;
}

JNIF(jlong, C_1CopyObject)(ARGS, jlong s, jlong obj, jobjectArray t)
{
	FL return 0;
	CK_ULONG n;
	CK_ATTRIBUTE_PTR a = tmpl(e, t, &n);
	CK_OBJECT_HANDLE h = 0;
	if (a == NULL)
		return 0;
	fail(e, f->C_CopyObject(s, obj, a, n, &h));
	freeTmpl(a, n);
	return (jlong) h;
}

JNIF(void, C_1DestroyObject)(ARGS, jlong s, jlong obj)
{
	FL return;
	fail(e, f->C_DestroyObject(s, obj));
}

JNIF(jlong, C_1GetObjectSize)(ARGS, jlong s, jlong obj)
{
	FL return 0;
	CK_ULONG n = 0;
	fail(e, f->C_GetObjectSize(s, obj, &n));
	return (jlong) n;
}

/* Asks for the lengths first, then for the values. */
JNIF(jobjectArray, C_1GetAttributeValue)(ARGS, jlong s, jlong obj, jlongArray types)
{
	FL return NULL;
	jsize n = E->GetArrayLength(e, types);
	CK_ATTRIBUTE_PTR a = calloc(n + 1, sizeof *a);
	jobjectArray r = NULL;
	for (jsize i = 0; i < n; i++) {
		jlong t;
		E->GetLongArrayRegion(e, types, i, 1, &t);
		a[i].type = t;
	}
	if (fail(e, f->C_GetAttributeValue(s, obj, a, n)))
		goto end;
	for (jsize i = 0; i < n; i++)
		a[i].pValue = malloc(a[i].ulValueLen + 1);
	if (fail(e, f->C_GetAttributeValue(s, obj, a, n)))
		goto end;
	jclass c = E->FindClass(e, PKG "data/CK_ATTRIBUTE");
	r = E->NewObjectArray(e, n, c, NULL);
	for (jsize i = 0; r != NULL && i < n && E->PushLocalFrame(e, 16) == 0; i++) {
		jobject o = newObj(e, PKG "data/CK_ATTRIBUTE");
		setLong(e, o, "type", a[i].type);
		setObj(e, o, "value", "Ljava/lang/Object;", attrValue(e, &a[i]));
		E->SetObjectArrayElement(e, r, i, o);
		E->PopLocalFrame(e, NULL);
	}
end:
	freeTmpl(a, n);
	return r;
}

JNIF(void, C_1SetAttributeValue)(ARGS, jlong s, jlong obj, jobjectArray t)
{
	FL return;
	CK_ULONG n;
	CK_ATTRIBUTE_PTR a = tmpl(e, t, &n);
	if (a == NULL)
		return;
	fail(e, f->C_SetAttributeValue(s, obj, a, n));
	freeTmpl(a, n);
}

JNIF(void, C_1FindObjectsInit)(ARGS, jlong s, jobjectArray t)
{
	FL return;
	CK_ULONG n;
	CK_ATTRIBUTE_PTR a = tmpl(e, t, &n);
	if (a == NULL)
		return;
	fail(e, f->C_FindObjectsInit(s, a, n));
	freeTmpl(a, n);
}

JNIF(jlongArray, C_1FindObjects)(ARGS, jlong s, jlong max)
{
	FL return NULL;
	CK_ULONG n = 0;
	CK_OBJECT_HANDLE_PTR h = calloc(max > 0 ? max : 1, sizeof *h);
	jlongArray r = fail(e, f->C_FindObjects(s, h, max > 0 ? max : 0, &n)) ? NULL : longs(e, h, n);
	free(h);
	return r;
}

JNIF(void, C_1FindObjectsFinal)(ARGS, jlong s)
{
	FL return;
	fail(e, f->C_FindObjectsFinal(s));
}

/* ---- cryptographic functions ---- */

/* Xxx(session, mechanism, key) for the Init functions. */
#define INIT(name, fn) \
JNIF(void, name)(ARGS, jlong s, jobject jm, jlong key) \
{ \
	FL return; \
	CK_MECHANISM m; \
	if (mech(e, jm, &m)) \
		fail(e, f->fn(s, &m, key)); \
	free(m.pParameter); \
}

/* Xxx(session, data, off, len) with no output. */
#define UPDATE(name, fn) \
JNIF(void, name)(ARGS, jlong s, jbyteArray d, jint off, jint len) \
{ \
	FL return; \
	CK_BYTE_PTR p = in(e, d, off, len); \
	if (p == NULL) \
		return; \
	fail(e, f->fn(s, p, len)); \
	free(p); \
}

/* byte[] Xxx(session, data, off, len). */
#define ONE(name, fn) \
JNIF(jbyteArray, name)(ARGS, jlong s, jbyteArray d, jint off, jint len) \
{ \
	FL return NULL; \
	CK_BYTE_PTR p = in(e, d, off, len); \
	if (p == NULL) \
		return NULL; \
	OUTPUT(len + GUESS, f->fn(s, p, len, buf, &n)); \
	free(p); \
	return done(e, rv, buf, n); \
}

/* long Xxx(session, data, off, len, out, outOff). */
#define ONE_INTO(name, fn) \
JNIF(jlong, name)(ARGS, jlong s, jbyteArray d, jint off, jint len, jbyteArray o, jint ooff) \
{ \
	FL return 0; \
	CK_BYTE_PTR p = in(e, d, off, len); \
	if (p == NULL) \
		return 0; \
	OUTPUT_INTO(o, ooff, f->fn(s, p, len, buf, &n)); \
	free(p); \
	return doneInto(e, rv, buf, n, o, ooff); \
}

/* byte[] Xxx(session) for the Final functions. */
#define FINAL1(name, fn) \
JNIF(jbyteArray, name)(ARGS, jlong s) \
{ \
	FL return NULL; \
	OUTPUT(GUESS, f->fn(s, buf, &n)); \
	return done(e, rv, buf, n); \
}

/* Both byte[] Xxx(session) and long Xxx(session, out, outOff). */
#define FINAL(name, fn) \
FINAL1(name##__J, fn) \
JNIF(jlong, name##__J_3BI)(ARGS, jlong s, jbyteArray o, jint ooff) \
{ \
	FL return 0; \
	OUTPUT_INTO(o, ooff, f->fn(s, buf, &n)); \
	return doneInto(e, rv, buf, n, o, ooff); \
}

INIT(C_1SignInit, C_SignInit)
ONE(C_1Sign, C_Sign)
UPDATE(C_1SignUpdate, C_SignUpdate)

FINAL1(C_1SignFinal, C_SignFinal)

INIT(C_1VerifyInit, C_VerifyInit)
UPDATE(C_1VerifyUpdate, C_VerifyUpdate)

/* An invalid signature gives false; other errors throw. */
static jboolean verified(JNIEnv *e, CK_RV rv)
{
	if (rv == CKR_SIGNATURE_INVALID || rv == CKR_SIGNATURE_LEN_RANGE)
		return JNI_FALSE;
	return !fail(e, rv);
}

JNIF(jboolean, C_1Verify)(ARGS, jlong s, jbyteArray d, jint off, jint len, jbyteArray sig, jint soff, jint slen)
{
	FL return JNI_FALSE;
	CK_BYTE_PTR p = in(e, d, off, len), q = p == NULL ? NULL : in(e, sig, soff, slen);
	jboolean r = JNI_FALSE;
	if (q != NULL)
		r = verified(e, f->C_Verify(s, p, len, q, slen));
	free(p);
	free(q);
	return r;
}

JNIF(jboolean, C_1VerifyFinal)(ARGS, jlong s, jbyteArray sig, jint soff, jint slen)
{
	FL return JNI_FALSE;
	CK_BYTE_PTR q = in(e, sig, soff, slen);
	if (q == NULL)
		return JNI_FALSE;
	jboolean r = verified(e, f->C_VerifyFinal(s, q, slen));
	free(q);
	return r;
}

INIT(C_1EncryptInit, C_EncryptInit)
ONE(C_1Encrypt__J_3BII, C_Encrypt)
ONE_INTO(C_1Encrypt__J_3BII_3BI, C_Encrypt)
ONE(C_1EncryptUpdate__J_3BII, C_EncryptUpdate)
ONE_INTO(C_1EncryptUpdate__J_3BII_3BI, C_EncryptUpdate)
FINAL(C_1EncryptFinal, C_EncryptFinal)

INIT(C_1DecryptInit, C_DecryptInit)
ONE(C_1Decrypt__J_3BII, C_Decrypt)
ONE_INTO(C_1Decrypt__J_3BII_3BI, C_Decrypt)
ONE(C_1DecryptUpdate__J_3BII, C_DecryptUpdate)
ONE_INTO(C_1DecryptUpdate__J_3BII_3BI, C_DecryptUpdate)
FINAL(C_1DecryptFinal, C_DecryptFinal)

JNIF(void, C_1DigestInit)(ARGS, jlong s, jobject jm)
{
	FL return;
	CK_MECHANISM m;
	if (mech(e, jm, &m))
		fail(e, f->C_DigestInit(s, &m));
	free(m.pParameter);
}

ONE(C_1Digest, C_Digest)
UPDATE(C_1DigestUpdate, C_DigestUpdate)

FINAL1(C_1DigestFinal, C_DigestFinal)

/* ---- keys and random numbers ---- */

JNIF(jlong, C_1GenerateKey)(ARGS, jlong s, jobject jm, jobjectArray t)
{
	FL return 0;
	CK_MECHANISM m;
	CK_ULONG n = 0;
	CK_ATTRIBUTE_PTR a = NULL;
	CK_OBJECT_HANDLE h = 0;
	if (mech(e, jm, &m) && (a = tmpl(e, t, &n)) != NULL)
		fail(e, f->C_GenerateKey(s, &m, a, n, &h));
	free(m.pParameter);
	freeTmpl(a, n);
	return (jlong) h;
}

JNIF(jlongArray, C_1GenerateKeyPair)(ARGS, jlong s, jobject jm, jobjectArray pub, jobjectArray priv)
{
	FL return NULL;
	CK_MECHANISM m;
	CK_ULONG n1 = 0, n2 = 0;
	CK_ATTRIBUTE_PTR a1 = NULL, a2 = NULL;
	CK_ULONG h[2] = { 0, 0 };
	jlongArray r = NULL;
	if (mech(e, jm, &m) && (a1 = tmpl(e, pub, &n1)) != NULL && (a2 = tmpl(e, priv, &n2)) != NULL
			&& !fail(e, f->C_GenerateKeyPair(s, &m, a1, n1, a2, n2, &h[0], &h[1])))
		r = longs(e, h, 2);
	free(m.pParameter);
	freeTmpl(a1, n1);
	freeTmpl(a2, n2);
	return r;
}

JNIF(jbyteArray, C_1WrapKey)(ARGS, jlong s, jobject jm, jlong wrapping, jlong key)
{
	FL return NULL;
	CK_MECHANISM m;
	jbyteArray r = NULL;
	if (mech(e, jm, &m)) {
		OUTPUT(GUESS, f->C_WrapKey(s, &m, wrapping, key, buf, &n));
		r = done(e, rv, buf, n);
	}
	free(m.pParameter);
	return r;
}

JNIF(jlong, C_1UnwrapKey)(ARGS, jlong s, jobject jm, jlong unwrapping, jbyteArray w, jint off, jint len, jobjectArray t)
{
	FL return 0;
	CK_MECHANISM m;
	CK_ULONG n = 0;
	CK_ATTRIBUTE_PTR a = NULL;
	CK_BYTE_PTR p = NULL;
	CK_OBJECT_HANDLE h = 0;
	if (mech(e, jm, &m) && (p = in(e, w, off, len)) != NULL && (a = tmpl(e, t, &n)) != NULL)
		fail(e, f->C_UnwrapKey(s, &m, unwrapping, p, len, a, n, &h));
	free(m.pParameter);
	free(p);
	freeTmpl(a, n);
	return (jlong) h;
}

JNIF(void, C_1SeedRandom)(ARGS, jlong s, jbyteArray seed)
{
	FL return;
	CK_BYTE_PTR p = in(e, seed, 0, alen(e, seed));
	if (p == NULL)
		return;
	fail(e, f->C_SeedRandom(s, p, alen(e, seed)));
	free(p);
}

JNIF(void, C_1GenerateRandom)(ARGS, jlong s, jbyteArray r)
{
	FL return;
	jint n = alen(e, r);
	CK_BYTE_PTR p = malloc(n + 1);
	if (!fail(e, f->C_GenerateRandom(s, p, n)))
		E->SetByteArrayRegion(e, r, 0, n, (jbyte *) p);
	free(p);
}
