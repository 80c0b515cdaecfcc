/*
 * Holds one AMapLocation given to the constructor and returns it through a getter; there is no
 * setter.
 */
package com.tallanix.discoveractivity;

import com.amap.api.location.AMapLocation;

public class LocationEvent {
    
    private AMapLocation mAMplocation;
    
    public LocationEvent(AMapLocation amapLocation) {
        mAMplocation = amapLocation;
    }
    
    public AMapLocation getmAMplocation() {
        return mAMplocation;
    }

}
