/*
 * Starts the stub server, opens the Other screen with a uid and a username as Intent extras, and
 * checks that the name, the avatar and the back button follow those extras.
 */
package com.mp.zaipang.topics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.Other;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OtherTest {

	@Test
	public void otherShowsTheUserOfItsExtras() throws Exception {
		TestSupport.startServer();
		Other other = Robolectric.buildActivity(Other.class, new Intent().putExtra("uid", "2").putExtra("username", "王芳")).setup().get();

		assertEquals("王芳", ((TextView) other.findViewById(R.id.other_name)).getText().toString());
		ImageView photo = (ImageView) other.findViewById(R.id.other_photo);
		// The photo view's tag is the avatar URL built from the uid extra at middle size, so uid 2
		// gives uid=2 in the query.
		assertEquals(StubServer.HOST + "/uc_server/avatar.php?uid=2&size=middle", photo.getTag());
		// The avatar arrives from the stub server later, so the test waits for a bitmap drawable
		// instead of checking at once.
		TestSupport.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable, "the avatar");

		other.findViewById(R.id.other_back).performClick();
		assertTrue(other.isFinishing());
	}
}
