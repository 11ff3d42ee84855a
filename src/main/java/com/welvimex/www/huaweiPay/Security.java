/*
 * Verifies an RSA signature over UTF-8 text with a Base64 X.509 public key. The three-argument
 * doCheck uses SHA256WithRSA, and an empty input or any exception gives false instead of throwing.
 */
package com.welvimex.www.huaweiPay;

import android.text.TextUtils;
import android.util.Base64;

import com.welvimex.www.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature HMS IAP puts on a purchase with the app's Base64 X.509 public key.
 */
public class Security {
    private static final String SIGN_ALGORITHMS = "SHA256WithRSA";

    public static boolean doCheck(String content, String sign, String publicKey) {
        return doCheck(content, sign, publicKey, SIGN_ALGORITHMS);
    }

    /**
     * @param signatureAlgorithm e.g. SHA256WithRSA or SHA256WithRSA/PSS
     */
    public static boolean doCheck(String content, String sign, String publicKey, String signatureAlgorithm) {
        // Missing content, signature, key or algorithm name returns false before any decoding is
        // tried.
        if (TextUtils.isEmpty(content) || TextUtils.isEmpty(sign) || TextUtils.isEmpty(publicKey)
                || TextUtils.isEmpty(signatureAlgorithm)) {
            LogUtil.e("huawei doCheck: empty data, signature or key");
            return false;
        }
        try {
            byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            // The key text must decode to the X.509 bytes of an RSA key; a malformed key throws
            // here and lands in the catch.
            PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedKey));
            Signature signature = Signature.getInstance(signatureAlgorithm);
            signature.initVerify(pubKey);
            // The signature covers the content's UTF-8 bytes, so the text must be passed exactly
            // as it was signed.
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.decode(sign, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtil.e("huawei doCheck failed: " + e);
            return false;
        }
    }
}
