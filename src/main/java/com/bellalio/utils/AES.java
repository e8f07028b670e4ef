/*
 * Encrypts and decrypts strings with AES in ECB mode. It turns UTF-8 text into Base64 ciphertext
 * and back, deriving the key from the key string on each call.
 */
package com.bellalio.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES（ECB/PKCS5Padding）加解密，密文为 Base64 文本。128 位密钥取自 key 的 MD5。
 * 没有密钥（key 为 null）时抛出异常，调用方的 catch 处理。
 */
public class AES {

    public static String encrypt(String key, String text) throws Exception {
        byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 output on one line.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String key, String text) throws Exception {
        // A wrong key or altered ciphertext usually fails in doFinal with a padding error, which
        // is thrown to the caller.
        byte[] out = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(out, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        if (key == null) throw new GeneralSecurityException("没有密钥");
        // MD5 always yields 16 bytes, so the key is AES-128 whatever the length of the key string.
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }
}
