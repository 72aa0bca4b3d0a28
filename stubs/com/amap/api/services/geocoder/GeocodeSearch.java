// Stand-in for the AMap search SDK's GeocodeSearch (served, but it geocodes on AMap's
// authenticated cloud, which can't be had here nor pointed at this machine): the address goes to
// Android's Geocoder, and each match's point reaches the listener on the main thread after the
// call returns.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Geocoding here passes only the location name to Android's Geocoder and drops the query's city,
 * which AMap's SDK uses to limit the search to that city; there is no reverse geocoding, so
 * onRegeocodeSearched is never called.
 */
public class GeocodeSearch {
    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_SERVICE_ERROR = 1900;
    private static final int MAX_RESULTS = 10;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) throws AMapException {
        ServiceSettings.checkPrivacy();
        this.context = context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        Geocoder geocoder = new Geocoder(context);
        Handler main = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= 33) {
            geocoder.getFromLocationName(query.getLocationName(), MAX_RESULTS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> addresses) {
                    main.post(() -> answer(query, addresses, CODE_SUCCESS));
                }

                @Override
                public void onError(String errorMessage) {
                    main.post(() -> answer(query, null, CODE_SERVICE_ERROR));
                }
            });
            return;
        }
        main.post(() -> {
            try {
                answer(query, geocoder.getFromLocationName(query.getLocationName(), MAX_RESULTS), CODE_SUCCESS);
            } catch (IOException e) {
                answer(query, null, CODE_SERVICE_ERROR);
            }
        });
    }

    private void answer(GeocodeQuery query, List<Address> addresses, int code) {
        List<GeocodeAddress> found = new ArrayList<>();
        if (addresses != null) {
            for (Address a : addresses) {
                found.add(new GeocodeAddress(a.getAddressLine(0), new LatLonPoint(a.getLatitude(), a.getLongitude())));
            }
        }
        if (listener != null) listener.onGeocodeSearched(new GeocodeResult(query, found), code);
    }
}
