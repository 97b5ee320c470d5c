/*
 * Connects to the Play in-app billing service and asks it for the app's subscription products.
 * initialize binds the service and stores the connected interface in the shared instance before
 * handing it to the listener. getAvailableSubscriptions then queries that stored interface, so
 * call it only after the listener has fired and before the service disconnects, which clears the
 * field again.
 */
package com.belsania.multichef.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.belsania.multichef.models.Subscription;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The store's subscription products, through the Play billing service.
 */
public class Subscriptions {
    /**
     * Version of the billing API sent with every product query.
     */
    public static final int BILLING_API_VERSION = 3;
    /**
     * Asks the store for subscription items rather than one-time products.
     */
    public static final String SUBSCRIPTION_TYPE = "subs";

    private static Subscriptions instance;
    private IInAppBillingService inAppBillingService;

    public interface OnInitializedListener {
        void onInitialized(IInAppBillingService inAppBillingService);
    }

    private Subscriptions() {
    }

    public static synchronized Subscriptions getInstance() {
        if (instance == null) {
            instance = new Subscriptions();
        }
        return instance;
    }

    /**
     * Binds the billing service and hands it to the listener once connected.
     */
    public static void initialize(Context context, final OnInitializedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Stored before the listener runs, so code inside the listener that goes through
                // getInstance() already sees the connected service.
                getInstance().inAppBillingService = IInAppBillingService.Stub.asInterface(service);
                listener.onInitialized(getInstance().inAppBillingService);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Cleared on disconnect; later queries need a new connection.
                getInstance().inAppBillingService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * The half-year, quarter and year products as the store describes them, cheapest first.
     */
    public ArrayList<Subscription> getAvailableSubscriptions(Context context) {
        ArrayList<Subscription> subscriptions = new ArrayList<>();
        ArrayList<String> productIds = new ArrayList<>();
        productIds.add(Subscription.HALF);
        productIds.add(Subscription.QUARTER);
        productIds.add(Subscription.YEAR);
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", productIds);
        try {
            Bundle details = inAppBillingService.getSkuDetails(BILLING_API_VERSION, context.getPackageName(), SUBSCRIPTION_TYPE, query);
            // A non-zero code means the store refused the query, and the list stays empty. If one
            // product's JSON can't be read, the products parsed before it are kept and the rest
            // are dropped.
            if (details.getInt("RESPONSE_CODE") == 0) {
                for (String product : details.getStringArrayList("DETAILS_LIST")) {
                    subscriptions.add(new Subscription(new JSONObject(product)));
                }
            }
        } catch (RemoteException | JSONException e) {
            e.printStackTrace();
        }
        // Ordered by Subscription's own comparison; an empty list stays empty.
        Collections.sort(subscriptions);
        return subscriptions;
    }
}
