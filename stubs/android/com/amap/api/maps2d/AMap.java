// Stand-in for the AMap 2D map SDK: no tiles are loaded; the map keeps its markers and camera and draws them plainly.
package com.amap.api.maps2d;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** The map of one MapView: its markers and camera. A camera move is made at once, unanimated. */
public class AMap {

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	LatLng cameraTarget;
	float zoom = 10.0F;

	AMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		mapView.invalidate();
		return marker;
	}

	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.target;
		zoom = update.zoom;
		mapView.invalidate();
	}
}
