// Stand-in for the AMap search SDK (its work is on AMap's cloud, which can't be had here): a path.
package com.amap.api.services.route;

import java.util.List;

public class DrivePlanPath {
    private final List<DrivePlanStep> steps;

    public DrivePlanPath(List<DrivePlanStep> steps) {
        this.steps = steps;
    }

    public List<DrivePlanStep> getSteps() {
        return steps;
    }
}
