/*
 * Builds encrypted event payloads. getAesKey makes a random 16-character key from letters and
 * digits, and getSendData encrypts a string with it under AES/CBC using a fresh random IV.
 * setSPVer and setSPPubkey set static state that decides the header. Once a non-zero version and a
 * non-empty Base64 public key are both set, later payloads carry the RSA-wrapped key ahead of the
 * IV.
 */
package com.dradaria.reyun.utils.rsa;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the tracker's events. A payload is the 16-byte IV and the AES/CBC cipher text; with the
 * server's public key and key version set, it starts with the version (4 bytes), the length (2
 * bytes) and the AES key encrypted with RSA.
 */
public class AES {

    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static int sVersion;
    private static String sPubKey;

    public static String getAesKey() {
        StringBuilder key = new StringBuilder();
        // 16 ASCII characters encode as 16 UTF-8 bytes, the 128-bit key length getSendData passes
        // to AES.
        for (int i = 0; i < 16; i++) {
            key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    public static byte[] getSendData(String data, String key) {
        try {
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            byte[] iv = new byte[16];
            // A new IV per call makes the same text and key give different cipher text. The IV is
            // written in clear so the receiver can decrypt.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Without both values the payload is just IV plus cipher text. With a 2048-bit RSA key
            // the wrapped key is 256 bytes, so 4 + 2 + 256 header bytes precede the 16-byte IV.
            if (sVersion != 0 && sPubKey != null && !sPubKey.isEmpty()) {
                PublicKey publicKey = KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(Base64.decode(sPubKey, Base64.DEFAULT)));
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] wrappedKey = rsa.doFinal(keyBytes);
                out.write(intToBytes(sVersion));
                // The wrapped key's length is written as two big-endian bytes.
                out.write(ByteBuffer.allocate(2).putShort((short) wrappedKey.length).array());
                out.write(wrappedKey);
            }
            out.write(iv);
            out.write(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
            return out.toByteArray();
        } catch (Exception e) {
            // Every failure, including an unparsable public key, surfaces as one unchecked
            // exception.
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    /**
     * Big-endian bytes of the value.
     */
    public static byte[] intToBytes(int value) {
        // For example, 1 becomes 00 00 00 01.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static void setSPVer(int version) {
        sVersion = version;
    }

    public static void setSPPubkey(String pubKey) {
        sPubKey = pubKey;
    }
}
