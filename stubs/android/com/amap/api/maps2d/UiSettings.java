// Stand-in for the AMap 2D map SDK: no tiles are loaded; the map keeps its markers and camera and draws them plainly.
package com.amap.api.maps2d;

public class UiSettings {

	private boolean zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
