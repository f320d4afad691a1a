package com.android.vending.billing;

/** Test-only: makes the billing stand-in answer paid (or unpaid again). */
public final class PaidSwitch {

    private PaidSwitch() {
    }

    public static void set(boolean paid) {
        StoreBilling.paid = paid;
    }
}
