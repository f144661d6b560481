// Stands in for the Samsung In-App Purchase SDK (IAP Helper library), which no registry serves here:
// one owned product.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
    private String _itemId = "";

    public String getItemId() {
        return _itemId;
    }
}
