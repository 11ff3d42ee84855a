/*
 * Stand-in support: the catalogue that the store stand-ins (Google Play Billing, HMS Core IAP,
 * Amazon Appstore IAP) read instead of a real store. It is the class-path resource store.json:
 * the signed-in account and the products, each with a sku, a type ("consumable", "nonconsumable"
 * or "subs"), a price in micros, a currency, a title and a description.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Store {

    private Store() {
    }

    public static JSONObject catalogue() {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream("store.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new JSONObject(out.toString(StandardCharsets.UTF_8.name()));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("store.json unreadable", e);
        }
    }

    /** The signed-in account: "userId" and "marketplace". */
    public static JSONObject account() {
        return catalogue().optJSONObject("account");
    }

    /** The catalogue's products among skus whose type is one of types (null: any type). */
    public static List<JSONObject> products(Collection<String> skus, Collection<String> types) {
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = catalogue().optJSONArray("products");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject p = all.optJSONObject(i);
            if (skus.contains(p.optString("sku")) && (types == null || types.contains(p.optString("type")))) {
                found.add(p);
            }
        }
        return found;
    }

    /** A price as a store shows it, e.g. 990000 micros of USD gives "USD 0.99". */
    public static String formatPrice(JSONObject product) {
        BigDecimal amount = BigDecimal.valueOf(product.optLong("price"), 6).stripTrailingZeros();
        if (amount.scale() < 2) {
            amount = amount.setScale(2);
        }
        return product.optString("currency") + " " + amount.toPlainString();
    }
}
