/*
 * Checks that `MyHuati` lists only the logged-in user's topics: a newly created user posts one
 * topic, and the list is expected to hold exactly that subject with the empty-state view hidden.
 */
package com.mp.zaipang.topics;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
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
		// A fresh user is used so no other topics can belong to them.
		Map<String, String> user = TestSupport.newLoggedInUser();
		Topics.addTopic(user.get("uid"), "新用户的话题", Topics.now());
		MyHuati my = Robolectric.buildActivity(MyHuati.class).setup().get();
		ListView list = (ListView) my.findViewById(R.id.my_huati_listview);
		TestSupport.waitFor(() -> TestSupport.adapter(list) != null, "my topics");

		List<String> subjects = new ArrayList<String>();
		for (Map<String, String> row : ((HuatiAdapter) TestSupport.adapter(list)).mList) subjects.add(row.get("subject"));
		// The list holds exactly the one topic this user posted.
		assertEquals(Arrays.asList("新用户的话题"), subjects);
		// With one topic present, the no-data view stays hidden.
		assertEquals(View.GONE, my.findViewById(R.id.my_huati_nodata).getVisibility());
	}
}
