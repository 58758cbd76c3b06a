package com.cytevo.spiral2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

/**
 * Buys "remove ads" through the store. Once it is paid, "showads" is false and the button that
 * asked is hidden.
 */
public class MyBillin {

    Context context;
    BillingClient store = new BillingClient();

    public MyBillin(Context context) {
        this.context = context;
    }

    public void purchaseRemoveAds(Button button) {
        // purchase returns its answer directly, so the button is updated in the same call.
        if (store.purchase("remove ads")) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("showads", false);
            // apply() writes in the background, but a read of "showads" right after already sees
            // false.
            editor.apply();
            button.setVisibility(View.GONE);
        } else {
            Toast.makeText(context, "Remove ads is not bought", Toast.LENGTH_SHORT).show();
        }
    }
}
