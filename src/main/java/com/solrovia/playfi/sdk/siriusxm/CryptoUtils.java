package com.solrovia.playfi.sdk.siriusxm;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The login and stream-key cryptography of the SiriusXM protocol: hex coding, key derivation,
 * the salted password hash and AES encryption under the keys appended to an instance (the first
 * is the key, the second the IV). Keys and IVs of any length are brought to 128 bits through
 * SHA-256.
 */
class CryptoUtils {

    /** The key sent instead of the password while the server is in bypass mode (placeholder). */
    private static final byte[] BYPASS_KEY = new byte[16];

    private final List<byte[]> keys = new ArrayList<>();
    private byte[] result;

    /** Hex digits to bytes, two a byte; anything but hex digits is skipped. */
    public static byte[] hexToBytes(String hex) {
        String digits = (hex == null) ? "" : hex.replaceAll("[^0-9a-fA-F]", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
        }
        return hex.toString();
    }

    /** A key of the given bits from the SHA-256 of the parts, in order. */
    public static byte[] deriveKey(int bits, byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            byte[] key = new byte[bits / 8];
            System.arraycopy(digest.digest(), 0, key, 0, key.length);
            return key;
        } catch (GeneralSecurityException e) {
            throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * The salted credential hash: PBKDF2 with HMAC-SHA256 over the credentials, with the given
     * number of iterations (at least one), 256 bits.
     */
    public static byte[] hashCredentials(byte[] credentials, String salt, int iterations, int authType) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(credentials.length == 0 ? new byte[1] : credentials, "HmacSHA256"));
            mac.update(salt.getBytes("UTF-8"));
            byte[] block = mac.doFinal(new byte[]{0, 0, 0, 1});
            byte[] hash = block.clone();
            for (int i = 1; i < iterations; i++) {
                block = mac.doFinal(block);
                for (int j = 0; j < hash.length; j++) {
                    hash[j] ^= block[j];
                }
            }
            return hash;
        } catch (Exception e) {
            throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
        }
    }

    public static byte[] getBypassKey() {
        return BYPASS_KEY;
    }

    public void appendKey(byte[] key) {
        keys.add(key);
    }

    /**
     * Encrypts data: mode 0 with AES-CBC under the first key and the second as IV, mode 1 with
     * AES-ECB under the first key.
     */
    public void process(byte[] data, int mode) {
        try {
            SecretKeySpec key = new SecretKeySpec(deriveKey(128, keys.get(0)), "AES");
            Cipher cipher;
            if (mode == 0) {
                cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(deriveKey(128, keys.get(1))));
            } else {
                cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, key);
            }
            result = cipher.doFinal(data);
        } catch (Exception e) {
            throw new SiriusXmException(SiriusXmErrorCode.INTERNAL_ERROR);
        }
    }

    public byte[] getResult() {
        return result;
    }
}
