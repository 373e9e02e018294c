/*
 * Stores each string value as Base64 of a 16-byte IV followed by AES-CBC ciphertext, using the
 * SHA-256 of secureKey as the AES key. put encrypts and commits a value, or removes the entry on
 * null. getString reverses those steps, and the typed getters parse its result. StoredKey maps a
 * name the same way on every call, so put and the getters meet on one entry.
 */
package net.ixlavia.cloudcamera.shared.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.ixlavia.cloudcamera.shared.CamLogger;

/**
 * SharedPreferences whose values are AES encrypted (random IV stored in front of each value) with
 * a key derived from secureKey; with encryptKeys the key names are stored as salted SHA-256
 * hashes. Values are strings; the typed getters parse them and give null when a value is missing
 * or unreadable.
 */
public class SecurePreferences {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final String secureKey;
    private final boolean encryptKeys;
    private final SecretKeySpec key;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.secureKey = secureKey;
        this.encryptKeys = encryptKeys;
        // SHA-256 gives 32 bytes, so the cipher runs AES with a 256-bit key.
        key = new SecretKeySpec(Sha256(secureKey), "AES");
    }

    private static byte[] Sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            // SHA-256 and UTF-8 are required on every Java platform, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }

    private String StoredKey(String name) {
        // The same secureKey and name always hash to the same Base64 text, so lookups find the
        // entry while the stored names do not show the plain ones.
        return encryptKeys ? Base64.encodeToString(Sha256(secureKey + name), Base64.NO_WRAP) : name;
    }

    /**
     * A null value removes the entry.
     */
    public void put(String name, String value) {
        if (value == null) {
            preferences.edit().remove(StoredKey(name)).commit();
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // No IV is passed, so the cipher makes a random one; getIV reads it back so it can be
            // stored.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
            byte[] stored = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(cipher.getIV(), 0, stored, 0, IV_LENGTH);
            // Example: the value "true" is 4 bytes, padded to 16 bytes of ciphertext, so 32 bytes
            // are stored as 44 Base64 characters.
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            preferences.edit().putString(StoredKey(name), Base64.encodeToString(stored, Base64.NO_WRAP)).commit();
        } catch (Exception e) {
            // On failure the stored entry is left as it was.
            CamLogger.Error(e, false);
        }
    }

    public String getString(String name) {
        String stored = preferences.getString(StoredKey(name), null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first IV_LENGTH bytes are the IV that put wrote; the rest is ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            // A different key or damaged data ends here, and the entry then reads as missing.
            CamLogger.Error("Could not decrypt preference " + name);
            return null;
        }
    }

    public Boolean getBoolean(String name) {
        String value = getString(name);
        // Any text other than "true", in any letter case, gives false.
        return value == null ? null : Boolean.valueOf(value);
    }

    public Long getLong(String name) {
        try {
            // A missing entry passes null to Long.valueOf, which throws NumberFormatException, so
            // both missing and non-numeric values give null.
            return Long.valueOf(getString(name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public Integer getInteger(String name) {
        try {
            // As in getLong, a missing entry and a non-numeric one both give null.
            return Integer.valueOf(getString(name));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
