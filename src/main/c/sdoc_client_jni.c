/*
 * Native crypto core behind org.veltetia.core.NativeBridge, on OpenSSL 3 libcrypto and libargon2.
 * It seals the identity keys into the SDVT vault (Argon2id wraps a random storage key, AES-256-GCM
 * seals the keys under it), signs, agrees X25519 secrets, writes and reads SDBK receiving-key
 * backups and exports the RSA signing key as encrypted PKCS#8. Opened keys live in a mutex-guarded
 * table and Kotlin only ever sees slot-and-generation handles, so a stale or concurrent close can
 * never free keys another thread is using. Every copy of secret material made here is cleansed
 * before it is freed, and private keys only leave in exportSigningPem's encrypted PEM.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <string.h>

#include <argon2.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

/* SDVT layout: every offset is read by other code, so these are fixed. */
#define V_VERSION 4
#define V_KDF 5
#define V_AEAD 6
#define V_SCHEME 7
#define V_MEMORY 8
#define V_PASSES 12
#define V_LANES 16
#define V_IDENTITY 20 /* vault id, person id, device id, two SPKI hashes */
#define V_PERSON 36
#define V_DEVICE 52
#define V_SIG_HASH 68
#define V_KEX_HASH 100
#define V_SALT 132 /* also the AAD length: salt and wrap nonce change on rewrap */
#define V_WRAP_NONCE 148
#define V_CONTENT_NONCE 160
#define V_WRAPPED 172
#define V_SEALED 220
#define IDENTITY_LEN 112
#define TAG_LEN 16
#define NONCE_LEN 12

#define KIB 65536
#define PASSES 3
#define LANES 4
#define PASSWORD_MIN 12 /* bytes of a new vault password, UTF-8 as the screens count them */

/* Private part of scheme 2: u16 length, PKCS#8 DER, zero padding to RSA_AREA, then X25519. */
#define RSA_AREA 2562
#define PRIVATE_1 64
#define PRIVATE_2 (RSA_AREA + 32)

/* SDBK layout; the AAD is everything before the nonce. */
#define B_PUBLIC 38
#define B_HASH 70
#define B_NONCE 102
#define B_SEALED 114
#define B_AAD B_NONCE
#define BACKUP_LEN 162

static const char *IAE = "java/lang/IllegalArgumentException";
static const char *ISE = "java/lang/IllegalStateException";
static const char *SE = "java/lang/SecurityException";
static const char *RTE = "java/lang/RuntimeException";
static const char *OOM = "java/lang/OutOfMemoryError";

static void fail(JNIEnv *env, const char *cls, const char *message)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, message);
}

/* Copies a Java array into native memory; the caller releases it with drop(). */
static unsigned char *take(JNIEnv *env, jbyteArray array, size_t *len)
{
    if (array == NULL) {
        fail(env, IAE, "Missing argument.");
        return NULL;
    }
    *len = (size_t)(*env)->GetArrayLength(env, array);
    unsigned char *copy = OPENSSL_malloc(*len + 1); /* +1 so an empty array is not NULL */
    if (copy == NULL) {
        fail(env, OOM, "Native allocation failed.");
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, array, 0, (jsize)*len, (jbyte *)copy);
    return copy;
}

static void drop(unsigned char *copy, size_t len)
{
    OPENSSL_clear_free(copy, len + 1);
}

static jbyteArray give(JNIEnv *env, const unsigned char *bytes, size_t len)
{
    jbyteArray array = (*env)->NewByteArray(env, (jsize)len);
    if (array != NULL && len > 0)
        (*env)->SetByteArrayRegion(env, array, 0, (jsize)len, (const jbyte *)bytes);
    return array;
}

/* byte[][] from up to three parts; NULL with a pending exception when the JVM is out of memory. */
static jobjectArray give_all(JNIEnv *env, const unsigned char *parts[], const size_t lens[], int n)
{
    jclass bytes = (*env)->FindClass(env, "[B");
    jobjectArray out = bytes == NULL ? NULL : (*env)->NewObjectArray(env, n, bytes, NULL);
    for (int i = 0; out != NULL && i < n; i++) {
        jbyteArray item = give(env, parts[i], lens[i]);
        if (item == NULL)
            return NULL;
        (*env)->SetObjectArrayElement(env, out, i, item);
        (*env)->DeleteLocalRef(env, item);
    }
    return out;
}

static uint32_t get32(const unsigned char *p)
{
    return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

static void put32(unsigned char *p, uint32_t v)
{
    p[0] = (unsigned char)(v >> 24);
    p[1] = (unsigned char)(v >> 16);
    p[2] = (unsigned char)(v >> 8);
    p[3] = (unsigned char)v;
}

/* SubjectPublicKeyInfo DER of a key; OPENSSL_free the result. */
static int spki(EVP_PKEY *key, unsigned char **der)
{
    *der = NULL;
    return i2d_PUBKEY(key, der);
}

static int spki_hash(EVP_PKEY *key, unsigned char out[32])
{
    unsigned char *der;
    int len = spki(key, &der);
    int ok = len > 0 && EVP_Digest(der, (size_t)len, out, NULL, EVP_sha3_256(), NULL);
    OPENSSL_free(der);
    return ok;
}

/* AES-256-GCM one shot; tag follows the text. Returns 1, 0 on a tag mismatch, -1 on an error. */
static int gcm(int seal, const unsigned char key[32], const unsigned char nonce[NONCE_LEN],
               const unsigned char *aad, size_t aad_len, const unsigned char *in, size_t len,
               unsigned char *out)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n, result = -1;
    if (ctx == NULL || !EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, nonce, seal)
        || !EVP_CipherUpdate(ctx, NULL, &n, aad, (int)aad_len)
        || !EVP_CipherUpdate(ctx, out, &n, in, (int)len))
        goto done;
    if (seal) {
        if (EVP_CipherFinal_ex(ctx, out + len, &n)
            && EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, out + len))
            result = 1;
    } else if (EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, (void *)(in + len))) {
        result = EVP_CipherFinal_ex(ctx, out + len, &n) > 0 ? 1 : 0;
        if (result == 0)
            OPENSSL_cleanse(out, len); /* never hand back unauthenticated plaintext */
    }
done:
    EVP_CIPHER_CTX_free(ctx);
    return result;
}

/* Argon2id v1.3 with the costs stored in the header, which are bounded so a tampered profile
 * cannot ask for unbounded memory or time before the tag check can reject it. */
static int unlock_key(JNIEnv *env, const unsigned char *wire, const unsigned char *password,
                      size_t password_len, unsigned char out[32])
{
    uint32_t m = get32(wire + V_MEMORY), t = get32(wire + V_PASSES), p = get32(wire + V_LANES);
    if (p < 1 || p > 16 || t < 1 || t > 16 || m < 8 * p || m > 1048576) {
        fail(env, IAE, "Unsupported vault KDF cost.");
        return 0;
    }
    int rc = argon2id_hash_raw(t, m, p, password, password_len, wire + V_SALT, 16, out, 32);
    if (rc != ARGON2_OK) {
        OPENSSL_cleanse(out, 32);
        fail(env, rc == ARGON2_MEMORY_ALLOCATION_ERROR ? OOM : RTE, argon2_error_message(rc));
        return 0;
    }
    return 1;
}

/* A new vault password (created or rewrapped) takes at least PASSWORD_MIN bytes. */
static int new_password(JNIEnv *env, size_t password_len)
{
    if (password_len >= PASSWORD_MIN)
        return 1;
    fail(env, IAE, "A new vault password takes at least 12 bytes.");
    return 0;
}

/* Size of a well-formed vault wire for a scheme. */
static size_t vault_len(int scheme)
{
    return V_SEALED + (scheme == 1 ? PRIVATE_1 : PRIVATE_2) + TAG_LEN;
}

/* Returns the scheme of a well-formed wire, or 0 with IllegalArgumentException pending. */
static int vault_scheme(JNIEnv *env, const unsigned char *wire, size_t len)
{
    int scheme = len >= V_SEALED ? wire[V_SCHEME] : 0;
    if (len < V_SEALED || memcmp(wire, "SDVT", 4) != 0 || (scheme != 1 && scheme != 2)
        || wire[V_VERSION] != scheme || wire[V_KDF] != 1 || wire[V_AEAD] != 1
        || len != vault_len(scheme)) {
        fail(env, IAE, "Malformed vault.");
        return 0;
    }
    return scheme;
}

/* Recovers K_almacen with a password; SecurityException when the password is wrong. */
static int unwrap(JNIEnv *env, const unsigned char *wire, const unsigned char *password,
                  size_t password_len, unsigned char storage[32])
{
    unsigned char unlock[32];
    if (!unlock_key(env, wire, password, password_len, unlock))
        return 0;
    int r = gcm(0, unlock, wire + V_WRAP_NONCE, wire, V_SALT, wire + V_WRAPPED, 32, storage);
    OPENSSL_cleanse(unlock, sizeof unlock);
    if (r == 0)
        fail(env, SE, "Wrong password or altered vault.");
    else if (r < 0)
        fail(env, RTE, "Vault unwrap failed.");
    return r == 1;
}

/* ---- Handle table -------------------------------------------------------------------------- */

typedef struct {
    int scheme;      /* 1 Ed25519, 2 RSA-PSS, 0 receive-only (restored from a backup) */
    EVP_PKEY *sig;   /* NULL when receive-only */
    EVP_PKEY *kex;   /* X25519 */
    unsigned char identity[IDENTITY_LEN];
} keys_t;

typedef struct {
    keys_t *keys;    /* NULL while the slot is free */
    uint32_t gen;    /* bumped on every reuse, so stale handles miss */
    uint32_t users;  /* operations running on keys right now */
    int closed;      /* closed while in use: the last user frees */
} slot_t;

#define MAX_SLOTS 65536

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static slot_t *table;
static uint32_t table_size;

/* EVP_PKEY_free cleanses the key material it owns. */
static void keys_free(keys_t *k)
{
    if (k == NULL)
        return;
    EVP_PKEY_free(k->sig);
    EVP_PKEY_free(k->kex);
    OPENSSL_clear_free(k, sizeof *k);
}

/* Handle = generation in the high half, slot index + 1 in the low half, so it is never 0. */
static slot_t *lookup(jlong handle)
{
    uint64_t h = (uint64_t)handle;
    uint32_t index = (uint32_t)h;
    if (index == 0 || index > table_size)
        return NULL;
    slot_t *s = &table[index - 1];
    return s->keys != NULL && !s->closed && s->gen == (uint32_t)(h >> 32) ? s : NULL;
}

/* Takes ownership of keys; frees them and returns 0 with an exception pending on failure. */
static jlong insert(JNIEnv *env, keys_t *keys)
{
    pthread_mutex_lock(&table_lock);
    uint32_t i = 0;
    while (i < table_size && table[i].keys != NULL)
        i++;
    if (i == table_size) {
        uint32_t size = table_size == 0 ? 16 : table_size * 2;
        slot_t *grown = size > MAX_SLOTS ? NULL : OPENSSL_realloc(table, size * sizeof *table);
        if (grown == NULL) {
            pthread_mutex_unlock(&table_lock);
            keys_free(keys);
            fail(env, ISE, "Too many open handles.");
            return 0;
        }
        memset(grown + table_size, 0, (size - table_size) * sizeof *table);
        table = grown;
        table_size = size;
    }
    slot_t *s = &table[i];
    s->keys = keys;
    s->gen++;
    s->users = 0;
    s->closed = 0;
    jlong handle = (jlong)((uint64_t)s->gen << 32 | (i + 1));
    pthread_mutex_unlock(&table_lock);
    return handle;
}

/* Pins a handle's keys for one operation; pair with release(). */
static keys_t *acquire(JNIEnv *env, jlong handle)
{
    keys_t *keys = NULL;
    pthread_mutex_lock(&table_lock);
    slot_t *s = lookup(handle); /* only valid under the lock: insert may move the table */
    if (s != NULL) {
        s->users++;
        keys = s->keys;
    }
    pthread_mutex_unlock(&table_lock);
    if (keys == NULL)
        fail(env, ISE, "Handle is closed.");
    return keys;
}

static void release(jlong handle)
{
    keys_t *doomed = NULL;
    pthread_mutex_lock(&table_lock);
    slot_t *s = &table[(uint32_t)handle - 1]; /* pinned, so the slot is still this one */
    if (--s->users == 0 && s->closed) {
        doomed = s->keys;
        s->keys = NULL;
        s->closed = 0;
    }
    pthread_mutex_unlock(&table_lock);
    keys_free(doomed);
}

/* Checks that the keys match the hashes the vault or backup states. */
static int hashes_match(EVP_PKEY *sig, const unsigned char *sig_hash, EVP_PKEY *kex,
                        const unsigned char *kex_hash)
{
    unsigned char h[32];
    if (sig != NULL && (!spki_hash(sig, h) || CRYPTO_memcmp(h, sig_hash, 32) != 0))
        return 0;
    return spki_hash(kex, h) && CRYPTO_memcmp(h, kex_hash, 32) == 0;
}

/* Loads the signing key from the decrypted private part, checking padding and RSA size. */
static EVP_PKEY *load_signing(int scheme, const unsigned char *priv)
{
    if (scheme == 1)
        return EVP_PKEY_new_raw_private_key(EVP_PKEY_ED25519, NULL, priv, 32);
    size_t len = (size_t)priv[0] << 8 | priv[1];
    if (len == 0 || len > RSA_AREA - 2)
        return NULL;
    for (size_t i = 2 + len; i < RSA_AREA; i++)
        if (priv[i] != 0)
            return NULL;
    const unsigned char *p = priv + 2;
    PKCS8_PRIV_KEY_INFO *p8 = d2i_PKCS8_PRIV_KEY_INFO(NULL, &p, (long)len);
    EVP_PKEY *key = p8 != NULL && p == priv + 2 + len ? EVP_PKCS82PKEY(p8) : NULL;
    PKCS8_PRIV_KEY_INFO_free(p8);
    if (key != NULL && (!EVP_PKEY_is_a(key, "RSA") || EVP_PKEY_get_bits(key) != 3072)) {
        EVP_PKEY_free(key);
        key = NULL;
    }
    return key;
}

/* Writes the private part of a new vault; returns 0 if the key does not fit. */
static int store_signing(int scheme, EVP_PKEY *key, unsigned char *priv)
{
    if (scheme == 1) {
        size_t len = 32;
        return EVP_PKEY_get_raw_private_key(key, priv, &len) && len == 32;
    }
    PKCS8_PRIV_KEY_INFO *p8 = EVP_PKEY2PKCS8(key);
    int len = p8 == NULL ? -1 : i2d_PKCS8_PRIV_KEY_INFO(p8, NULL);
    unsigned char *p = priv + 2;
    int ok = len > 0 && len <= RSA_AREA - 2 && i2d_PKCS8_PRIV_KEY_INFO(p8, &p) == len;
    PKCS8_PRIV_KEY_INFO_free(p8);
    priv[0] = (unsigned char)(len >> 8);
    priv[1] = (unsigned char)len;
    return ok; /* the rest of the area is already zero */
}

/* ---- JNI entry points ---------------------------------------------------------------------- */

JNIEXPORT jbyteArray JNICALL Java_org_veltetia_core_NativeBridge_vaultCreateNative(
    JNIEnv *env, jobject thiz, jbyteArray person_id, jbyteArray device_id, jbyteArray password,
    jint scheme)
{
    (void)thiz;
    jbyteArray result = NULL;
    size_t person_len = 0, device_len = 0, pw_len = 0, len = 0, priv_len = 0;
    unsigned char *person = NULL, *device = NULL, *pw = NULL, *wire = NULL, *priv = NULL;
    unsigned char storage[32], unlock[32];
    EVP_PKEY *sig = NULL, *kex = NULL;

    if ((person = take(env, person_id, &person_len)) == NULL
        || (device = take(env, device_id, &device_len)) == NULL
        || (pw = take(env, password, &pw_len)) == NULL)
        goto done;
    if (person_len != 16 || device_len != 16 || (scheme != 1 && scheme != 2)) {
        fail(env, IAE, "Person id and device id take 16 bytes and the scheme is 1 or 2.");
        goto done;
    }
    if (!new_password(env, pw_len))
        goto done;
    len = vault_len(scheme);
    priv_len = scheme == 1 ? PRIVATE_1 : PRIVATE_2;
    wire = OPENSSL_zalloc(len);
    priv = OPENSSL_zalloc(priv_len);
    if (wire == NULL || priv == NULL) {
        fail(env, OOM, "Native allocation failed.");
        goto done;
    }
    sig = scheme == 1 ? EVP_PKEY_Q_keygen(NULL, NULL, "ED25519")
                      : EVP_PKEY_Q_keygen(NULL, NULL, "RSA", (size_t)3072);
    kex = EVP_PKEY_Q_keygen(NULL, NULL, "X25519");
    size_t kex_len = 32;
    if (sig == NULL || kex == NULL || !store_signing(scheme, sig, priv)
        || !EVP_PKEY_get_raw_private_key(kex, priv + priv_len - 32, &kex_len) || kex_len != 32) {
        fail(env, RTE, "Key generation failed.");
        goto done;
    }

    memcpy(wire, "SDVT", 4);
    wire[V_VERSION] = (unsigned char)scheme;
    wire[V_KDF] = 1;
    wire[V_AEAD] = 1;
    wire[V_SCHEME] = (unsigned char)scheme;
    put32(wire + V_MEMORY, KIB);
    put32(wire + V_PASSES, PASSES);
    put32(wire + V_LANES, LANES);
    memcpy(wire + V_PERSON, person, 16);
    memcpy(wire + V_DEVICE, device, 16);
    if (RAND_bytes(wire + V_IDENTITY, 16) != 1
        || RAND_bytes(wire + V_SALT, V_WRAPPED - V_SALT) != 1 /* salt and both nonces */
        || RAND_bytes(storage, sizeof storage) != 1
        || !spki_hash(sig, wire + V_SIG_HASH) || !spki_hash(kex, wire + V_KEX_HASH)
        || gcm(1, storage, wire + V_CONTENT_NONCE, wire, V_SALT, priv, priv_len,
               wire + V_SEALED) != 1) {
        fail(env, RTE, "Vault sealing failed.");
        goto done;
    }
    if (!unlock_key(env, wire, pw, pw_len, unlock))
        goto done;
    if (gcm(1, unlock, wire + V_WRAP_NONCE, wire, V_SALT, storage, 32, wire + V_WRAPPED) != 1) {
        fail(env, RTE, "Vault sealing failed.");
        goto done;
    }
    result = give(env, wire, len);
done:
    OPENSSL_cleanse(storage, sizeof storage);
    OPENSSL_cleanse(unlock, sizeof unlock);
    OPENSSL_clear_free(priv, priv_len);
    OPENSSL_free(wire);
    EVP_PKEY_free(sig);
    EVP_PKEY_free(kex);
    drop(pw, pw_len);
    drop(person, person_len);
    drop(device, device_len);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_org_veltetia_core_NativeBridge_vaultIdentity(
    JNIEnv *env, jobject thiz, jbyteArray wire_array)
{
    (void)thiz;
    size_t len = 0;
    unsigned char *wire = take(env, wire_array, &len);
    jbyteArray result = NULL;
    if (wire != NULL && vault_scheme(env, wire, len))
        result = give(env, wire + V_IDENTITY, IDENTITY_LEN);
    drop(wire, len);
    return result;
}

/* Shared by open and rewrap: the wire is well formed and belongs to the expected identity. */
static int vault_matches(JNIEnv *env, const unsigned char *wire, size_t len, jbyteArray identity)
{
    size_t id_len = 0;
    int scheme = vault_scheme(env, wire, len);
    unsigned char *id = scheme ? take(env, identity, &id_len) : NULL;
    if (id == NULL)
        return 0;
    if (id_len != IDENTITY_LEN || memcmp(id, wire + V_IDENTITY, IDENTITY_LEN) != 0) {
        fail(env, IAE, "Vault does not match the identity.");
        scheme = 0;
    }
    drop(id, id_len);
    return scheme;
}

JNIEXPORT jlong JNICALL Java_org_veltetia_core_NativeBridge_vaultOpen(
    JNIEnv *env, jobject thiz, jbyteArray wire_array, jbyteArray identity, jbyteArray password)
{
    (void)thiz;
    jlong handle = 0;
    size_t len = 0, pw_len = 0, priv_len = 0;
    unsigned char *wire = NULL, *pw = NULL, *priv = NULL;
    unsigned char storage[32];
    keys_t *keys = NULL;
    int scheme;

    if ((wire = take(env, wire_array, &len)) == NULL
        || !(scheme = vault_matches(env, wire, len, identity))
        || (pw = take(env, password, &pw_len)) == NULL
        || !unwrap(env, wire, pw, pw_len, storage))
        goto done;
    priv_len = scheme == 1 ? PRIVATE_1 : PRIVATE_2;
    if ((priv = OPENSSL_malloc(priv_len)) == NULL
        || (keys = OPENSSL_zalloc(sizeof *keys)) == NULL) {
        fail(env, OOM, "Native allocation failed.");
        goto done;
    }
    int r = gcm(0, storage, wire + V_CONTENT_NONCE, wire, V_SALT, wire + V_SEALED, priv_len, priv);
    if (r != 1) {
        fail(env, r == 0 ? SE : RTE, "Vault content failed authentication.");
        goto done;
    }
    keys->scheme = scheme;
    keys->sig = load_signing(scheme, priv);
    keys->kex = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv + priv_len - 32, 32);
    memcpy(keys->identity, wire + V_IDENTITY, IDENTITY_LEN);
    if (keys->sig == NULL || keys->kex == NULL
        || !hashes_match(keys->sig, wire + V_SIG_HASH, keys->kex, wire + V_KEX_HASH)) {
        fail(env, SE, "Vault keys do not match its header.");
        goto done;
    }
    handle = insert(env, keys);
    keys = NULL; /* owned by the table now, or already freed */
done:
    OPENSSL_cleanse(storage, sizeof storage);
    OPENSSL_clear_free(priv, priv_len);
    keys_free(keys);
    drop(pw, pw_len);
    drop(wire, len);
    return handle;
}

JNIEXPORT jbyteArray JNICALL Java_org_veltetia_core_NativeBridge_vaultRewrap(
    JNIEnv *env, jobject thiz, jbyteArray wire_array, jbyteArray identity, jbyteArray current,
    jbyteArray replacement)
{
    (void)thiz;
    jbyteArray result = NULL;
    size_t len = 0, cur_len = 0, rep_len = 0;
    unsigned char *wire = NULL, *cur = NULL, *rep = NULL;
    unsigned char storage[32], unlock[32];

    if ((wire = take(env, wire_array, &len)) == NULL
        || !vault_matches(env, wire, len, identity)
        || (cur = take(env, current, &cur_len)) == NULL
        || (rep = take(env, replacement, &rep_len)) == NULL
        || !new_password(env, rep_len)
        || !unwrap(env, wire, cur, cur_len, storage))
        goto done;
    /* Salt and wrap nonce lie outside the AAD, so the sealed private part stays valid. */
    if (RAND_bytes(wire + V_SALT, 16) != 1 || RAND_bytes(wire + V_WRAP_NONCE, NONCE_LEN) != 1) {
        fail(env, RTE, "Random generator failed.");
        goto done;
    }
    if (!unlock_key(env, wire, rep, rep_len, unlock))
        goto done;
    if (gcm(1, unlock, wire + V_WRAP_NONCE, wire, V_SALT, storage, 32, wire + V_WRAPPED) != 1) {
        fail(env, RTE, "Vault sealing failed.");
        goto done;
    }
    result = give(env, wire, len);
done:
    OPENSSL_cleanse(storage, sizeof storage);
    OPENSSL_cleanse(unlock, sizeof unlock);
    drop(rep, rep_len);
    drop(cur, cur_len);
    drop(wire, len);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_org_veltetia_core_NativeBridge_identityPublic(
    JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
    keys_t *k = acquire(env, handle);
    if (k == NULL)
        return NULL;
    jobjectArray result = NULL;
    unsigned char *sig_der = NULL, *kex_der = NULL;
    int sig_len = k->sig == NULL ? 0 : spki(k->sig, &sig_der);
    int kex_len = spki(k->kex, &kex_der);
    if (sig_len < 0 || kex_len <= 0) {
        fail(env, RTE, "Public key encoding failed.");
    } else {
        const unsigned char *parts[3] = { k->identity, sig_der, kex_der };
        size_t lens[3] = { k->sig == NULL ? 0 : IDENTITY_LEN, (size_t)sig_len, (size_t)kex_len };
        result = give_all(env, parts, lens, 3);
    }
    OPENSSL_free(sig_der);
    OPENSSL_free(kex_der);
    release(handle);
    return result;
}

JNIEXPORT void JNICALL Java_org_veltetia_core_NativeBridge_close(
    JNIEnv *env, jobject thiz, jlong handle)
{
    (void)env;
    (void)thiz;
    keys_t *doomed = NULL;
    pthread_mutex_lock(&table_lock);
    slot_t *s = lookup(handle);
    if (s != NULL) {
        if (s->users == 0) {
            doomed = s->keys;
            s->keys = NULL;
        } else {
            s->closed = 1; /* new operations are refused; the last running one frees */
        }
    }
    pthread_mutex_unlock(&table_lock);
    keys_free(doomed);
}

JNIEXPORT jbyteArray JNICALL Java_org_veltetia_core_NativeBridge_sign(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray message)
{
    (void)thiz;
    keys_t *k = acquire(env, handle);
    if (k == NULL)
        return NULL;
    jbyteArray result = NULL;
    size_t msg_len = 0, sig_len = 0;
    unsigned char *msg = NULL, *signature = NULL;
    EVP_MD_CTX *ctx = NULL;
    EVP_PKEY_CTX *pctx = NULL;

    if (k->sig == NULL) {
        fail(env, ISE, "Receive-only handle cannot sign.");
        goto done;
    }
    if ((msg = take(env, message, &msg_len)) == NULL)
        goto done;
    /* Ed25519 hashes internally; RSA-PSS matches the JDK's SHA-256/MGF1-SHA-256/salt 32. */
    int ok = (ctx = EVP_MD_CTX_new()) != NULL;
    if (ok && k->scheme == 1)
        ok = EVP_DigestSignInit(ctx, NULL, NULL, NULL, k->sig) == 1;
    else if (ok)
        ok = EVP_DigestSignInit(ctx, &pctx, EVP_sha256(), NULL, k->sig) == 1
             && EVP_PKEY_CTX_set_rsa_padding(pctx, RSA_PKCS1_PSS_PADDING) > 0
             && EVP_PKEY_CTX_set_rsa_mgf1_md(pctx, EVP_sha256()) > 0
             && EVP_PKEY_CTX_set_rsa_pss_saltlen(pctx, 32) > 0;
    ok = ok && EVP_DigestSign(ctx, NULL, &sig_len, msg, msg_len) == 1
         && (signature = OPENSSL_malloc(sig_len)) != NULL
         && EVP_DigestSign(ctx, signature, &sig_len, msg, msg_len) == 1;
    if (!ok)
        fail(env, RTE, "Signing failed.");
    else
        result = give(env, signature, sig_len);
done:
    EVP_MD_CTX_free(ctx);
    OPENSSL_free(signature);
    drop(msg, msg_len);
    release(handle);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_org_veltetia_core_NativeBridge_agree(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray peer_public)
{
    (void)thiz;
    keys_t *k = acquire(env, handle);
    if (k == NULL)
        return NULL;
    jbyteArray result = NULL;
    size_t peer_len = 0, len = 32;
    unsigned char secret[32], zero = 0;
    unsigned char *peer = take(env, peer_public, &peer_len);
    EVP_PKEY *other = NULL;
    EVP_PKEY_CTX *ctx = NULL;

    if (peer == NULL)
        goto done;
    if (peer_len != 32) {
        fail(env, IAE, "Peer public key takes 32 bytes.");
        goto done;
    }
    if ((other = EVP_PKEY_new_raw_public_key(EVP_PKEY_X25519, NULL, peer, 32)) == NULL
        || (ctx = EVP_PKEY_CTX_new(k->kex, NULL)) == NULL || EVP_PKEY_derive_init(ctx) != 1
        || EVP_PKEY_derive_set_peer(ctx, other) != 1) {
        fail(env, RTE, "Key agreement failed.");
        goto done;
    }
    /* OpenSSL already refuses an all-zero result; a low-order peer lands here either way. */
    int ok = EVP_PKEY_derive(ctx, secret, &len) == 1 && len == 32;
    for (size_t i = 0; ok && i < 32; i++)
        zero |= secret[i];
    if (!ok || zero == 0)
        fail(env, SE, "Peer public key gives no shared secret.");
    else
        result = give(env, secret, 32);
done:
    OPENSSL_cleanse(secret, sizeof secret);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(other);
    drop(peer, peer_len);
    release(handle);
    return result;
}

JNIEXPORT jobjectArray JNICALL Java_org_veltetia_core_NativeBridge_backupCreate(
    JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
    keys_t *k = acquire(env, handle);
    if (k == NULL)
        return NULL;
    jobjectArray result = NULL;
    unsigned char backup[BACKUP_LEN] = "SDBK\1", secret[32], priv[32];
    size_t pub_len = 32, priv_len = 32;

    if (k->sig == NULL) {
        fail(env, ISE, "Receive-only handle cannot make a backup.");
        goto done;
    }
    memcpy(backup + 6, k->identity + V_PERSON - V_IDENTITY, 32); /* person and device ids */
    if (!EVP_PKEY_get_raw_public_key(k->kex, backup + B_PUBLIC, &pub_len) || pub_len != 32
        || !EVP_PKEY_get_raw_private_key(k->kex, priv, &priv_len) || priv_len != 32
        || !spki_hash(k->kex, backup + B_HASH) || RAND_bytes(backup + B_NONCE, NONCE_LEN) != 1
        || RAND_bytes(secret, sizeof secret) != 1
        || gcm(1, secret, backup + B_NONCE, backup, B_AAD, priv, 32, backup + B_SEALED) != 1) {
        fail(env, RTE, "Backup sealing failed.");
        goto done;
    }
    const unsigned char *parts[2] = { backup, secret };
    size_t lens[2] = { BACKUP_LEN, 32 };
    result = give_all(env, parts, lens, 2);
done:
    OPENSSL_cleanse(secret, sizeof secret);
    OPENSSL_cleanse(priv, sizeof priv);
    release(handle);
    return result;
}

JNIEXPORT jlong JNICALL Java_org_veltetia_core_NativeBridge_backupOpen(
    JNIEnv *env, jobject thiz, jbyteArray backup_array, jbyteArray secret_array)
{
    (void)thiz;
    jlong handle = 0;
    size_t len = 0, secret_len = 0, pub_len = 32;
    unsigned char *backup = NULL, *secret = NULL;
    unsigned char priv[32], pub[32];
    keys_t *keys = NULL;

    if ((backup = take(env, backup_array, &len)) == NULL
        || (secret = take(env, secret_array, &secret_len)) == NULL)
        goto done;
    if (len != BACKUP_LEN || memcmp(backup, "SDBK", 4) != 0 || backup[4] != 1 || backup[5] != 0) {
        fail(env, IAE, "Malformed backup.");
        goto done;
    }
    if (secret_len != 32) {
        fail(env, IAE, "Backup secret takes 32 bytes.");
        goto done;
    }
    if ((keys = OPENSSL_zalloc(sizeof *keys)) == NULL) {
        fail(env, OOM, "Native allocation failed.");
        goto done;
    }
    int r = gcm(0, secret, backup + B_NONCE, backup, B_AAD, backup + B_SEALED, 32, priv);
    if (r != 1) {
        fail(env, r == 0 ? SE : RTE, "Backup failed authentication.");
        goto done;
    }
    keys->kex = EVP_PKEY_new_raw_private_key(EVP_PKEY_X25519, NULL, priv, 32);
    if (keys->kex == NULL || !EVP_PKEY_get_raw_public_key(keys->kex, pub, &pub_len)
        || pub_len != 32 || CRYPTO_memcmp(pub, backup + B_PUBLIC, 32) != 0
        || !hashes_match(NULL, NULL, keys->kex, backup + B_HASH)) {
        fail(env, SE, "Backup key does not match its public key.");
        goto done;
    }
    handle = insert(env, keys);
    keys = NULL;
done:
    OPENSSL_cleanse(priv, sizeof priv);
    keys_free(keys);
    drop(secret, secret_len);
    drop(backup, len);
    return handle;
}

JNIEXPORT jobjectArray JNICALL Java_org_veltetia_core_NativeBridge_exportSigningPem(
    JNIEnv *env, jobject thiz, jlong handle, jbyteArray password)
{
    (void)thiz;
    keys_t *k = acquire(env, handle);
    if (k == NULL)
        return NULL;
    jobjectArray result = NULL;
    size_t pw_len = 0;
    unsigned char *pw = NULL;
    BIO *priv_bio = NULL, *pub_bio = NULL;

    if (k->scheme != 2) {
        fail(env, ISE, "Only an RSA signing key can be exported.");
        goto done;
    }
    if ((pw = take(env, password, &pw_len)) == NULL)
        goto done;
    /* An empty password would make OpenSSL prompt on the terminal; PEM readers stop at 1023. */
    if (pw_len == 0 || pw_len >= PEM_BUFSIZE) {
        fail(env, IAE, "Export password takes 1 to 1023 bytes.");
        goto done;
    }
    char *priv_pem, *pub_pem;
    long priv_len, pub_len;
    if ((priv_bio = BIO_new(BIO_s_mem())) == NULL || (pub_bio = BIO_new(BIO_s_mem())) == NULL
        || !PEM_write_bio_PKCS8PrivateKey(priv_bio, k->sig, EVP_aes_256_cbc(), (const char *)pw,
                                          (int)pw_len, NULL, NULL)
        || !PEM_write_bio_PUBKEY(pub_bio, k->sig)
        || (priv_len = BIO_get_mem_data(priv_bio, &priv_pem)) <= 0
        || (pub_len = BIO_get_mem_data(pub_bio, &pub_pem)) <= 0) {
        fail(env, RTE, "Key export failed.");
        goto done;
    }
    const unsigned char *parts[2] = { (unsigned char *)priv_pem, (unsigned char *)pub_pem };
    size_t lens[2] = { (size_t)priv_len, (size_t)pub_len };
    result = give_all(env, parts, lens, 2);
done:
    BIO_free(priv_bio);
    BIO_free(pub_bio);
    drop(pw, pw_len);
    release(handle);
    return result;
}
