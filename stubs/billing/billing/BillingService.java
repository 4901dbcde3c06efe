/*
 * Stand-in for the billing service that takes the payment for one more exam. The real service
 * can't be had here and is not rebuilt: this one always answers unpaid.
 */
package billing;

import android.content.Context;
import android.content.Intent;

public class BillingService {

    public static final String ACTION_PAYMENT_RESULT = "billing.PAYMENT_RESULT";
    public static final String EXTRA_PAID = "PAID";

    /** The provider that answers; the app never replaces it. */
    public static BillingService provider = new BillingService();

    /**
     * Asks for one payment; the answer comes as a broadcast of ACTION_PAYMENT_RESULT with
     * EXTRA_PAID, sent under the given permission.
     */
    public static void requestPayment(Context context, String broadcastPermission) {
        Intent answer = new Intent(ACTION_PAYMENT_RESULT);
        answer.setPackage(context.getPackageName());
        answer.putExtra(EXTRA_PAID, provider.charge());
        context.sendBroadcast(answer, broadcastPermission);
    }

    protected boolean charge() {
        return false;
    }
}
