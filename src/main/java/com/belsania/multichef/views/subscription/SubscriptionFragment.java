/*
 * Shows the in-app subscriptions that can be bought and starts a purchase when one is tapped.
 * onCreateView inflates the layout and calls loadSubscriptions. That method waits for
 * Subscriptions.initialize to hand back a billing service, stores it in inAppBillingService, then
 * fills the list and hides the progress bar on the UI thread. SubscriptionAdapter draws each
 * Subscription as a two-line row, and a tap uses the stored service to get a buy intent and launch
 * it.
 */
package com.belsania.multichef.views.subscription;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.belsania.multichef.R;
import com.belsania.multichef.common.Analyst;
import com.belsania.multichef.common.Subscriptions;
import com.belsania.multichef.models.Subscription;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionFragment extends Fragment {
    /**
     * Set only in the initialization callback. The list gets no adapter, so no row can be tapped,
     * until after this is assigned, and sendSubscriptionRequest depends on that order.
     */
    private IInAppBillingService inAppBillingService;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_subscription, container, false);

        // Returns at once; the list is filled later from the billing callback, so the progress bar
        // stays visible until then.
        loadSubscriptions(view);
        Analyst.getInstance(getContext()).trackScreenView("subscription");

        return view;
    }

    private void loadSubscriptions(final View view) {
        Subscriptions.initialize(getContext(), new Subscriptions.OnInitializedListener() {
            @Override
            public void onInitialized(IInAppBillingService initializedInAppBillingService) {
                inAppBillingService = initializedInAppBillingService;

                // The callback is not assumed to run on the main thread, so all view changes are
                // posted to the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ListView subscriptionsListView = (ListView) view.findViewById(R.id.subscriptions_list);
                        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
                        ArrayList<Subscription> items = Subscriptions.getInstance().getAvailableSubscriptions(getContext());
                        SubscriptionAdapter itemsAdapter = new SubscriptionAdapter(getActivity(), android.R.layout.simple_list_item_2, items);

                        subscriptionsListView.setAdapter(itemsAdapter);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private class SubscriptionAdapter extends ArrayAdapter<Subscription> {
        public SubscriptionAdapter(Context context, int resource, List<Subscription> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled: a new row is inflated only when the ListView has none to reuse.
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, null);

            final Subscription subscription = getItem(position);

            if (subscription != null) {
                TextView title = (TextView) view.findViewById(android.R.id.text1);
                TextView description = (TextView) view.findViewById(android.R.id.text2);

                // Removes every parenthesised part, each matched lazily up to its nearest closing
                // bracket, so "Monthly (Extra)" becomes "Monthly " with the trailing space kept.
                title.setText(subscription.getTitle().replaceAll("\\(.*?\\)", ""));
                title.setTypeface(null, Typeface.BOLD);
                description.setText(subscription.getDetails() + "\n" + subscription.getPrice());
            }

            // A new listener is set on every bind, so a recycled row buys the item it now shows,
            // not the one it held before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (subscription != null) {
                        sendSubscriptionRequest(subscription.getId());
                        Analyst.getInstance(getContext()).trackAction("subscription/" + subscription.getId());
                    }
                }
            });

            return view;
        }

        private void sendSubscriptionRequest(String subscriptionPeriod) {
            try {
                String developerPayload = "MULTISUBS";
                // Asks the billing service for a purchase intent for this product id as a
                // subscription; the returned bundle carries it under BUY_INTENT.
                Bundle subscriptionRequest = inAppBillingService.getBuyIntent(Subscriptions.BILLING_API_VERSION, getActivity().getPackageName(), subscriptionPeriod, Subscriptions.SUBSCRIPTION_TYPE, developerPayload);
                PendingIntent pendingIntent = subscriptionRequest.getParcelable("BUY_INTENT");
                // Launched through the activity, so the purchase result with request code 1001
                // reaches the activity's onActivityResult, not this fragment.
                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
            } catch (RemoteException | IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }
}
