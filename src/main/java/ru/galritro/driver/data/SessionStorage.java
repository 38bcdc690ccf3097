/*
 * Persists the driver app's local state: plain settings and session data in one private
 * SharedPreferences file, the access token and activation attempt encrypted with an AES-GCM key
 * held in the Android keystore, a pending event queue in a JSON file, and a delivery journal in an
 * AtomicFile. Encrypted values pass through encrypt and decrypt, and both fetch or create the
 * keystore key through secretKey. The journal takes over from the queue: reading falls back to the
 * queue while no journal exists, and saving a journal deletes the queue file. Most readers turn
 * corrupt or undecryptable data into null or an empty list instead of throwing.
 */
package ru.galritro.driver.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.FilesKt;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.json.Json;

public final class SessionStorage implements DeliveryStore {
    /**
     * Returned when no base URL is stored, and written back in place of any stored legacy URL.
     */
    public static final String DEFAULT_BASE_URL = "https://driver-portal.example";

    private static final String KEY_ACTIVATION_ATTEMPT = "activation-attempt";

    private static final String KEY_ALIAS = "galritro-driver-token";

    private static final String KEY_BASE_URL = "base-url";

    private static final String KEY_FALLBACK = "fallback-configuration";

    /**
     * Once true, getFallbackConfiguration stops migrating the stored configuration; every
     * setFallbackConfiguration call sets it.
     */
    private static final String KEY_FALLBACK_CADENCE_MIGRATED = "fallback-ten-minute-cadence-migrated";

    private static final String KEY_LAST_LOCATION_AT = "last-location-at";

    private static final String KEY_LAST_STATUS = "last-status";

    private static final String KEY_LATEST_ACCURACY = "latest-accuracy";

    private static final String KEY_SESSION = "driver-session";

    private static final String KEY_TOKEN = "driver-token";

    private static final String KEY_TRACKING = "tracking-enabled";

    // Stored base URLs that are replaced by the default one on read
    private static final Set<String> LEGACY_BASE_URLS;

    private static final String PREFS_NAME = "galritro-driver";

    /**
     * GCM needs no padding, and doFinal appends the authentication tag to the ciphertext.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private final Json json;
    /**
     * The application context is kept so this object does not hold on to the possibly
     * shorter-lived context passed to the constructor.
     */
    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * Older event queue, read only while no delivery journal exists and deleted once a journal has
     * been saved.
     */
    private final File queueFile;
    private final AtomicFile deliveryFile;

    public SessionStorage(Context context, Json json) {
        this.json = json;
        this.appContext = context.getApplicationContext();
        // MODE_PRIVATE makes the preferences readable only by this app.
        this.prefs = this.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.queueFile = new File(this.appContext.getFilesDir(), "driver-events.json");
        this.deliveryFile = new AtomicFile(new File(this.appContext.getFilesDir(), "driver-delivery.json"));
    }

    /**
     * Delegates to encodeBase64; its output has no line breaks and, being Base64, no dots, so
     * it can sit on either side of the separator that decrypt splits on.
     */
    public static CharSequence encodeSegment(byte[] bytes) {
        return encodeBase64(bytes);
    }

    // Expects "<iv>.<ciphertext>", both parts Base64 without wrapping
    private final String decrypt(String value) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        List<String> parts = Arrays.asList(value.split("\\.", 2));
        // Anything other than exactly two pieces is rejected with IllegalArgumentException before
        // the keystore is touched.
        if (parts.size() != 2) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String encodedIv = parts.get(0);
        String encodedCipherText = parts.get(1);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // NO_WRAP matches how each part is encoded on the encrypt side.
        byte[] iv = Base64.decode(encodedIv, Base64.NO_WRAP);
        // A different key, altered ciphertext or the wrong IV makes doFinal fail the GCM tag
        // check and throw instead of returning garbage.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, iv));
        byte[] plainBytes = cipher.doFinal(Base64.decode(encodedCipherText, Base64.NO_WRAP));
        return new String(plainBytes, StandardCharsets.UTF_8);
    }

    private final String encrypt(String plainText) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the cipher chooses a fresh one for each call, which getIV reads
        // back after doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] bytes = plainText.getBytes(StandardCharsets.UTF_8);
        byte[] cipherText = cipher.doFinal(bytes);
        byte[] iv = cipher.getIV();
        // The result must match the form decrypt parses: the IV segment, a dot, then the
        // ciphertext segment, each Base64-encoded.
        return encodeSegment(iv) + "." + encodeSegment(cipherText);
    }

    private static CharSequence encodeBase64(byte[] bytes) {
        // NO_WRAP keeps line breaks out of the encoded text.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private final SecretKey secretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded, with a null parameter, before entries can be read.
        keyStore.load(null);
        Key key = keyStore.getKey(KEY_ALIAS, null);
        // An entry under the alias that is not a secret key is treated as missing, and a new key
        // is generated.
        SecretKey secretKey = key instanceof SecretKey ? (SecretKey) key : null;
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The block mode and padding must match TRANSFORMATION or cipher.init rejects the key.
        keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
        // generateKey also stores the key under KEY_ALIAS, so later calls and later app runs reuse
        // it through getKey.
        return keyGenerator.generateKey();
    }

    public final String activationRequestId(String phoneHint, String deviceId) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        String string = this.prefs.getString(KEY_ACTIVATION_ATTEMPT, null);
        // Unlike readToken, a stored attempt that cannot be decrypted or parsed makes this method
        // throw.
        ActivationAttempt previousAttempt = string != null ? this.json.decodeFromString(ActivationAttempt.Companion.serializer(), decrypt(string)) : null;
        ActivationAttempt preparedAttempt = ActivationAttempt.Companion.prepare(previousAttempt, phoneHint, deviceId);
        // commit writes synchronously and reports success, so the request id is handed out only
        // once the attempt carrying it is on disk.
        if (this.prefs.edit().putString(KEY_ACTIVATION_ATTEMPT, encrypt(this.json.encodeToString(ActivationAttempt.Companion.serializer(), preparedAttempt))).commit()) {
            return preparedAttempt.getRequestId();
        }
        throw new IllegalStateException("Не удалось сохранить запрос подключения на телефоне");
    }

    public final void clearActivationAttempt() {
        // The boolean from commit is ignored here, so a failed removal goes unnoticed.
        this.prefs.edit().remove(KEY_ACTIVATION_ATTEMPT).commit();
    }

    public final void clearSession() {
        // apply writes asynchronously; the base URL, force flag and activation attempt stay in
        // place, and tracking is set to false rather than removed.
        this.prefs.edit().remove(KEY_SESSION).remove(KEY_TOKEN).remove(KEY_LAST_STATUS).remove(KEY_LAST_LOCATION_AT).remove(KEY_LATEST_ACCURACY).remove(KEY_FALLBACK).putBoolean(KEY_TRACKING, false).apply();
        // Also passes an empty list to saveQueue, so the on-disk event queue is rewritten along
        // with the cleared session.
        saveQueue(Collections.emptyList());
    }

    public final String getBaseUrl() {
        String string = this.prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL);
        // Guards against a null coming back despite the default.
        if (string == null) {
            string = DEFAULT_BASE_URL;
        }
        if (!LEGACY_BASE_URLS.contains(string)) {
            return string;
        }
        // The legacy URL is overwritten on first read, so later reads skip this branch.
        this.prefs.edit().putString(KEY_BASE_URL, DEFAULT_BASE_URL).apply();
        return DEFAULT_BASE_URL;
    }

    public final MobileFallbackConfiguration getFallbackConfiguration() {
        Object result;
        String string = this.prefs.getString(KEY_FALLBACK, null);
        if (string == null) {
            return null;
        }
        try {
            result = this.json.decodeFromString(MobileFallbackConfiguration.Companion.serializer(), string);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // A parse failure is treated the same as a missing configuration.
        MobileFallbackConfiguration mobileFallbackConfiguration = (MobileFallbackConfiguration) (result instanceof Result.Failure ? null : result);
        if (mobileFallbackConfiguration != null) {
            // Migration runs only while the flag is unset; setFallbackConfiguration then stores
            // the migrated value and sets the flag in one commit, so later reads return it
            // unchanged.
            if (!this.prefs.getBoolean(KEY_FALLBACK_CADENCE_MIGRATED, false)) {
                mobileFallbackConfiguration = mobileFallbackConfiguration.migratingLegacyCadence();
                setFallbackConfiguration(mobileFallbackConfiguration);
            }
            return mobileFallbackConfiguration;
        }
        return null;
    }

    public final boolean getForceYandexOnly() {
        // Stored without a constant key and saved with commit by setForceYandexOnly.
        return this.prefs.getBoolean("force_yandex_only", false);
    }

    public final Instant getLastLocationAt() {
        Object result;
        String string = this.prefs.getString(KEY_LAST_LOCATION_AT, null);
        if (string == null) {
            return null;
        }
        try {
            // Parses the ISO-8601 text that setLastLocationAt writes through Instant.toString;
            // unparseable text yields null.
            result = Instant.parse(string);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        if (result instanceof Result.Failure) {
            result = null;
        }
        return (Instant) result;
    }

    public final String getLastStatus() {
        return this.prefs.getString(KEY_LAST_STATUS, null);
    }

    public final Float getLatestAccuracy() {
        // contains tells a missing value apart from a stored 0.0, which getFloat alone cannot.
        if (this.prefs.contains(KEY_LATEST_ACCURACY)) {
            return this.prefs.getFloat(KEY_LATEST_ACCURACY, 0.0f);
        }
        return null;
    }

    public final boolean getTrackingEnabled() {
        return this.prefs.getBoolean(KEY_TRACKING, false);
    }

    @Override
    public DeliveryJournal readDeliveryJournal() {
        try {
            // AtomicFile may still hold the journal only in its ".bak" backup
            if (this.deliveryFile.getBaseFile().exists() || new File(this.deliveryFile.getBaseFile().getPath() + ".bak").exists()) {
                // readFully reads the backup when one exists and restores it as the base file, so
                // an interrupted write falls back to the last complete journal.
                byte[] content = this.deliveryFile.readFully();
                return this.json.decodeFromString(DeliveryJournal.Companion.serializer(), new String(content, StandardCharsets.UTF_8));
            }
            // With no journal yet, the legacy queue seeds a new journal in memory; nothing is
            // written until saveDeliveryJournal is called.
            return new DeliveryJournal(readQueue(), Collections.emptySet(), null, false);
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException leave through sneakyThrow because this
            // override declares none.
            throw sneakyThrow(thrown);
        }
    }

    public final List<DriverEvent> readQueue() {
        Object result;
        // A missing file means no pending events.
        if (!this.queueFile.exists()) {
            return new ArrayList<>();
        }
        try {
            KSerializer<List<DriverEvent>> listSerializer = BuiltinSerializersKt.ListSerializer(DriverEvent.Companion.serializer());
            String content = FilesKt.readText(this.queueFile, StandardCharsets.UTF_8);
            List<DriverEvent> events = this.json.decodeFromString(listSerializer, content);
            // Copied into an ArrayList so callers get a mutable list.
            result = new ArrayList<>(events);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // On a failed read or parse the result is replaced by an empty list, so a corrupt queue is
        // dropped at the next saveQueue.
        if (result instanceof Result.Failure) {
            result = new ArrayList<>();
        }
        return (List<DriverEvent>) result;
    }

    public final DriverSession readSession() {
        Object result;
        String string = this.prefs.getString(KEY_SESSION, null);
        if (string == null) {
            return null;
        }
        try {
            result = this.json.decodeFromString(DriverSession.Companion.serializer(), string);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        // An unparseable session reads as no session.
        if (result instanceof Result.Failure) {
            result = null;
        }
        return (DriverSession) result;
    }

    public final String readToken() {
        Object result;
        String string = this.prefs.getString(KEY_TOKEN, null);
        if (string == null) {
            return null;
        }
        try {
            // A token that cannot be decrypted reads as null; for example, if the keystore key is
            // gone, secretKey creates a new key and the GCM tag check fails.
            result = decrypt(string);
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        if (result instanceof Result.Failure) {
            result = null;
        }
        return (String) result;
    }

    @Override
    public void saveDeliveryJournal(DeliveryJournal deliveryJournal) {
        try {
            // startWrite moves the current journal to a backup before the new content is written.
            FileOutputStream stream = this.deliveryFile.startWrite();
            try {
                String encoded = this.json.encodeToString(DeliveryJournal.Companion.serializer(), deliveryJournal);
                stream.write(encoded.getBytes(StandardCharsets.UTF_8));
                // finishWrite commits the new file and drops the backup; only after that is the
                // legacy queue deleted, so pending events are always in at least one of the two
                // files.
                this.deliveryFile.finishWrite(stream);
                this.queueFile.delete();
            } catch (Exception e) {
                // failWrite discards the partial file and restores the previous journal, and the
                // queue file is left untouched.
                this.deliveryFile.failWrite(stream);
                throw e;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void saveQueue(List<DriverEvent> events) {
        // An empty list removes the file instead of writing an empty array; readQueue treats a
        // missing file as empty.
        if (events.isEmpty()) {
            this.queueFile.delete();
            return;
        }
        // Writing to a temporary file first keeps the old queue intact if the write fails partway.
        File tempFile = new File(this.appContext.getFilesDir(), "driver-events.json.tmp");
        FilesKt.writeText(tempFile, this.json.encodeToString(BuiltinSerializersKt.ListSerializer(DriverEvent.Companion.serializer()), events), StandardCharsets.UTF_8);
        // renameTo reports failure by returning false instead of throwing; in that case the
        // temporary content is copied over the queue file and the temporary file removed.
        if (tempFile.renameTo(this.queueFile)) {
            return;
        }
        FilesKt.writeText(this.queueFile, FilesKt.readText(tempFile, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
        tempFile.delete();
    }

    public final void saveSession(DriverSession session, String token) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The session JSON and encrypted token go in one commit, so both are stored or neither;
        // encrypt runs before commit, so an encryption failure writes nothing.
        if (this.prefs.edit().putString(KEY_SESSION, this.json.encodeToString(DriverSession.Companion.serializer(), session)).putString(KEY_TOKEN, encrypt(token)).commit()) {
            return;
        }
        throw new IllegalStateException("Не удалось сохранить подключение на телефоне");
    }

    public final void setBaseUrl(String baseUrl) {
        // apply writes asynchronously and reports no failure.
        this.prefs.edit().putString(KEY_BASE_URL, baseUrl).apply();
    }

    public final void setFallbackConfiguration(MobileFallbackConfiguration configuration) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (configuration == null) {
            editor.remove(KEY_FALLBACK);
        } else {
            editor.putString(KEY_FALLBACK, this.json.encodeToString(MobileFallbackConfiguration.Companion.serializer(), configuration));
        }
        // The migrated flag is set on every save, including removal, so a configuration written
        // here is never migrated again.
        editor.putBoolean(KEY_FALLBACK_CADENCE_MIGRATED, true).commit();
    }

    public final void setForceYandexOnly(boolean forceYandexOnly) {
        // Saved with commit so a failed write surfaces as an exception to the caller.
        if (this.prefs.edit().putBoolean("force_yandex_only", forceYandexOnly).commit()) {
            return;
        }
        throw new IllegalStateException("Не удалось сохранить выбор канала");
    }

    public final void setLastLocationAt(Instant instantAt) {
        SharedPreferences.Editor editor = this.prefs.edit();
        // null removes the key, and getLastLocationAt then returns null.
        if (instantAt == null) {
            editor.remove(KEY_LAST_LOCATION_AT);
        } else {
            editor.putString(KEY_LAST_LOCATION_AT, instantAt.toString());
        }
        editor.apply();
    }

    public final void setLastStatus(String status) {
        SharedPreferences.Editor editor = this.prefs.edit();
        if (status == null) {
            editor.remove(KEY_LAST_STATUS);
        } else {
            editor.putString(KEY_LAST_STATUS, status);
        }
        editor.apply();
    }

    public final void setLatestAccuracy(Float accuracyMeters) {
        SharedPreferences.Editor editor = this.prefs.edit();
        // null removes the key, so getLatestAccuracy returns null rather than 0.0.
        if (accuracyMeters == null) {
            editor.remove(KEY_LATEST_ACCURACY);
        } else {
            editor.putFloat(KEY_LATEST_ACCURACY, accuracyMeters);
        }
        editor.apply();
    }

    public final void setTrackingEnabled(boolean enabled) {
        this.prefs.edit().putBoolean(KEY_TRACKING, enabled).apply();
    }

    // Rethrows checked exceptions from methods that do not declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased at run time, so the original exception is
        // rethrown unchanged while the compiler treats it as unchecked; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }

    static {
        // Holds base URLs that getBaseUrl replaces with DEFAULT_BASE_URL when read.
        LEGACY_BASE_URLS = new HashSet<>(Arrays.asList("http://203.0.113.17", "https://pilot.legacy-host.example"));
    }
}
