package com.brarezo.library.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the answers of the {@link BillingService}. They are delivered through the handler given
 * to the constructor, on the UI thread of the activity.
 */
public abstract class PurchaseObserver {
    final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            ResponseCode responseCode);
}
