/*
 * Stand-in for the Google Play In-app Billing v3 helper's purchase, not Google Play billing:
 * read from the purchase JSON (productId, purchaseState, purchaseToken) and its signature,
 * which are kept as given for the server to verify.
 */
package net.ixlavia.cloudcamera.billingutil;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
    String originalJson;
    String signature;
    String sku;
    int purchaseState;
    String token;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.sku = o.getString("productId");
        this.purchaseState = o.optInt("purchaseState");
        this.token = o.optString("purchaseToken");
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    public String getSku()
    {
        return sku;
    }

    public int getPurchaseState()
    {
        return purchaseState;
    }

    public String getToken()
    {
        return token;
    }
}
