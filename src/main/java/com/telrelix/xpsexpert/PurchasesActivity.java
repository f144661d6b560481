/*
 * Shows the app's three in-app products in a one-column list and tracks which ones are owned,
 * using the Play billing service that onCreate binds. onStart clears the shared _purchaseItems
 * list. After a 200 ms delay, a background PurchasesTheared fetches product details into that
 * list. When that succeeds, the UI thread draws the list, and 100 ms later another thread queries
 * owned purchases and marks the matching items. Tapping an unowned row starts a purchase, whose
 * result comes back through onActivityResult, and each redraw applies the full-features bundling
 * rule and saves every owned flag to shared preferences.
 */
package com.telrelix.xpsexpert;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.MenuCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the IapHelper product, owned-list and payment listeners, so those callbacks arrive in
 * onGetProducts, onGetOwnedProducts and onPayment and write into the same _purchaseItems list as
 * the Play billing path.
 */
public class PurchasesActivity extends AppCompatActivity implements OnGetProductsDetailsListener, OnGetOwnedListListener, OnPaymentListener {
    /**
     * Request code that onPurchases passes to startActivityForResult; pressing Up finishes with
     * RESULT_CANCELED, which the launching activity receives under this code.
     */
    final public static int PURCHASES_REQUEST_CODE = 100;
    /**
     * Request code for the buy flow started in purchase; onActivityResult handles only results
     * that carry this code.
     */
    final public static int PURCHASE_REQUEST_CODE = 101;
    /**
     * Binder proxy to the billing service; it is null until onServiceConnected runs and again
     * after a disconnect, so every caller checks it and shows the network toast instead of calling
     * it.
     */
    private IInAppBillingService _service;
    private ServiceConnection _serviceConnect;
    /**
     * Shared list filled by the background loaders and read by the adapter and loadPurchaseItems
     * on the UI thread; onStart clears it before each reload.
     */
    ArrayList<PurchaseItem> _purchaseItems;
    private RecyclerView _recyclerView;
    private MenuItem _restoreMenuItem;
    private IapHelper _iapHelper;
    private final int REQ_CODE_LOGIN = 200;
    private final int REQ_CODE_BUY = 201;
    private boolean _isBillingSupported = false;
    final static public int INAPP_GOOGLE = 0;
    final static public int INAPP_SAMSUNG = 1;
    final static public int INAPP_HUAWEI = 2;

    public static final String INAPP_BUNDLE_NAME = "INAPP";
    public static final String INAPP_DOCUMENT_CONVERTER = "document_converter";
    /**
     * The *_INDEX values are sort keys that fix the display order: converter, then text editor,
     * then full features.
     */
    public static final int INAPP_DOCUMENT_CONVERTER_INDEX = 0;

    public static final String INAPP_TEXT_EDITOR = "text_editor";
    public static final int INAPP_TEXT_EDITOR_INDEX = 1;

    public static final String INAPP_FULL_FEATURES = "full_features";
    public static final int INAPP_FULL_FEATURES_INDEX = 2;

    public static final String INAPP_BUNDLE_KEY_ACTION = "ACTION";

    private boolean useBuiltInItemNameAndDescription = true;

    final private String nameOfDocumentConverter = "Document Converter";
    final private String descOfDocumentConverter = "Export document as PDF, JPG, PNG, SVG, Microsoft XPS formats.";
    final private String nameOfTextEditor = "Text Editor";
    final private String descOfTextEditor = "Edit document text, table or insert new text, table.";
    final private String nameOfFullFeatures = "Full Features, 30% Off";
    final private String descOfFullFeatures = "All app functionality, no limited.";
    //---------------------------------------------------------------------
    //处理购买类别
    final public static int INAPPSTORE = 0;
    private final String CONSUME_STATUS_SUCCESS = "0";
    //---------------------------------------------------------------------
    // Action 0 loads the available products, action 2 queries the owned purchases
    private class PurchasesTheared implements Runnable {
        PurchasesActivity _activity;
        int _action;
        public PurchasesTheared(PurchasesActivity activity,int action) {
            _activity = activity;
            _action = action;
        }

        @Override
        public void run() {
            // Runs off the UI thread because both actions make blocking binder calls to the
            // billing service; any other action value does nothing. Exceptions are only printed,
            // so a failed load leaves the list as it was.
            try {
                if( _action == INAPPSTORE) {
                    _activity.getPurchaseItems();
                }else if( _action == 2) {
                    _activity.queryPurchaseItems();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    //---------------------------------------------------------------------
    public static final class PurchaseItem {
        /**
         * Sort key; it stays -1 for an id that is none of the three known products, which sorts
         * that item ahead of them.
         */
        public int expectedIndex = -1;
        public String id = "";
        public String name = "";
        public String description = "";
        public String price = "";
        /**
         * Set from store results and by the bundling rule in loadPurchaseItems; owned rows ignore
         * taps and show a purchased suffix.
         */
        public boolean purchased = false;
    }
    //---------------------------------------------------------------------
    private final class PurchaseItemViewHolder extends RecyclerView.ViewHolder {
        private TextView _itemName;
        private TextView _itemDetail;
        private TextView _itemPrice;
        private ImageView _itemIcon;
        private String _itemId;
        PurchaseItem _item;

        public PurchaseItemViewHolder(View itemView) {
            super(itemView);
        }

        public PurchaseItemViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.purchase_item,container,false));

            // The listener is set once per holder and reads _item at click time, so it acts on
            // whichever item was bound last.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( _item.purchased == false) {
                        purchase(_item);
                    }
                }
            });

            _item = null;
            _itemIcon = itemView.findViewById(R.id.item_icon);
            _itemIcon.setImageResource(R.mipmap.ic_launcher);
            _itemName = itemView.findViewById(R.id.item_name);
            _itemDetail = itemView.findViewById(R.id.item_detail);
            _itemPrice = itemView.findViewById(R.id.itemm_price);
        }

        public void bind(PurchaseItem item) {
            _item = item;
            String name;
            String detail;

            name = item.name;
            detail = item.description;

            _itemName.setText(name);
            _itemDetail.setText(detail);

            // Example: a price of "$1.99" shows as "$1.99( Purchased )" for an owned item.
            if( _item.purchased ) {
                _itemPrice.setText(_item.price + "( Purchased )");
            }else {
                _itemPrice.setText(_item.price);
            }
        }
    }
    //---------------------------------------------------------------------
    private final class PurchaseItemAdapter extends RecyclerView.Adapter<PurchaseItemViewHolder> {
        @Override
        public PurchaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater $inflater = LayoutInflater.from(PurchasesActivity.this);
            return new PurchaseItemViewHolder($inflater,parent);
        }

        @Override
        public void onBindViewHolder(PurchaseItemViewHolder holder, int position) {
            // Reads the shared list directly rather than a copy, so positions follow its current
            // sorted order.
            PurchaseItem $item = _purchaseItems.get(position);
            holder.bind($item);
        }

        @Override
        public int getItemCount() {
            return _purchaseItems.size();
        }
    }
    //---------------------------------------------------------------------
    @Override
    protected void attachBaseContext(Context base) {
        // Replaces the base context with the one LocaleManager.setLocale returns, before any
        // resources load, so this screen's layout and strings come from that context.
        super.attachBaseContext(new LocaleManager(base).setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        _recyclerView = findViewById(R.id.purchases_recylerView);
        // Starts as a one-column grid; loadPurchaseItems sets the span count to 1 again on each
        // redraw.
        _recyclerView.setLayoutManager(new GridLayoutManager(this,1));
        _purchaseItems = new ArrayList<PurchaseItem>();

        // Binding starts here, but the connection arrives asynchronously, so _service may still be
        // null when the first load runs.
        initBilling();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.purchases_activity_menu,menu);
        MenuCompat.setGroupDividerEnabled(menu,true);

        _restoreMenuItem = menu.findItem(R.id.menu_support);

        return true;
    }

    @Override
    protected  void onStart() {
        super.onStart();

        // Clearing first means a return to this screen does not append a second copy of every
        // product when the load runs again.
        _purchaseItems.clear();

        // The load is posted 200 ms later and then runs on a new thread; if _service is still null
        // at that point, the loader shows the network toast and the list stays empty.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Thread thread = new Thread(new PurchasesTheared(PurchasesActivity.this,INAPPSTORE));
                thread.start();
            }
        },200);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if( item.getItemId() == android.R.id.home) {
            // Returns the launching intent unchanged, with RESULT_CANCELED, to the caller of
            // onPurchases.
            setResult(RESULT_CANCELED,getIntent());
            finish();
            return true;
        }else if( item.getItemId() == R.id.menu_restore) {
            // Restore reruns only the owned-purchases query on a background thread; it marks items
            // already in the list and adds none.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Thread thread = new Thread(new PurchasesTheared(PurchasesActivity.this,
                            2));
                    thread.start();
                }
            },100);
        }

        return super.onOptionsItemSelected(item);
    }
    //---------------------------------------------------------------------
    public void loadPurchaseItems() {
        // First pass: find out whether the full-features item is owned.
        Boolean $purchasedFull = false;
        for( PurchaseItem $item:_purchaseItems) {
            if( $item.id.compareTo(INAPP_FULL_FEATURES) == 0 )
                if( $item.purchased )
                    $purchasedFull = true;
        }

        // If full features is not owned but every other listed item is, full features is marked
        // owned too; for example, owning both the converter and the text editor makes all three
        // show as purchased.
        if( $purchasedFull == false) {
            Boolean $purchased_below = true;
            for( PurchaseItem $item:_purchaseItems) {
                if( $item.id.compareTo(INAPP_FULL_FEATURES) != 0 )
                    if( $item.purchased == false)
                        $purchased_below = false;
            }
            if( $purchased_below ) {
                for( PurchaseItem $item:_purchaseItems) {
                    if( $item.id.compareTo(INAPP_FULL_FEATURES) == 0 )
                        $item.purchased = true;
                }
            }
        }else {
            // Owning full features marks every other item owned, so their rows stop accepting
            // taps.
            for( PurchaseItem $item:_purchaseItems) {
                if( $item.id.compareTo(INAPP_FULL_FEATURES) != 0 )
                    $item.purchased = true;
            }
        }

        // The row gap is the pixel value DensityUtil.dip2px returns for 32.
        int $space = DensityUtil.dip2px(this,32);
        GridLayoutManager $manager = (GridLayoutManager) _recyclerView.getLayoutManager();
        $manager.setSpanCount(1);
        RecyclerItemDecoration $itemDecoration = null;

        // Looks for an existing decoration so that repeated redraws update one decoration instead
        // of adding another each time, which would add the gap again on every call.
        for( int $i=0;$i<_recyclerView.getItemDecorationCount();$i++) {
            if( _recyclerView.getItemDecorationAt($i) instanceof  RecyclerItemDecoration) {
                $itemDecoration = (RecyclerItemDecoration)
                        _recyclerView.getItemDecorationAt($i);
            }
        }

        if( $itemDecoration == null) {
            // One column with no edge gives no side padding and a gap above every row except the
            // first.
            $itemDecoration = new RecyclerItemDecoration($space,1,false);
            _recyclerView.addItemDecoration($itemDecoration);
        }else {
            $itemDecoration.setColumn(1);
            $itemDecoration.setSpace($space);
        }

        // A new adapter on each call makes the view rebind every row from the current list
        // contents.
        PurchaseItemAdapter $adapter = new PurchaseItemAdapter();
        _recyclerView.setAdapter($adapter);

        // Nothing is written when the list is empty, so flags stored by an earlier load survive a
        // failed one.
        if( _purchaseItems.size() > 0 ) {
            writePurchaseItems(_purchaseItems);
        }
    }
    //-----------------------------------------------------------------------
    private void initBilling() {
        // Only the binder proxy is kept; connecting and disconnecting just set or clear _service.
        _serviceConnect = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                _service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                _service = IInAppBillingService.Stub.asInterface(service);
            }
        };

        // Binds to the Play Store's billing service by action plus the com.android.vending
        // package; BIND_AUTO_CREATE starts the service if it is not already running.
        Intent $intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        $intent.setPackage("com.android.vending");
        this.bindService($intent,_serviceConnect, Context.BIND_AUTO_CREATE);
    }
    //--------------------------------------------------------------------------------------------------------------
    private void showNetworkDisconnectedToast() {
        // Callers run on background threads, so the toast is posted to the UI thread and then
        // delayed a further 100 ms.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                                Toast.makeText(PurchasesActivity.this, "Network disconnected, please check your internet connection", Toast.LENGTH_SHORT).show();
                    }
                }, 100);
            }
        });
    }
    //--------------------------------------------------------------------------------------------------------------
    public void getPurchaseItems() throws RemoteException, JSONException {
        // Requests details for exactly the three known product ids.
        ArrayList<String> $product_ids = new ArrayList<String>(3);
        $product_ids.add(INAPP_DOCUMENT_CONVERTER);
        $product_ids.add(INAPP_TEXT_EDITOR);
        $product_ids.add(INAPP_FULL_FEATURES);
        Bundle $msg = new Bundle();
        $msg.putStringArrayList("ITEM_ID_LIST", $product_ids);

        // When the service is not bound yet, the list stays empty and only the toast appears.
        if( _service == null) {
            showNetworkDisconnectedToast();
            return;
        }
        // A blocking binder call using billing API version 3 for one-time ("inapp") products,
        // which is why it runs on PurchasesTheared.
        Bundle $result = _service.getSkuDetails(3, getPackageName(), "inapp", $msg);

        int $response_code = $result.getInt("RESPONSE_CODE");
        // Response code 0 means success; any other code returns silently and leaves the list
        // unchanged.
        if ($response_code == 0) {
            // Each entry is a JSON string with productId, price, title and description fields.
            ArrayList<String> $details_responses = $result.getStringArrayList("DETAILS_LIST");
            for (String $item : $details_responses) {
                JSONObject $json = new JSONObject($item);

                PurchaseItem $purchaseItem = new PurchaseItem();
                $purchaseItem.id = $json.getString("productId");
                $purchaseItem.price = $json.getString("price");

                $purchaseItem.name = $json.getString("title");
                // Cuts the title at its last "(" and also drops the character before it; for
                // example, "Text Editor (Viewer)" becomes "Text Editor".
                if( $purchaseItem.name.contains("(")) {
                    int $pos = $purchaseItem.name.lastIndexOf("(");
                    $purchaseItem.name = $purchaseItem.name.substring(0,$pos - 1);
                }

                $purchaseItem.description = $json.getString("description");
                if( $purchaseItem.description.contains("\n")) {
                    // Newlines are removed rather than replaced by spaces, so "line one\nline two"
                    // becomes "line oneline two".
                    $purchaseItem.description = $purchaseItem.description.replace("\n","");
                }

                // Maps the id to its display slot; unknown ids keep expectedIndex -1.
                if( $purchaseItem.id.compareTo(INAPP_DOCUMENT_CONVERTER) == 0 ) {
                    $purchaseItem.expectedIndex = INAPP_DOCUMENT_CONVERTER_INDEX;
                }else if( $purchaseItem.id.compareTo(INAPP_TEXT_EDITOR) == 0 ) {
                    $purchaseItem.expectedIndex = INAPP_TEXT_EDITOR_INDEX;
                }else if( $purchaseItem.id.compareTo(INAPP_FULL_FEATURES) == 0 ) {
                    $purchaseItem.expectedIndex = INAPP_FULL_FEATURES_INDEX;
                }

                _purchaseItems.add($purchaseItem);
            }

            // The list is drawn and the owned query runs only when at least one product came back.
            if ($details_responses.size() > 0) {
                // Orders items by expectedIndex; for example, indices returned as 2, 0, 1 become
                // 0, 1, 2, which is converter, text editor, full features.
                _purchaseItems.sort(new Comparator<PurchaseItem>() {
                    @Override
                    public int compare(PurchaseItem $lhs, PurchaseItem $rhs) {
                        if( $lhs.expectedIndex < $rhs.expectedIndex )
                            return -1;
                        else if( $lhs.expectedIndex > $rhs.expectedIndex )
                            return 1;
                        else
                            return 0;
                    }
                });

                // Back on the UI thread, the list is drawn first and the owned query is queued 100
                // ms later on a new thread, so the owned flags land on items that already exist.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadPurchaseItems();

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Thread thread = new Thread(new PurchasesTheared(PurchasesActivity.this,
                                        2));
                                thread.start();
                            }
                        },100);
                    }
                });
            }
        }
    }
    //----------------------------------------------------------------------------------------------------------------------
    public void purchase(PurchaseItem item) {
        // A random UUID string is sent as the developer payload with each buy request.
        String $developerPayload = String.valueOf(UUID.randomUUID());

        try {
            if( _service == null) {
                showNetworkDisconnectedToast();
                return;
            }
            // The returned bundle carries a PendingIntent under BUY_INTENT that opens the store's
            // purchase screen.
            Bundle $buyIntentBundle = _service.getBuyIntent(3, getPackageName(), item.id, "inapp", $developerPayload);
            PendingIntent $pendingIntent = $buyIntentBundle.getParcelable("BUY_INTENT");
            // Launches that screen for a result under PURCHASE_REQUEST_CODE, and the outcome
            // arrives in onActivityResult; the three zeros are the flag mask, the flag values and
            // the extra flags.
            startIntentSenderForResult($pendingIntent.getIntentSender(),PURCHASE_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Only buy-flow results are handled; other request codes fall through after the super
        // call.
        if (requestCode == PURCHASE_REQUEST_CODE) {
            int $response_code = data.getIntExtra("RESPONSE_CODE", 0);
            String $purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String $signScale = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only RESULT_OK is parsed; a cancelled or failed purchase leaves every flag as it
            // was.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject $json = new JSONObject($purchaseData);
                    String $sku = $json.getString("productId");
                    String $purchaseState = $json.getString("purchaseState");

                    for (PurchaseItem $item : _purchaseItems) {
                        if ($item.id.compareTo($sku) == 0) {
                            // A purchaseState of "0" marks the item owned, and any other value
                            // clears its flag; for example, a state of 1 makes the row buyable
                            // again.
                            if ($purchaseState.compareTo("0") == 0)
                                $item.purchased = true;
                            else
                                $item.purchased = false;

                            // Redraws and saves at the first matching id; a product id that is not
                            // in the list changes nothing.
                            loadPurchaseItems();
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //----------------------------------------------------------------------------------------------------------------------
    private void queryPurchaseItems() {
        try {
            if( _service == null) {
                showNetworkDisconnectedToast();
                return;
            }
            // A null continuation token requests the first page of owned one-time products.
            Bundle $purchasedItems = _service.getPurchases(3, getPackageName(), "inapp", null);
            int $response_code = $purchasedItems.getInt("RESPONSE_CODE");
            if ($response_code == 0) {
                // The item, data and signature lists run in parallel: entry $i of each describes
                // the same purchase, and the loop walks them by the size of the data list.
                ArrayList<String> $product_ids = $purchasedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> $purchase_datas = $purchasedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> $sign_scales = $purchasedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String $continuationToken = $purchasedItems.getString("INAPP_CONTINUATION_TOKEN");

                for (int $i = 0; $i < $purchase_datas.size(); $i++) {
                    String $purchase_data = $purchase_datas.get($i);
                    String $sign_scale = $sign_scales.get($i);
                    String $product_id = $product_ids.get($i);

                    // This only sets flags and never clears them, so an item marked owned earlier
                    // stays owned after this query.
                    for (PurchaseItem $item : _purchaseItems) {
                        if ($item.id.compareTo($product_id) == 0)
                            $item.purchased = true;
                    }
                }

                // Redraws on the UI thread even when no owned items came back, which also writes
                // the current flags to preferences.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadPurchaseItems();
                    }
                });
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    //----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> arrayList) {
        // Products are added only when errorVo is present, reports IAP_ERROR_NONE and the list is
        // non-empty; otherwise nothing happens and no message is shown.
        if( errorVo != null ) {
            if( errorVo.getErrorCode() == IapHelper.IAP_ERROR_NONE ) {
                if( arrayList != null ) {
                    if( arrayList.size() > 0 ) {
                        for (ProductVo $item : arrayList) {
                            PurchaseItem $purchaseItem = new PurchaseItem();
                            $purchaseItem.id = $item.getItemId();
                            $purchaseItem.price = $item.getItemPriceString();

                            // Uses the same title and description cleanup and index mapping as
                            // getPurchaseItems, so both stores produce items in one format.
                            $purchaseItem.name = $item.getItemName();
                            if( $purchaseItem.name.contains("(")) {
                                int $pos = $purchaseItem.name.lastIndexOf("(");
                                $purchaseItem.name = $purchaseItem.name.substring(0,$pos - 1);
                            }

                            $purchaseItem.description = $item.getItemDesc();
                            if( $purchaseItem.description.contains("\n")) {
                                $purchaseItem.description = $purchaseItem.description.replace("\n","");
                            }

                            if( $purchaseItem.id.compareTo(INAPP_DOCUMENT_CONVERTER) == 0 ) {
                                $purchaseItem.expectedIndex = INAPP_DOCUMENT_CONVERTER_INDEX;
                            }else if( $purchaseItem.id.compareTo(INAPP_TEXT_EDITOR) == 0 ) {
                                $purchaseItem.expectedIndex = INAPP_TEXT_EDITOR_INDEX;
                            }else if( $purchaseItem.id.compareTo(INAPP_FULL_FEATURES) == 0 ) {
                                $purchaseItem.expectedIndex = INAPP_FULL_FEATURES_INDEX;
                            }

                            _purchaseItems.add($purchaseItem);
                        }

                        _purchaseItems.sort(new Comparator<PurchaseItem>() {
                            @Override
                            public int compare(PurchaseItem $lhs, PurchaseItem $rhs) {
                                if( $lhs.expectedIndex < $rhs.expectedIndex )
                                    return -1;
                                else if( $lhs.expectedIndex > $rhs.expectedIndex )
                                    return 1;
                                else
                                    return 0;
                            }
                        });

                        // As in getPurchaseItems, draws the list and then queues action 2, the
                        // owned query in queryPurchaseItems.
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadPurchaseItems();

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Thread thread = new Thread(new PurchasesTheared(PurchasesActivity.this,
                                                2));
                                        thread.start();
                                    }
                                },100);


                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onGetOwnedProducts(ErrorVo errorVo, ArrayList<OwnedProductVo> arrayList) {
        // Each owned product id marks the matching listed item, and ids not in the list are
        // ignored; the list is redrawn even when it came back empty.
        if( errorVo != null ) {
            if (errorVo.getErrorCode() == IapHelper.IAP_ERROR_NONE) {
                if (arrayList != null) {
                    for (int i = 0; i < arrayList.size(); i++) {
                        OwnedProductVo ownedProductVo = arrayList.get(i);
                        for( PurchaseItem $item:_purchaseItems) {
                            if( $item.id.compareTo(ownedProductVo.getItemId()) == 0)
                                $item.purchased = true;
                        }
                    }

                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadPurchaseItems();
                        }
                    });
                }
            }
        }
    }
    //--------------------------------------------------------------------------------------------
    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // Any non-null purchaseVo, whatever errorVo holds, schedules action 2 for 100 ms later;
        // that query reads owned items from the Play billing service through queryPurchaseItems.
        if( purchaseVo != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Thread thread = new Thread(new PurchasesTheared(PurchasesActivity.this,
                                    2));
                            thread.start();
                        }
                    },100);
                }
            });
        }
    }
    //----------------------------------------------------------------------------------------------
    public static void onPurchases(Activity act,String _action,Bundle params) {
        // Stores params as a Bundle extra under the key given in _action, so the caller chooses
        // the extra name; null params launch without extras.
        Intent $intent = new Intent(act,com.telrelix.xpsexpert.PurchasesActivity.class);
        if( params != null)
            $intent.putExtra(_action,params);
        act.startActivityForResult($intent,PURCHASES_REQUEST_CODE);
    }
    //----------------------------------------------------------------------------------------------
    public void writePurchaseItems(ArrayList<PurchaseItem> _purchaseItems) {
        // Writes one boolean per product into the private "shared" preferences, keyed by product
        // id (for example, full_features=true); the parameter shadows the field of the same name,
        // so only the list passed in is written.
        SharedPreferences.Editor $editor = getSharedPreferences("shared",
                Activity.MODE_PRIVATE).edit();
        for(PurchaseItem $item:_purchaseItems) {
            $editor.putBoolean($item.id,$item.purchased);
        }
        // commit writes synchronously on the calling thread, which here is the UI thread, and
        // returns once the values are stored.
        $editor.commit();
    }
}
