package com.android.billingclient.api;

/**
 * Stand-in for Google Play's billing library, which can't run here: there is no store to ask, so
 * every purchase comes back unpaid. Only a test's own call to setPaid changes that.
 */
public class BillingClient {

    private static boolean paid;

    public static void setPaid(boolean paid) {
        BillingClient.paid = paid;
    }

    /** Asks the store for the product; true once it is paid. */
    public boolean purchase(String product) {
        return paid;
    }
}
