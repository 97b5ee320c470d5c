/*
 * Answers SKU queries from a fixed three-entry table and every call with response code 0, ignoring
 * the API version and package name, whereas the Play store looks up real products and can answer
 * error codes.
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stand-in for the Play billing service (the store's IInAppBillingService), which is not here.
 * It describes its own small catalogue of subscriptions and hands out a buy intent for the
 * store's purchase screen; that screen is not rebuilt, so no purchase is ever made: the flow
 * ends unpaid.
 */
public interface IInAppBillingService {
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final String[][] CATALOGUE = {
                {"quarter", "Three months (MultiChef)", "Every recipe without ads for three months", "$2.99"},
                {"half", "Six months (MultiChef)", "Every recipe without ads for six months", "$4.99"},
                {"year", "One year (MultiChef)", "Every recipe without ads for a year", "$7.99"},
        };

        /**
         * The store's service when the binder is one, else this stand-in.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : new Stub();
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                for (String[] product : CATALOGUE) {
                    if (product[0].equals(sku)) {
                        try {
                            details.add(new JSONObject().put("productId", sku).put("type", type).put("title", product[1])
                                    .put("description", product[2]).put("price", product[3]).toString());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                    .putExtra("productId", sku)
                    .putExtra("type", type);
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, purchase,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return answer;
        }
    }
}
