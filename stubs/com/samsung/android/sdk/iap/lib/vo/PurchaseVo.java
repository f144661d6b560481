// Stands in for the Samsung In-App Purchase SDK (IAP Helper library), which no registry serves here:
// the record of a payment.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {
}
