/*
 * Parses a purchase's JSON into the fields that the app and the helper read.
 */
package fi.quadatro.seecloud.billing;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the billing service reports it: its JSON data, signed by Play.
public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String token;

    public Purchase(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // productId and purchaseToken are required, and getString throws JSONException when either
        // is absent. developerPayload is optional, and optString gives an empty string when it is
        // missing.
        sku = object.getString("productId");
        developerPayload = object.optString("developerPayload");
        token = object.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    String getToken() {
        return token;
    }
}
