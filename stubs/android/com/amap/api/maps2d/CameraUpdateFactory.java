// Stand-in for the AMap 2D map SDK: no tiles are loaded; the map keeps its markers and camera and draws them plainly.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

public class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom);
	}
}
