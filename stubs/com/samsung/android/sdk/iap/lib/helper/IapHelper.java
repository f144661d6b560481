// Stands in for the Samsung In-App Purchase SDK (IAP Helper library), which no registry serves here:
// only the members PurchasesActivity uses.
package com.samsung.android.sdk.iap.lib.helper;

public class IapHelper {
    public static final int IAP_ERROR_NONE = 0;
}
