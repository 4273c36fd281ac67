/*
 * Stand-in for Google Play's billing service (not rebuilt here). It answers unpaid:
 * no purchases, and no BUY_INTENT for any item. A binder that implements this
 * interface, handed in by the host, answers instead.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        static final int BILLING_UNAVAILABLE = 3;
        static final int ITEM_NOT_OWNED = 8;

        public static IInAppBillingService asInterface(IBinder binder) {
            // Every binder that is not this interface, null included, gets a new local Stub here.
            // The AIDL-generated asInterface instead returns null for a null binder and a proxy
            // for a remote one.
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : new Stub();
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle owned = new Bundle();
            owned.putInt("RESPONSE_CODE", 0);
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE", new ArrayList<String>());
            return owned;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return ITEM_NOT_OWNED;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle buy = new Bundle();
            buy.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return buy;
        }
    }
}
