/*
 * Checks that the map screen puts a marker at the latitude and longitude passed as string extras,
 * and that its navigate button hands a geo URI to another app. It also checks that the Service
 * screen starts and shows all ten of its entries.
 */
package com.mp.zaipang.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.mp.zaipang.MyMap;
import com.mp.zaipang.R;
import com.mp.zaipang.Service;

/** The shop on the map and the way there; and the Service screen that no screen starts. */
@RunWith(RobolectricTestRunner.class)
public class MyMapTest {

	/** A field of the map stand-in (it keeps what the app put on the map). */
	private static Object mapField(AMap map, String name) throws Exception {
		// Reads a private field of AMap by reflection; the name must match a declared field
		// exactly, or getDeclaredField throws NoSuchFieldException.
		Field f = AMap.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(map);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void mapMarksTheShopAndNavigateAsksForTheWayThere() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyMap.class).putExtra("geoLat", "35.302541")
				.putExtra("geoLng", "113.887012").putExtra("name", "老街烧烤");
		MyMap map = Robolectric.buildActivity(MyMap.class, intent).setup().get();
		AMap amap = ((MapView) map.findViewById(R.id.map_mapview)).getMap();
		// The first entry of the markers list is the shop; the cast is unchecked because
		// reflection returns Object.
		LatLng marker = ((List<Marker>) mapField(amap, "markers")).get(0).getPosition();
		// The extras are strings parsed into doubles, so the comparison allows a 1e-9 tolerance.
		assertEquals(35.302541, marker.latitude, 1e-9);
		assertEquals(113.887012, marker.longitude, 1e-9);

		map.findViewById(R.id.map_daohang).performClick();
		Intent geo = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The URI reuses the two coordinate strings unchanged and adds the shop name as the query.
		assertEquals("geo:35.302541,113.887012?q=老街烧烤", geo.getDataString());
	}

	@Test
	public void serviceScreenOpens() {
		Service service = Robolectric.buildActivity(Service.class).setup().get();
		assertFalse(service.isFinishing());
		// isShown needs the view and each of its ancestors to be visible and attached, so all ten
		// entries must really be on screen.
		for (int entry : new int[] { R.id.service_wuye, R.id.service_keji, R.id.service_shenghuo, R.id.service_qiye, R.id.service_gongyi,
				R.id.service_shangwang, R.id.service_kuaidi, R.id.service_banshi, R.id.service_chuxing, R.id.service_youxi }) {
			assertTrue(service.findViewById(entry).isShown());
		}
	}
}
