/* Stand-in for the Play billing helper's purchase (not rebuilt here), read from Play's purchase data. */
package net.quavavo.bookshelf.ble.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String developerPayload;

    public Purchase(String purchaseData) throws JSONException {
        developerPayload = new JSONObject(purchaseData).optString("developerPayload");
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
