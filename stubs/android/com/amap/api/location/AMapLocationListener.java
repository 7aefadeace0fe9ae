// Stand-in for the AMap location SDK: hands on to Android's LocationManager (last known GPS or network location).
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation amapLocation);
}
