/*
 * STAND-IN: the store's billing service cannot be had here. This class answers in its place,
 * through the observer's handler as the store would: billing is supported, no purchase is ever
 * restored, and a purchase request always leaves the item unbought (never PURCHASED).
 */
package com.brarezo.library.billing;

import android.content.Context;

public class BillingService {
    private PurchaseObserver mObserver;

    public class RequestPurchase {
    }

    public class RestoreTransactions {
    }

    public void setContext(Context context) {
    }

    public void setObserver(PurchaseObserver observer) {
        mObserver = observer;
    }

    public void checkBillingSupported() {
        answer(new Runnable() {
            public void run() {
                mObserver.onBillingSupported(true);
            }
        });
    }

    public void restoreTransactions() {
        answer(new Runnable() {
            public void run() {
                mObserver.onRestoreTransactionsResponse(new RestoreTransactions(), ResponseCode.RESULT_OK);
            }
        });
    }

    public void requestPurchase(final String itemId, final String developerPayload) {
        answer(new Runnable() {
            public void run() {
                mObserver.onRequestPurchaseResponse(new RequestPurchase(), ResponseCode.RESULT_ITEM_UNAVAILABLE);
                mObserver.onPurchaseStateChange(PurchaseState.CANCELED, itemId, 0,
                        System.currentTimeMillis(), developerPayload);
            }
        });
    }

    public void unbind() {
        mObserver = null;
    }

    /**
     * Delivers an answer on the observer's thread; it is dropped if no observer is set by then.
     */
    private void answer(final Runnable answer) {
        if (mObserver == null)
            return;
        mObserver.mHandler.post(new Runnable() {
            public void run() {
                if (mObserver != null)
                    answer.run();
            }
        });
    }
}
