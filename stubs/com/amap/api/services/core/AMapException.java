// Stand-in for the AMap search SDK (served, but it does all its work on AMap's authenticated
// cloud, which can't be had here nor pointed at this machine): the SDK's checked exception.
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final String AMAP_CLIENT_PRIVACY_ERROR = "privacy agreement not confirmed";

    private final String errorType;

    public AMapException(String errorMessage) {
        super(errorMessage);
        this.errorType = "client";
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
