// Stand-in for the AMap search SDK (its work is on AMap's cloud, which can't be had here).
package com.amap.api.services.route;

import java.util.List;

public class DriveRoutePlanResult {
    private final List<DrivePlanPath> paths;

    public DriveRoutePlanResult(List<DrivePlanPath> paths) {
        this.paths = paths;
    }

    public List<DrivePlanPath> getPaths() {
        return paths;
    }
}
