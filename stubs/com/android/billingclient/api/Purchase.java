// Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing): an owned purchase
// read from its JSON ("productId", "purchaseToken") and signature.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

public class Purchase {

    private final String m_OriginalJson;
    private final String m_Signature;
    private final JSONObject m_Json;

    public Purchase(String originalJson, String signature) throws JSONException {
        m_OriginalJson = originalJson;
        m_Signature = signature;
        m_Json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return m_OriginalJson;
    }

    public String getSignature() {
        return m_Signature;
    }

    public String getPurchaseToken() {
        return m_Json.optString("purchaseToken");
    }

    /**
     * Reads only "productId", while the Play library also reads a "productIds" array, so here a
     * purchase has exactly one product.
     */
    public List<String> getProducts() {
        return Collections.singletonList(m_Json.optString("productId"));
    }
}
