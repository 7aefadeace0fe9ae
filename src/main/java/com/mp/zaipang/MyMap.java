/*
 * Shows one place on an AMap 2D map: a marker at coordinates passed as string extras, with the
 * camera zoomed to level 18. A button hands the same coordinates and name to whatever app handles
 * a geo: URI. The activity forwards its create, resume, pause, save and destroy callbacks to the
 * MapView.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class MyMap extends Activity {

	private TextView  map_daohang;
	private MapView map_mapview;
	private ImageView map_back;
	private AMap aMap;
	private Double geoLat = 0.0;
	private Double geoLng = 0.0;
	private String name="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		this.overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		map_mapview = (MapView)findViewById(R.id.map_mapview);
		// The MapView must receive the saved state before init calls getMap, so this comes before
		// initAttr and init.
		map_mapview.onCreate(savedInstanceState);
		initAttr();
		init();
	}
	private void initAttr() {
		// The "geoLat" and "geoLng" extras must be numeric strings; parseDouble throws on a
		// missing or malformed value, which ends onCreate.
		geoLat = Double.parseDouble(getIntent().getStringExtra("geoLat"));
		geoLng = Double.parseDouble(getIntent().getStringExtra("geoLng"));
		name = getIntent().getStringExtra("name");
		map_daohang = (TextView)findViewById(R.id.map_daohang);
		map_back = (ImageView)findViewById(R.id.map_back);
		map_daohang.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// For lat 31.2, lng 121.5 and name X this builds "geo:31.2,121.5?q=X", and the
				// system picks the app that opens it.
				Uri mUri = Uri.parse("geo:"+String.valueOf(geoLat)+","+String.valueOf(geoLng)+"?q="+name);
				Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW, mUri);
				startActivity(mIntent);
			}
	    	
		});
		map_back.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				MyMap.this.finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse of the slide used when the screen opened.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	/**
	 * 初始化AMap对象
	 */
	private void init() {
		// The null check keeps the marker from being added twice if init runs again.
		if (aMap == null) {
			aMap = map_mapview.getMap();
			aMap.getUiSettings().setZoomControlsEnabled(false);//缩放按钮是否有
			setUpMap();
		}
	}

	/**
	 * 添加标记并移动镜头到该位置
	 */
	private void setUpMap() {
		// The default marker is drawn with hue 0.
		aMap.addMarker(new MarkerOptions().position(new LatLng(geoLat, geoLng)).icon(BitmapDescriptorFactory
						.defaultMarker(0.0F)));
		// The point goes through convertToLatLng and comes back with the same coordinates; 18 is
		// the zoom level.
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(convertToLatLng(new LatLonPoint(geoLat,geoLng)),18));

	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		map_mapview.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		map_mapview.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		map_mapview.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		map_mapview.onDestroy();
	}
	/**
	 * Copies latitude and longitude from the services point type into the map type.
	 */
	public static LatLng convertToLatLng(LatLonPoint latLonPoint) {
		return new LatLng(latLonPoint.getLatitude(), latLonPoint.getLongitude());
	}
	
}
