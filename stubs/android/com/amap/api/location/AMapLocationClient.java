// Stand-in for the AMap location SDK: hands on to Android's LocationManager (last known GPS or network location).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Locates continuously: from startLocation until stopLocation, every 2 seconds on the main thread,
 * the listener gets the last known location of the GPS or network provider, or an error when
 * neither has one.
 */
public class AMapLocationClient {

	private static final long INTERVAL = 2000;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private AMapLocationListener listener;
	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			// Posted before the callback, so a stopLocation in the callback removes it.
			handler.postDelayed(this, INTERVAL);
			if (location != null) {
				listener.onLocationChanged(new AMapLocation(location.getLatitude(), location.getLongitude(), 0, ""));
			} else {
				listener.onLocationChanged(new AMapLocation(0.0, 0.0, 1, "no last known location from gps or network"));
			}
		}
	};

	public AMapLocationClient(Context context) {
		this.context = context;
	}

	public void setLocationListener(AMapLocationListener listener) {
		this.listener = listener;
	}

	public void startLocation() {
		handler.removeCallbacks(locate);
		handler.post(locate);
	}

	public void stopLocation() {
		handler.removeCallbacks(locate);
	}

	/** Stops and lets go of the listener. */
	public void onDestroy() {
		stopLocation();
		listener = null;
	}
}
