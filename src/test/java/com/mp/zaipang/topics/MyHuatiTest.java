package com.mp.zaipang.topics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ListView;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.adapter.HuatiAdapter;
import com.mp.zaipang.user.MyHuati;

@RunWith(RobolectricTestRunner.class)
public class MyHuatiTest {

	@Test
	public void myTopicsListsTheUsersOwnTopics() throws Exception {
		TestSupport.startServer();
		TestSupport.login("13900000002", "654321");
		MyHuati my = Robolectric.buildActivity(MyHuati.class).setup().get();
		ListView list = (ListView) my.findViewById(R.id.my_huati_listview);
		TestSupport.waitFor(() -> TestSupport.adapter(list) != null, "my topics");

		List<String> subjects = new ArrayList<String>();
		for (Map<String, String> row : ((HuatiAdapter) TestSupport.adapter(list)).mList) subjects.add(row.get("subject"));
		assertTrue(subjects.contains("推荐一家好吃的烧烤"));
		assertFalse(subjects.contains("周末去哪儿玩？"));
		assertEquals(View.GONE, my.findViewById(R.id.my_huati_nodata).getVisibility());
	}
}
