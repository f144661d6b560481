/*
 * Tests PurchasesActivity against in-process billing services. bind registers an
 * IInAppBillingService.Stub as the answer to binding the store's billing intent. start builds the
 * activity, and settle mixes looper time with real sleeps so the activity's background store calls
 * and delayed posts finish. The test then reads the shown rows and the purchase flags in the
 * "shared" preferences. TestStore extends StoreBillingStandIn to report chosen products as owned
 * and to reverse the product list it returns.
 */
package com.telrelix.xpsexpert;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BuyStandInActivity;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The purchase screen against the store's billing stand-in (unpaid), and the rules its
 * purchase flags rest on. Paid answers come only from the test's own store below.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasesActivityTest
{
    private final Application _app = RuntimeEnvironment.getApplication();

    /** A store, for these tests only, that owns the given ids and lists its products in reverse order. */
    private static final class TestStore extends StoreBillingStandIn
    {
        /**
         * Product ids this store reports as owned, held in a list built from the varargs.
         */
        private final ArrayList<String> _owned;

        TestStore(String... owned)
        {
            _owned = new ArrayList<>(Arrays.asList(owned));
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus)
        {
            Bundle details = super.getSkuDetails(apiVersion, packageName, type, skus);
            // Reversing the details list lets a test show that the screen orders products itself
            // rather than keeping the store's order.
            Collections.reverse(details.getStringArrayList("DETAILS_LIST"));
            return details;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
        {
            Bundle purchases = super.getPurchases(apiVersion, packageName, type, continuationToken);
            // Appends each owned id to the three parallel lists of the purchases bundle so their
            // indexes stay aligned: item id, purchase JSON with purchaseState 0, and a signature
            // entry.
            for (String id : _owned)
            {
                purchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(id);
                purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{\"productId\":\"" + id + "\",\"purchaseState\":0}");
                purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("");
            }
            return purchases;
        }
    }

    private void bind(IInAppBillingService.Stub store)
    {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Robolectric returns this stub for a bindService call that matches the action and
        // package. A later bind in the same test changes what the next started activity connects
        // to.
        shadowOf(_app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", store.getClass().getName()), store);
    }

    /** Lets the delayed posts and the activity's store threads run. */
    private static void settle() throws InterruptedException
    {
        // 20 rounds give 2 seconds of looper time for posts and about 400 ms of real time for the
        // activity's threads.
        for (int i = 0; i < 20; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private PurchasesActivity start() throws InterruptedException
    {
        PurchasesActivity activity = Robolectric.buildActivity(PurchasesActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Each shown product as "name | price". */
    private static List<String> rows(PurchasesActivity activity)
    {
        RecyclerView list = activity.findViewById(R.id.purchases_recylerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.item_name)).getText() + " | " + ((TextView) row.findViewById(R.id.itemm_price)).getText());
        }
        return rows;
    }

    /** The stored flags of document_converter, text_editor and full_features. */
    private List<Boolean> flags()
    {
        SharedPreferences prefs = _app.getSharedPreferences("shared", Activity.MODE_PRIVATE);
        List<Boolean> flags = new ArrayList<>();
        for (String id : new String[]{"document_converter", "text_editor", "full_features"})
            flags.add(prefs.contains(id) ? prefs.getBoolean(id, false) : null);
        return flags;
    }

    @Test
    public void listsProductsAndAnUnpaidBuyOrRestoreChangesNothing() throws InterruptedException
    {
        bind(new StoreBillingStandIn());
        PurchasesActivity activity = start();
        // Rows follow the product order document_converter, text_editor, full_features, the same
        // order flags() uses.
        List<String> unpaid = Arrays.asList("Document Converter | $1.99", "Text Editor | $2.99", "Full Features, 30% Off | $3.49");
        assertEquals(unpaid, rows(activity));
        assertEquals(Arrays.asList(false, false, false), flags());

        RecyclerView list = activity.findViewById(R.id.purchases_recylerView);
        // Buying row 1 launches BuyStandInActivity. Its result goes back under the request code
        // the activity used, and the unpaid outcome leaves the rows unchanged.
        list.getChildAt(1).performClick();
        Intent buy = shadowOf(_app).getNextStartedActivity();
        assertEquals(BuyStandInActivity.class.getName(), buy.getComponent().getClassName());
        ShadowActivity buyer = shadowOf(Robolectric.buildActivity(BuyStandInActivity.class, buy).setup().get());
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                buyer.getResultCode(), buyer.getResultIntent());
        settle();
        assertEquals(unpaid, rows(activity));

        // Restore queries purchases again, and with nothing owned both rows and flags stay as they
        // were.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_restore));
        settle();
        assertEquals(unpaid, rows(activity));
        assertEquals(Arrays.asList(false, false, false), flags());
    }

    @Test
    public void withoutTheStoreTheDisconnectedToastShows() throws InterruptedException
    {
        start();
        // With no service bound for the billing intent, the activity shows this toast.
        assertEquals("Network disconnected, please check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void productsAreSortedByTheirExpectedIndex() throws InterruptedException
    {
        bind(new TestStore());
        assertEquals(Arrays.asList("Document Converter | $1.99", "Text Editor | $2.99", "Full Features, 30% Off | $3.49"), rows(start()));
    }

    @Test
    public void fullFeaturesImpliesTheOthers() throws InterruptedException
    {
        bind(new TestStore("full_features"));
        start();
        // Owning full_features alone sets all three flags to true.
        assertEquals(Arrays.asList(true, true, true), flags());
    }

    @Test
    public void allOthersImplyFullFeaturesButOneDoesNot() throws InterruptedException
    {
        bind(new TestStore("text_editor"));
        start();
        // One single product sets only its own flag. Owning both single products also sets
        // full_features, and its price row gains the ( Purchased ) suffix.
        assertEquals(Arrays.asList(false, true, false), flags());

        bind(new TestStore("document_converter", "text_editor"));
        PurchasesActivity activity = start();
        assertEquals(Arrays.asList(true, true, true), flags());
        assertEquals("$3.49( Purchased )", ((TextView) ((RecyclerView) activity.findViewById(R.id.purchases_recylerView))
                .getChildAt(2).findViewById(R.id.itemm_price)).getText().toString());
    }

    @Test
    public void aPurchaseResultWithStateZeroMarksTheItem() throws InterruptedException
    {
        bind(new StoreBillingStandIn());
        PurchasesActivity activity = start();
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"text_editor\",\"purchaseState\":0}");
        // A result with RESPONSE_CODE 0 and purchaseState 0 in INAPP_PURCHASE_DATA marks only
        // text_editor as bought.
        shadowOf(activity).callOnActivityResult(PurchasesActivity.PURCHASE_REQUEST_CODE, Activity.RESULT_OK, data);
        settle();
        assertEquals(Arrays.asList(false, true, false), flags());
    }
}
