package com.melvarel.sdk;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class for cryptography-related operations such as hashing, decryption or Json Web Token creation.
 */
class CryptographyHelper {

    Date getDate() {
        return new Date();
    }

    long getCurrentTimeInMillis(){
        return System.currentTimeMillis();
    }

    /**
     * With US-ASCII, each non-ASCII character in a passphrase is encoded as '?' before hashing.
     */
    private final String charset = "US-ASCII";
    private Cipher cipher;

    /**
     * Also sent as the iss claim of every Json Web Token.
     */
    String getSdkVersion() {
        return "3.4.0";
    }

    /**
     * Generates the SHA-256 hash of a passphrase.
     *
     * @param value: Passphrase to hash.
     *
     * @return byte array containing the hash.
     */
    byte[] getSha256Hash(String value) throws Exception {

        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // SHA-256 produces 32 bytes, which is exactly the key length AES-256 uses.
        return md.digest(value.getBytes(charset));
    }

    // AES-related methods

    /**
     * Initializes Aes 256 decryption using a passphrase and IV.
     *
     * @param passphrase Passphrase to decrypt what has been encrypted using AES 256.
     * @param iv IV to decrypt what has been encrypted using AES 256.
     *
     * @throws Exception if the decryption cannot be initialized.
     */
    void aes256Init(String passphrase, String iv) throws Exception
    {
        // A null or empty key or IV clears the cipher, and aes256Decrypt then returns its input
        // unchanged.
        if(passphrase == null || passphrase.isEmpty() || iv == null || iv.isEmpty()) {
            this.cipher = null;
            SMLog.d("SM_SDK", "Attempting to initialize AES decryption with null or empty key or IV");
        }
        else{

            SecretKeySpec skeySpec = new SecretKeySpec(this.getSha256Hash(passphrase), "AES");

            // The IV is Base64 without line breaks. CBC needs 16 bytes after decoding, or init
            // throws.
            IvParameterSpec ivSpec = new IvParameterSpec(Base64.decode(iv, Base64.NO_WRAP));

            this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // The cipher is kept for every later aes256Decrypt call. Each doFinal resets it, so
            // every value is decrypted independently with the same key and IV.
            this.cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

            SMLog.i("SM_SDK", "AES decryption correctly initialized");
        }
    }

    /**
     * Decrypts a given string based on AES 256 decryption.
     *
     * @param value String to decrypt.
     *
     * @return The decrypted string.
     *
     * @throws Exception if the string cannot be decrypted.
     */
    String aes256Decrypt(String value) throws Exception
    {
        if(this.cipher != null) {

            byte[] original = Base64.decode(value, Base64.NO_WRAP);
            byte[] stringBytes = this.cipher.doFinal(original);

            SMLog.i("SM_SDK", "AES decryption successful!");

            return new String(stringBytes, "UTF-8");
        }
        else{
            SMLog.d("SM_SDK", "Attempting AES decryption without initializing first. The encrypted string will be returned.");
        }

        return value;
    }

    // Json Web Token

    /**
     * Gets the Json Web Token required to communicate with the platform.
     *
     * @param privateKey Private key used to create the Json Web Token.
     * @param mid Client id used to create the Json Web Token.
     * @param url URL of the request.
     * @param method HTTP method of the request.
     *
     * @return The generated Json Web Token.
     */
    String getJsonWebToken(String privateKey, String mid, String url, String method){

        // Any failure below is logged, and the caller gets an empty string instead of a token.
        String token = "";

        // JWT time claims are in seconds, not milliseconds.
        int timestamp = (int)(getCurrentTimeInMillis() / 1000L);
        // The token lives 5 seconds; for example, iat 1,700,000,000 gives exp 1,700,000,005.
        int expireTime = timestamp + 5;

        try {
            byte[] key = privateKey.getBytes("UTF-8");

            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");

            GsonBuilder builder = new GsonBuilder();
            builder.enableComplexMapKeySerialization();
            Gson gson = builder.create();

            HashMap<String, String> headers = new HashMap<>();

            HashMap<String, Object> claims = new HashMap<>();

            headers.put("alg", "HS256");

            claims.put("iss", this.getSdkVersion());
            claims.put("aud", mid);
            claims.put("nbf", timestamp);
            claims.put("iat", timestamp);
            claims.put("exp", expireTime);
            claims.put("url", url);
            claims.put("method", method);

            String headersJson = gson.toJson(headers);
            byte[] headersJsonBytes = headersJson.getBytes("UTF-8");
            // Base64url without padding or line breaks, as JWT segments require.
            String headersBase64 = Base64.encodeToString(headersJsonBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            String claimsJson = gson.toJson(claims);
            byte[] claimsJsonBytes = claimsJson.getBytes("UTF-8");
            String claimsBase64 = Base64.encodeToString(claimsJsonBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            // The signature covers the header and claims exactly as encoded, joined by a dot.
            String readyToSign = headersBase64 + "." + claimsBase64;

            Mac mac = Mac.getInstance("HmacSHA256");

            mac.init(signingKey);

            byte[] signatureInBytes = mac.doFinal(readyToSign.getBytes("UTF-8"));
            String signatureBase64 = Base64.encodeToString(signatureInBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            token = readyToSign + "." + signatureBase64;

        } catch (Exception e) {

            SMLog.e("SM_SDK", "Cannot create the Json Web Token required to communicate with the platform", e);
        }

        return token;
    }
}
