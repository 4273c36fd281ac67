/*
 * Stand-in for the Play billing helper (not rebuilt here). Setup always succeeds, a purchase
 * flow starts no Play screen: its result comes back through handleActivityResult, as Play's would.
 */
package net.quavavo.bookshelf.ble.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

public class IabHelper {
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private int requestCode = -1;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * Both arguments are ignored here. The billing sample's helper keeps the key and uses it to
     * check each purchase's signature, which this handleActivityResult never does.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        this.requestCode = requestCode;
        this.purchaseListener = listener;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        this.requestCode = -1;
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        try {
            if (resultCode == Activity.RESULT_OK && purchaseData != null) {
                purchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(purchaseData));
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        purchaseListener.onIabPurchaseFinished(new IabResult(6, "Purchase failed"), null);
        return true;
    }
}
