/*
 * Encrypts and decrypts user-bound phrases with AES-128 in CBC mode, using a key derived from a
 * password through PBKDF2-HMAC-SHA1, and hashes authentication keys with SHA-1. Each public
 * encrypt call builds a phrase from user fields, derives the key with the fixed salt, encrypts
 * with the fixed IV and Base64-encodes the result; decryption runs these steps backwards. Because
 * salt and IV are constants, the same phrase and password always give the same output, and stored
 * data can be read back only while both stay unchanged.
 */
package de.dortevo.university.mobile.languageapplication.data.tools;

import de.dortevo.university.mobile.languageapplication.data.entity.User;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public final class UserCrypto {
    /**
     * This is also the key used when a caller passes a null or empty password, and a fixed suffix
     * in hashAuthenticationKey.
     */
    private static final String defaultPassword = "!@#%^&*()";
    private static final String reversiblePassword = "REVERSIBLE_PASSWORD_PLACEHOLDER";

    private static final byte[] salt = "SALT_PLACEHOLDER".getBytes();
    private static final byte[] ivBytes = "IV_PLACEHOLDER_1".getBytes();
    /**
     * AES/CBC needs a 16-byte IV; any other length makes cipher init throw, which the public
     * methods report as null.
     */
    private static final IvParameterSpec iv = new IvParameterSpec(ivBytes);

    private UserCrypto() {
    }


    private static String normalizePassword(final String pass) {
        if (pass != null && !pass.isEmpty()) {
            return pass;
        } else {
            return defaultPassword;
        }
    }

    /**
     * Runs 65,536 iterations on every call, so each encrypt or decrypt pays the derivation cost;
     * the 128-bit output length selects AES-128.
     */
    private static byte[] generateKey(final String password) throws Throwable {
        final PBEKeySpec spec = new PBEKeySpec(
                normalizePassword(password).toCharArray(),
                salt,
                65536,
                128
        );

        final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        final SecretKey key = factory.generateSecret(spec);

        return key.getEncoded();
    }

    private static byte[] encrypt(final byte[] textBytes, final byte[] keyBytes) throws Throwable {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        cipher.init(Cipher.ENCRYPT_MODE, key, iv);

        return cipher.doFinal(textBytes);
    }

    private static byte[] decrypt(final byte[] encryptedTextBytes, final byte[] keyBytes) throws Throwable {
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        final SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

        cipher.init(Cipher.DECRYPT_MODE, key, iv);

        return cipher.doFinal(encryptedTextBytes);
    }

    /**
     * The Base64 text is trimmed; the matching decrypt reverses it by decoding from UTF-8 bytes.
     */
    private static String encrypt(final String text, final String password) throws Throwable {
        final byte[] keyBytes = generateKey(password);
        final byte[] bytes = encrypt(text.getBytes(StandardCharsets.UTF_8), keyBytes);

        return new String(Base64.encodeBase64(bytes)).trim();
    }

    private static String decrypt(final String encryptedText, final String password) throws Throwable {
        final byte[] keyBytes = generateKey(password);
        final byte[] bytes = decrypt(Base64.decodeBase64(encryptedText.getBytes(StandardCharsets.UTF_8)), keyBytes);

        return new String(bytes);
    }

    private static String preparePassword(final User user) {
        return user.userId + "." + user.username + "." + user.userType;
    }

    private static String prepareAuthenticationKey(final String authenticationKey) {
        return authenticationKey + "." + defaultPassword + ".";
    }

    private static String prepareSecretCode(final User user, final String secretCode) {
        return user.userId + "." + user.username + "." + user.userType + "." + secretCode;
    }

    /**
     * The plaintext is the identity phrase userId.username.userType, and the given password serves
     * only as the key, so decryptPassword with the same password returns that phrase. Any
     * exception gives null.
     */
    public static String encryptPassword(final User user, final String password) {
        try {
            return encrypt(preparePassword(user), password);
        } catch (Throwable ex) {
            return null;
        }
    }

    public static String decryptPassword(final String encryptedPassword, final String password) {
        try {
            return decrypt(encryptedPassword, password);
        } catch (Throwable ex) {
            return null;
        }
    }

    public static String hashAuthenticationKey(final String authenticationKey) {
        // Hashes authenticationKey + "." + defaultPassword + "." and returns the 20-byte SHA-1
        // digest as 40 lowercase hex characters.
        return new String(Hex.encodeHex(DigestUtils.sha1(prepareAuthenticationKey(authenticationKey))));
    }

    public static String encryptSecretCode(final User user, final String secretCode) {
        try {
            return encrypt(prepareSecretCode(user, secretCode), reversiblePassword);
        } catch (Throwable ex) {
            return null;
        }
    }

    private static String decryptSecretCodePhrase(final String encryptedSecretCode) {
        try {
            return decrypt(encryptedSecretCode, reversiblePassword);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Returns the text after the last dot, so "42.user1.T.9a8b" gives "9a8b". A secret code that
     * contains a dot comes back only from its final dot on. A failed decrypt leaves phrase null,
     * and the exception that follows is caught, returning null.
     */
    public static String decryptSecretCode(final String encryptedSecretCode) {
        try {
            final String phrase = decryptSecretCodePhrase(encryptedSecretCode);

            return phrase.substring(phrase.lastIndexOf('.') + 1);
        } catch (Throwable ex) {
            return null;
        }
    }
}
