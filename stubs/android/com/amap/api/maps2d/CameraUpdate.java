// Stand-in for the AMap 2D map SDK: no tiles are loaded; the map keeps its markers and camera and draws them plainly.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;

/** A camera move: a target and a zoom level. */
public class CameraUpdate {

	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
