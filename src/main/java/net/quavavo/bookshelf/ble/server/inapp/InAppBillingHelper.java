/*
 * Connects an activity to the Google Play in-app billing service and runs purchases for subclasses
 * to extend. The constructor binds the billing service, whose interface arrives later in
 * onServiceConnected, and starts the IabHelper setup; when setup finishes, every owned inapp
 * purchase is consumed. buy asks the service for a buy intent carrying the book code as payload
 * and starts the purchase flow. The result must be forwarded through activityResult, and on
 * success the subclass's addInventory runs before owned purchases are consumed again. Callers
 * should call destroy when the activity ends.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import net.quavavo.bookshelf.ble.util.IabHelper;
import net.quavavo.bookshelf.ble.util.IabResult;
import net.quavavo.bookshelf.ble.util.Inventory;
import net.quavavo.bookshelf.ble.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class InAppBillingHelper{
   
   public static final String TAG = "InAppHelper";
   public static final int REQEUST_INAPP=1;
   
   /**
    * Null until the bound service connects and again after it disconnects; AlreadyPurchaseItems
    * and buy call it directly, so they need the binding to have completed.
    */
   private IInAppBillingService mService;
   private Activity mActivity;
   private String mPublicKey;
   private IabHelper mHelper;
   private Inventory mInventory; 
   private ArrayList<String> mOwnedItems = new ArrayList<String>();
   private int apiversion = 3;
   private String pckname;
   
   ServiceConnection mServiceConn = new ServiceConnection() {
      @Override
      public void onServiceDisconnected(ComponentName name) {
         mService = null;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         mService = IInAppBillingService.Stub.asInterface(service);
      }
   };
   
   public InAppBillingHelper(Activity activity, String publickey) {
      mActivity = activity;
      mPublicKey = publickey;
      pckname = mActivity.getPackageName();
      init();
   }
   
   /**
    * 구글플레이와 연결하기 위한 Service를 생성합니다.
    */
   public void init() {
      // 1. google play의 결제 서비스를 bind함.
      Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
      // Setting the package limits the implicit bind intent to the Play Store app, which Android
      // requires before it will bind a service from an implicit intent.
      serviceIntent.setPackage("com.android.vending");
      mActivity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
      
      // 2. google play와의 SetUp.
      mHelper = new IabHelper(mActivity, mPublicKey);
      
      // 3. debugging mode.
      mHelper.enableDebugLogging(true);
      
      //4. 비동기 setup 수행. 결과 return.
      mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
         @Override
         public void onIabSetupFinished(IabResult result)
         {
            // A failed setup only shows a toast; AlreadyPurchaseItems still runs either way.
            if (!result.isSuccess()) {
               Toast.makeText(mActivity, "구매 실패", Toast.LENGTH_LONG).show();
            }
            AlreadyPurchaseItems();
         }
      });   
   }
   
   /**
    * destroy the service
    */
   public void destroy() {
      // Unbind service
      if (mService != null) {
         // unbindService is only called once the connection has delivered the service.
         mActivity.unbindService(mServiceConn);
      }
   }

   
   public void AlreadyPurchaseItems() {
      try {
         Bundle ownedItems = mService.getPurchases(apiversion, pckname, "inapp", null);
         
         int response = ownedItems.getInt("RESPONSE_CODE");
         
         // A response code of 0 is the billing API's OK result; the three lists are parallel, so
         // index i refers to the same purchase in each.
         if (response == 0) {
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
            String continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            String purToken[] = new String[purchaseDataList.size()];
            
            for (int i = 0; i < purchaseDataList.size(); i++) {
               String purchaseData = purchaseDataList.get(i);
               String signature = signatureList.get(i);
               String sku = ownedSkus.get(i);

               JSONObject object = new JSONObject(purchaseData);

               // Get purchase token.
               purToken[i] = object.getString("purchaseToken");
               
               // Each owned purchase is consumed by its token, so after this loop the same items
               // can be bought again.
               mService.consumePurchase(apiversion, pckname, purToken[i]);
                  
            }
         }
      } catch (RemoteException e) {
         e.printStackTrace();
      } catch (JSONException e) {
         e.printStackTrace();
      }

   }
   
   /**
    * Buys the item.
    * @param item the sku, product id, item id
    */
   public void buy(String item, String bookcode) {
      String bookfile = bookcode;
      
      try {
         Bundle buyIntentBundle = null;
         
         // The book code goes in as developer payload, which the purchase callback reads back
         // through getDeveloperPayload for its toast.
         buyIntentBundle = mService.getBuyIntent(apiversion, pckname, item, "inapp", bookfile);
         PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

         // Start purchase flow (this brings up the Google Play UI)
         if(pendingIntent != null){
            // REQEUST_INAPP is the request code that activityResult later receives and passes to
            // IabHelper, which recognises the result by it.
            mHelper.launchPurchaseFlow(mActivity, pckname, REQEUST_INAPP, mPurchaseFinishedListener);
         }else{
            // A null BUY_INTENT means the service gave no way to start the purchase, so only a
            // toast is shown.
            Toast.makeText(mActivity, "결제가 막혔습니다.",Toast.LENGTH_LONG).show();
         }
      } catch (RemoteException e) {
         Toast.makeText(mActivity, "결제에 실패하였습니다(1)", Toast.LENGTH_LONG).show();
         e.printStackTrace();
      }
   }

   /**
    * Handles the response data
    * @param requestCode the request code of the startActivity method
    * @param resultCode the result code from the activity
    * @param data the additional information data of the resulting activity
    */
   public void activityResult(int requestCode, int resultCode, Intent data) {
      // Pass on the activity result to the helper for handling
      if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
         // not handled by the billing helper
      }
   }
   
   /**
    * Callback 
    * When finish the purchase flow.
    */
   IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
      @Override
      public void onIabPurchaseFinished(IabResult result, Purchase info)
      {
            
         Log.e("result test", result.getMessage()+"");
         
         // Failed purchases are only logged; on success the subclass records the item through
         // addInventory before the purchases are consumed.
         if(result.isSuccess()){
            Toast.makeText(mActivity,"구매에 성공하였습니다. 북코드 : " + info.getDeveloperPayload(),Toast.LENGTH_LONG).show();
            
            addInventory();
            
            AlreadyPurchaseItems();
         }
      }
   };
   
   /**
    * Called after each successful purchase, before the owned purchases are consumed; subclasses
    * supply what this records.
    */
   abstract public void addInventory();
}
