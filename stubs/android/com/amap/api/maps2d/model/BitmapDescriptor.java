// Stand-in for the AMap 2D map SDK: no tiles are loaded; the map keeps its markers and camera and draws them plainly.
package com.amap.api.maps2d.model;

/** A marker's look: here just the colour of its dot. */
public class BitmapDescriptor {

	private final int color;

	BitmapDescriptor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
