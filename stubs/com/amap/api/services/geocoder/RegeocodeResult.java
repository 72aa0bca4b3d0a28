// Stand-in for the AMap search SDK (its work is on AMap's cloud, which can't be had here). This
// stand-in makes no reverse geocoding, so nothing creates one; the listener only names it.
package com.amap.api.services.geocoder;

public class RegeocodeResult {
    private final String regeocodeAddress;

    public RegeocodeResult(String regeocodeAddress) {
        this.regeocodeAddress = regeocodeAddress;
    }

    public String getRegeocodeAddress() {
        return regeocodeAddress;
    }
}
