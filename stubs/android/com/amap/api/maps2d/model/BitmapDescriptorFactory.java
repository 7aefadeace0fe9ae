// Stand-in for the AMap 2D map SDK: no tiles are loaded; the map keeps its markers and camera and draws them plainly.
package com.amap.api.maps2d.model;

import android.graphics.Color;

public class BitmapDescriptorFactory {

	/** The default marker in the given hue (0 to 360; 0 is red). */
	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(Color.HSVToColor(new float[] { hue, 1.0F, 1.0F }));
	}
}
