/*
 * Shows a list of images full screen, one per page, and lets the user swipe between them. It reads
 * the image list and the start page from the intent. ImagePagerAdapter builds one ImageView per
 * page and fills it through the shared ImageLoader. The page-change listener and the end of
 * onCreate keep the "current/total" indicator in step with the pager. The "image_urls" extra must
 * be present, because getCount and the indicator read urls.length.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.imageloader.ImageLoader;
import com.umeng.analytics.MobclickAgent;

/**
 * 图片浏览：全屏逐页显示 image_urls（网址或本地路径），从 image_index 开始，下方显示"当前/总数"。
 * CommonUtil.imageBrower opens it.
 */
public class ImagePagerActivity extends Activity {

	private ViewPager pager;

	private TextView indicator;

	private String[] urls;

	private ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_detail_pager);
		overridePendingTransition(R.anim.alpha_none_have, R.anim.alpha_have_have);
		imageLoader = ImageLoader.getInstance();

		// A missing "image_index" opens the first page.
		int index = getIntent().getIntExtra("image_index", 0);
		urls = getIntent().getStringArrayExtra("image_urls");

		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);
		pager.setAdapter(new ImagePagerAdapter());
		// Only onPageSelected does work: it refreshes the indicator after each swipe.
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Positions count from 0 and the text counts from 1, so position 2 of 5 urls shows
				// "3/5".
				indicator.setText((position + 1) + "/" + urls.length);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// The indicator is set directly from getCurrentItem here, so it shows a value even when no
		// page-selected callback fires, as when index is 0 and the pager is already there.
		pager.setCurrentItem(index);
		indicator.setText((pager.getCurrentItem() + 1) + "/" + urls.length);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.alpha_have_none);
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

	/**
	 * Each page is a new full-size ImageView that is added to the container and returned as the
	 * page's key object. destroyItem removes it again, and isViewFromObject matches a view against
	 * that key by identity.
	 */
	class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ImagePagerActivity.this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// loadImage sets the view's tag to this url first, so a late result for another url is
			// not drawn on this page.
			imageLoader.loadImage(urls[position], imageView, true);
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
