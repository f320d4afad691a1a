// Stand-in for the store's in-app billing (no store is reached here): a purchase is answered at once,
// unpaid, unless a test has set `paid`. The switch is package-private, so the app cannot set it; a
// test (or a test helper) in this package can.
package com.android.vending.billing;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class StoreBilling {

    static boolean paid = false;

    /**
     * Returns the purchase of productId, or null when it was not paid.
     */
    public static Purchase purchase(String productId) {
        if (!paid) return null;
        return new Purchase(productId, UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    public static class Purchase {
        public final String productId;
        public final String token;
        public final long time;

        Purchase(String productId, String token, long time) {
            this.productId = productId;
            this.token = token;
            this.time = time;
        }

        /**
         * The receipt the store signs for the purchase, to be reported to the backend.
         */
        public JSONObject getReceipt() throws JSONException {
            JSONObject receipt = new JSONObject();
            receipt.put("productId", productId);
            receipt.put("purchaseToken", token);
            receipt.put("purchaseTime", time);
            return receipt;
        }
    }
}
