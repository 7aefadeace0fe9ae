// Stand-in for the AMap 2D map SDK: no tiles are loaded; the map keeps its markers and camera and draws them plainly.
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

/**
 * A plain view in place of the map: a plain background, and for each marker a dot placed from the
 * camera target (the centre) at the camera's zoom, with its coordinates under it.
 */
public class MapView extends View {

	private final AMap map = new AMap(this);
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	public AMap getMap() {
		return map;
	}

	// Nothing is loaded or kept outside the AMap object, so the lifecycle calls have nothing to do.
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(0xFFE6EEDC);
		float radius = 8 * getResources().getDisplayMetrics().density;
		// Pixels per degree: the world is 256 * 2^zoom pixels wide.
		double scale = 256 * Math.pow(2, map.zoom) / 360;
		for (Marker marker : map.markers) {
			LatLng position = marker.getPosition();
			float x = getWidth() / 2.0F;
			float y = getHeight() / 2.0F;
			if (map.cameraTarget != null) {
				x += (float) ((position.longitude - map.cameraTarget.longitude) * scale);
				y -= (float) ((position.latitude - map.cameraTarget.latitude) * scale);
			}
			paint.setColor(marker.getIcon().getColor());
			canvas.drawCircle(x, y, radius, paint);
			paint.setColor(Color.DKGRAY);
			canvas.drawText(position.latitude + ", " + position.longitude, x, y + radius + paint.getTextSize(), paint);
		}
	}
}
