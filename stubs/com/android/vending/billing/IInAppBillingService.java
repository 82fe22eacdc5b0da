// Stand-in for Play's IInAppBillingService AIDL interface: in-process only, no parcel marshalling.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int api, String pkg, String type) throws RemoteException;

    Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) throws RemoteException;

    Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) throws RemoteException;

    Bundle getPurchases(int api, String pkg, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int api, String pkg, String token) throws RemoteException;

    abstract static class Stub extends Binder implements IInAppBillingService {
        static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        // Only a binder of this process answers queryLocalInterface; a remote one gives null.
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here, where AIDL-generated asInterface code wraps it in a
            // proxy.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
