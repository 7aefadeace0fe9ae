/*
 * Tests the user's own pages, My and MyInfo, against the stub server. My shows a login/register
 * block when nobody is logged in and the user's name and card status when someone is. MyInfo loads
 * the profile from the user's server record and saves edits back to it. It refuses a birthday that
 * is not in the past. Its avatar flows are also tested. A gallery pick goes through a crop into
 * the shared temp file and is uploaded; a camera shot writes that temp file with no result intent.
 * A selection handed to My also goes through the crop. The helpers fake these outside apps by
 * writing JPEG bytes of a solid colour into the temp file before delivering each result. The
 * colour tells the uploads apart: the server's copy at the user's avatar path shows which picture
 * arrived last. The last test ends the session by clearing cookies and expects the upload to fail
 * with a toast, leaving the earlier avatar in place.
 */
package com.mp.zaipang.account;

import static com.mp.zaipang.TestSupport.clickForToast;
import static com.mp.zaipang.TestSupport.next;
import static com.mp.zaipang.TestSupport.text;
import static com.mp.zaipang.TestSupport.type;
import static com.mp.zaipang.TestSupport.waitForAsyncTasks;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;

import com.mp.zaipang.R;
import com.mp.zaipang.TestSupport;
import com.mp.zaipang.user.Login;
import com.mp.zaipang.user.My;
import com.mp.zaipang.user.MyInfo;
import com.mp.zaipang.user.RegisterOne;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.MyApplication;
import com.mp.zaipang.utils.UploadImageUtils;

import stubserver.State;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyTest {

	private Activity myInfo() {
		Activity info = Robolectric.buildActivity(MyInfo.class).setup().get();
		// Lets the profile load finish before the test touches the page.
		waitForAsyncTasks();
		return info;
	}

	/** Picks that date in MyInfo's birthday dialog and presses 确定. */
	private void pickBirthday(Activity info, int year, int month, int day) {
		info.findViewById(R.id.my_info_birthday).performClick();
		// The picker takes zero-based months, so the month argument is lowered by one before
		// updateDate: February, given as 2, becomes 1.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.datepicker2)).updateDate(year, month - 1, day);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work that the positive button posted, so the chosen date or the
		// refusal toast is in place on return.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds a 64×64 JPEG of one solid colour; different colours give different bytes, so each
	 * upload can be recognised on the server.
	 */
	private static byte[] jpeg(Color color) throws Exception {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 64; y++) {
			for (int x = 0; x < 64; x++) img.setRGB(x, y, color.getRGB());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** MyInfo's camera: the photo and then the crop write the picture into the temp file; neither hands back an intent. */
	private void takeAvatar(Activity info, byte[] picture) throws Exception {
		info.findViewById(R.id.my_info_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.upload_photo_pop_camera).performClick();
		// The same temp file that MyInfo hands to the camera and the crop, so bytes written here
		// are what the app reads.
		File temp = new UploadImageUtils().getTempFile();
		Files.write(temp.toPath(), picture);
		// The camera result carries no intent, so the app must read the picture from the temp file
		// written just before.
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		// Written again before the crop result, so the crop stage also finds the picture in the
		// temp file.
		Files.write(temp.toPath(), picture);
		shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
	}

	private static void waitForAvatar(Map<String, String> user, byte[] avatar) {
		// Polls the stub server's stored files at the user's avatar path until they hold exactly
		// these bytes.
		TestSupport.waitFor(() -> Arrays.equals(avatar, StubServer.state().files.get(State.avatarPath(user.get("uid")))), "the upload");
	}

	@Test
	public void headerShowsTheLoginBlockOrTheUserAndRefreshesTheCardStatus() throws Exception {
		// Only the server is started and no user is logged in, so the header shows the login
		// block.
		TestSupport.startServer();
		My my = Robolectric.buildActivity(My.class).setup().get();
		assertEquals(View.VISIBLE, my.findViewById(R.id.my_nologin_layout).getVisibility());
		assertEquals(View.GONE, my.findViewById(R.id.my_name).getVisibility());
		my.findViewById(R.id.my_login).performClick();
		next(my, Login.class);
		my.findViewById(R.id.my_register).performClick();
		next(my, RegisterOne.class);

		// After logging a user in, My is built anew so that its header reads the new login state.
		Map<String, String> user = TestSupport.newLoggedInUser();
		TestSupport.newCard(user, true);
		my = Robolectric.buildActivity(My.class).setup().get();
		assertEquals(View.GONE, my.findViewById(R.id.my_nologin_layout).getVisibility());
		assertEquals(user.get("username"), text(my, R.id.my_name));
		TestSupport.waitFor(() -> TestSupport.cardStatus().equals("1"), "the card status");
	}

	@Test
	public void editedProfileIsSavedOnTheServer() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		// The map is the server's record of the user: values put here are what MyInfo then loads,
		// as the wait below shows.
		user.put("realname", "赵六");
		user.put("gender", "1");
		user.put("birthyear", "1990");
		user.put("birthmonth", "5");
		user.put("birthday", "18");
		My my = Robolectric.buildActivity(My.class).setup().get();
		my.findViewById(R.id.my_user_layout).performClick();
		Activity info = TestSupport.start(next(my, MyInfo.class));
		TestSupport.waitFor(() -> text(info, R.id.my_info_realname).equals("赵六"), "the profile");
		// Gender "1" is shown as 男, and the birth parts are shown as year年month月day日.
		assertEquals("男|1990年5月18日", text(info, R.id.my_info_sex) + "|" + text(info, R.id.my_info_birthday));

		info.findViewById(R.id.my_info_sex).performClick();
		// Choosing women stores gender "2", as the final check shows.
		ShadowDialog.getLatestDialog().findViewById(R.id.my_info_sex_dialog_women).performClick();
		pickBirthday(info, 1991, 2, 3);
		type(info, R.id.my_info_realname, "赵小六");
		type(info, R.id.my_info_company, "新乡六号店");
		clickForToast(info, R.id.my_info_save, "保存成功");

		// A successful save closes MyInfo.
		assertTrue(info.isFinishing());
		assertEquals("赵小六|新乡六号店|2|1991-2-3", user.get("realname") + "|" + user.get("company") + "|" + user.get("gender") + "|"
				+ user.get("birthyear") + "-" + user.get("birthmonth") + "-" + user.get("birthday"));
	}

	@Test
	public void birthdayNotInThePastIsRefused() throws Exception {
		TestSupport.newLoggedInUser();
		Activity info = myInfo();
		// Clears earlier toasts so that the one read below can only come from the date pick.
		ShadowToast.reset();
		Calendar today = Calendar.getInstance();
		// Calendar months are zero-based, so one is added to match pickBirthday's one-based month;
		// today itself counts as not in the past.
		pickBirthday(info, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
		assertEquals("时间选择不正确", ShadowToast.getTextOfLatestToast());
		// The refused date is not written into the birthday field.
		assertEquals("", text(info, R.id.my_info_birthday));
	}

	@Test
	public void avatarFromTheGalleryIsCroppedUploadedAndServed() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		Activity info = myInfo();
		info.findViewById(R.id.my_info_photo).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.upload_photo_pop_album).performClick();

		// the gallery hands back a picture
		ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
		// The album choice asks the system for content with ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		File picture = new File(info.getExternalFilesDir(null), "picked.jpg");
		Files.write(picture.toPath(), jpeg(Color.RED));
		// The gallery's answer is a file Uri of a red picture.
		shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// the crop app writes its square into the temp file that it is given
		ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
		// The crop is asked to work on the very file that the gallery returned.
		assertEquals("com.android.camera.action.CROP " + picture.getPath(), crop.intent.getAction() + " " + crop.intent.getData().getPath());
		Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File temp = new UploadImageUtils().getTempFile();
		// The crop's output is the shared temp file, so its result is read from there.
		assertEquals(temp.getPath(), output.getPath());
		// Blue differs from the red pick, so matching served bytes prove the crop result, not the
		// original, was uploaded.
		byte[] cropped = jpeg(Color.BLUE);
		Files.write(temp.toPath(), cropped);
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));

		TestSupport.waitFor(() -> StubServer.state().files.containsKey(State.avatarPath(user.get("uid"))), "the upload");
		byte[] served;
		// Fetches the avatar through the app's own image URL for the "middle" size, as served by
		// the stub server.
		try (InputStream in = new URL(new CommonUtil(info).getImageUrl(user.get("uid"), "middle")).openStream()) {
			served = in.readAllBytes();
		}
		assertArrayEquals(cropped, served);
	}

	@Test
	public void avatarCroppedWithoutAResultIntentIsUploadedAndAFailedUploadIsTold() throws Exception {
		Map<String, String> user = TestSupport.newLoggedInUser();
		Activity info = myInfo();
		byte[] blue = jpeg(Color.BLUE);
		// Camera path first: blue is taken and uploaded.
		takeAvatar(info, blue);
		waitForAvatar(user, blue);

		// My: a picture picked in the album goes to the crop, which writes its square and hands back no intent
		File picture = new File(info.getExternalFilesDir(null), "picked.jpg");
		Files.write(picture.toPath(), jpeg(Color.RED));
		// A static selected-image list, each entry a map with a "path" key; My picks it up on
		// setup and starts the crop, as the next lines check.
		MyApplication.mSelectedImage = new ArrayList<>();
		MyApplication.mSelectedImage.add(Collections.singletonMap("path", picture.getPath()));
		My my = Robolectric.buildActivity(My.class).setup().get();
		ShadowActivity.IntentForResult crop = shadowOf(my).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		byte[] green = jpeg(Color.GREEN);
		Files.write(new UploadImageUtils().getTempFile().toPath(), green);
		// The crop hands back no intent, so My must read the green picture from the temp file.
		shadowOf(my).receiveResult(crop.intent, Activity.RESULT_OK, null);
		waitForAvatar(user, green);

		// the session has ended meanwhile: the server refuses the upload, and MyInfo says so
		((MyApplication) info.getApplication()).getCookies().clear();
		ShadowToast.reset();
		takeAvatar(info, blue);
		TestSupport.waitForToast("头像上传失败");
		// The refused blue upload did not replace the green avatar on the server.
		assertArrayEquals(green, StubServer.state().files.get(State.avatarPath(user.get("uid"))));
	}
}
