// Stand-in for the AMap search SDK (its work is on AMap's cloud, which can't be had here): one step.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DrivePlanStep {
    private final List<LatLonPoint> polyline;

    public DrivePlanStep(List<LatLonPoint> polyline) {
        this.polyline = polyline;
    }

    public List<LatLonPoint> getPolyline() {
        return polyline;
    }
}
