// Stands in for the Samsung In-App Purchase SDK (IAP Helper library), which no registry serves here:
// one product's details.
package com.samsung.android.sdk.iap.lib.vo;

public class ProductVo {
    private String _itemId = "";
    private String _itemName = "";
    private String _itemPriceString = "";
    private String _itemDesc = "";

    public String getItemId() {
        return _itemId;
    }

    public String getItemName() {
        return _itemName;
    }

    public String getItemPriceString() {
        return _itemPriceString;
    }

    public String getItemDesc() {
        return _itemDesc;
    }
}
