// Stands in for the store's buy screen that the billing service's buy intent opens: the buyer
// leaves it without paying, so it finishes at once with RESULT_CANCELED and the response code
// the store gives for a purchase the user cancelled.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BuyStandInActivity extends Activity {
    private static final int RESULT_USER_CANCELED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
        finish();
    }
}
