// Stand-in for the AMap search SDK's RouteSearch (served, but it plans routes on AMap's
// authenticated cloud, which can't be had here nor pointed at this machine): the plan is one plain
// straight path from start to destination in STEPS equal steps, and it reaches the listener on the
// main thread after the call returns.
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    static final int STEPS = 4;

    public interface OnRoutePlanSearchListener {
        void onDriveRoutePlanSearched(DriveRoutePlanResult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class DrivePlanQuery {
        private final FromAndTo fromAndTo;

        public DrivePlanQuery(FromAndTo fromAndTo, int firstTime, int interval, int count) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    private OnRoutePlanSearchListener listener;

    public RouteSearch(Context context) throws AMapException {
        ServiceSettings.checkPrivacy();
    }

    public void setOnRoutePlanSearchListener(OnRoutePlanSearchListener listener) {
        this.listener = listener;
    }

    public void calculateDrivePlanAsyn(DrivePlanQuery query) {
        LatLonPoint from = query.getFromAndTo().getFrom();
        LatLonPoint to = query.getFromAndTo().getTo();
        List<DrivePlanStep> steps = new ArrayList<>();
        for (int i = 0; i < STEPS; i++) {
            steps.add(new DrivePlanStep(Arrays.asList(point(from, to, i), point(from, to, i + 1))));
        }
        DriveRoutePlanResult result = new DriveRoutePlanResult(Collections.singletonList(new DrivePlanPath(steps)));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onDriveRoutePlanSearched(result, 1000);
        });
    }

    private static LatLonPoint point(LatLonPoint from, LatLonPoint to, int i) {
        return new LatLonPoint(from.getLatitude() + (to.getLatitude() - from.getLatitude()) * i / STEPS,
                from.getLongitude() + (to.getLongitude() - from.getLongitude()) * i / STEPS);
    }
}
