// Stands in for the store's in-app billing service (bound with the action
// com.android.vending.billing.InAppBillingService.BIND in package com.android.vending).
// It knows three products, owns nothing for anybody, and its buy intent comes back cancelled.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class StoreBillingStandIn extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;

    // productId, price, title, description
    private static final String[][] CATALOGUE = {
            {"document_converter", "$1.99", "Document Converter", "Export document as PDF, JPG, PNG, SVG, Microsoft XPS formats."},
            {"text_editor", "$2.99", "Text Editor", "Edit document text, table or insert new text, table."},
            {"full_features", "$3.49", "Full Features, 30% Off", "All app functionality, no limited."},
    };

    // A store service has a context of its own; this one, bound in the app's process, uses the
    // application's.
    private final Context _context = ActivityThread.currentApplication();

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        // apiVersion, packageName and type are ignored, so every request gets RESULT_OK, unlike
        // the store, which answers an unsupported API version with an error response code.
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
        for (String[] product : CATALOGUE) {
            if (ids.contains(product[0])) {
                try {
                    // Each entry holds only productId, price, title and description, unlike the
                    // store's, which also carry type, price_amount_micros and price_currency_code.
                    details.add(new JSONObject().put("productId", product[0])
                            .put("price", product[1]).put("title", product[2])
                            .put("description", product[3]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        Intent intent = new Intent(_context, BuyStandInActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return result;
    }
}
