// Stands in for the Samsung In-App Purchase SDK (IAP Helper library), which no registry serves here:
// the error of a request.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private int _errorCode = 0;

    public int getErrorCode() {
        return _errorCode;
    }
}
