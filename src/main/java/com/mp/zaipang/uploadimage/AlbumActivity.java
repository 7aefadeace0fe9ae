/*
 * Lists the device's images in a grid, newest first, and returns the one the user taps. GetImages
 * queries MediaStore on a background thread and swaps its result into imageList. AlbumAdapter then
 * shows thumbnails through the shared ImageLoader. The grid starts empty until the query finishes,
 * because getCount reads imageList.
 */
package com.mp.zaipang.uploadimage;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册：列出手机里的图片，点一张即选中并返回。
 * The pick goes back through MyApplication.mSelectedImage as one map with "path", "name" and
 * "size"; My and HuatiDetail read it in their onResume.
 */
public class AlbumActivity extends Activity {

	private GridView album_gridview;

	private AlbumAdapter albumAdapter;

	// 图片列表
	private List<Map<String, Object>> imageList;

	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();

		// The media query runs off the main thread. Until it finishes, the grid shows nothing and
		// cannot be tapped.
		new GetImages().execute();
	}

	private void initAttr() {
		imageList = new ArrayList<Map<String, Object>>();
		imageLoader = ImageLoader.getInstance();
		album_gridview = (GridView) findViewById(R.id.album_gridview);
		albumAdapter = new AlbumAdapter();
		album_gridview.setAdapter(albumAdapter);

		album_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every pick builds a new one-item list, so a previous selection is replaced and
				// not added to.
				List<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
				selected.add(imageList.get(position));
				MyApplication.mSelectedImage = selected;
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	// 读取媒体库中的图片，最新的在前
	class GetImages extends AsyncTask<String, String, List<Map<String, Object>>> {

		@Override
		protected List<Map<String, Object>> doInBackground(String... params) {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// Only the file path, display name and byte size are read, sorted by DATE_MODIFIED
			// descending.
			Cursor cursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.DISPLAY_NAME,
							MediaStore.Images.Media.SIZE }, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " desc");
			// A null cursor yields an empty list and so an empty grid.
			if (cursor == null) {
				return list;
			}
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			int nameIndex = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			int sizeIndex = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
			while (cursor.moveToNext()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("path", cursor.getString(dataIndex));
				map.put("name", cursor.getString(nameIndex));
				// The size is stored as a decimal string, like the other two values.
				map.put("size", String.valueOf(cursor.getLong(sizeIndex)));
				list.add(map);
			}
			cursor.close();
			return list;
		}

		@Override
		protected void onPostExecute(List<Map<String, Object>> result) {
			super.onPostExecute(result);
			// The list is swapped and the adapter notified on the main thread, so getCount and
			// getView never see a list in the middle of being built.
			imageList = result;
			albumAdapter.notifyDataSetChanged();
		}
	}

	class AlbumAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView album_grid_item_image;
			if (convertView == null) {
				convertView = LayoutInflater.from(AlbumActivity.this).inflate(
						R.layout.album_grid_item, null);
				album_grid_item_image = (ImageView) convertView
						.findViewById(R.id.album_grid_item_image);
				// The cell's tag holds its ImageView. The ImageView's own tag holds the url last
				// requested by ImageLoader, and the placeholder check below reads that tag.
				convertView.setTag(album_grid_item_image);
			} else {
				album_grid_item_image = (ImageView) convertView.getTag();
			}
			String path = imageList.get(position).get("path").toString();
			// A recycled cell shows the placeholder until its own picture is loaded.
			if (!path.equals(album_grid_item_image.getTag())) {
				album_grid_item_image.setImageResource(R.drawable.empty_photo);
			}
			// Even when the path matches the old tag, loadImage is called again; it draws straight
			// from the memory cache when it can.
			imageLoader.loadImage(path, album_grid_item_image, true);
			return convertView;
		}
	}
}
