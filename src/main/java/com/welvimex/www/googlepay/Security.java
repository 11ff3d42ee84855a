package com.welvimex.www.googlepay;

import android.text.TextUtils;
import android.util.Base64;

import com.welvimex.www.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature Google Play puts on a purchase with the app's Base64 X.509 public key.
 */
public class Security {
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * @return false when any argument is empty or the signature does not match
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            LogUtil.e("Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtil.e("Purchase verification failed: " + e);
            return false;
        }
    }
}
