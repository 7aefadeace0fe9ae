// Stand-in for the AMap location SDK: hands on to Android's LocationManager (last known GPS or network location).
package com.amap.api.location;

/** One location result: a fix (error code 0) or an error with its code and text. */
public class AMapLocation {

	private final double latitude;
	private final double longitude;
	private final int errorCode;
	private final String errorInfo;

	AMapLocation(double latitude, double longitude, int errorCode, String errorInfo) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}
}
