package com.mp.zaipang.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.user.DoFollow;

/**
 * 详情页列表：自带大图头部，随列表滚动渐显标题栏，并管理关注按钮
 */
public class PromotionDetailListView extends ListView implements OnScrollListener {

	protected View headerLayout;
	private ImageView headerImage;

	private ImageView titleImage;
	private TextView title;
	private View divider;
	private ImageView follow;
	private boolean liked = false;

	public PromotionDetailListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 自带的头部放在页面addHeaderView之前
		headerLayout = LayoutInflater.from(context).inflate(
				R.layout.promotion_detail_listview_header, this, false);
		headerImage = (ImageView) headerLayout.findViewById(R.id.pdlh_header_rimage);
		initHeader(headerLayout);
		addHeaderView(headerLayout, null, false);
		setOnScrollListener(this);
	}

	/**
	 * 没有图片轮播：隐藏轮播和圆点
	 */
	protected void initHeader(View header) {
		header.findViewById(R.id.pdlh_header_viewpager).setVisibility(View.GONE);
		header.findViewById(R.id.pdlh_header_refere).setVisibility(View.GONE);
	}

	public ImageView getHeaderView() {
		return headerImage;
	}

	/**
	 * 传入标题栏控件和关注状态。isliked为"1"表示已关注，点击关注按钮切换并提交
	 */
	public void SetData(ImageView titleImage, TextView title, ImageView back,
			ImageView follow, ImageView share, View divider, String isliked,
			final String tid, final String formhash) {
		this.titleImage = titleImage;
		this.title = title;
		this.divider = divider;
		this.follow = follow;
		liked = "1".equals(isliked);
		showFollow();
		follow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				liked = !liked;
				showFollow();
				new DoFollow(getContext(), tid, formhash, liked).execute();
			}
		});
		updateTitle();
	}

	private void showFollow() {
		follow.setImageResource(liked ? R.drawable.followed : R.drawable.follow);
	}

	/**
	 * 标题栏透明度随头部滚出的距离从0变到1
	 */
	private void updateTitle() {
		if (titleImage == null) {
			return;
		}
		float alpha = 1;
		if (getFirstVisiblePosition() == 0) {
			View first = getChildAt(0);
			int range = headerLayout.getHeight() - titleImage.getHeight();
			if (range <= 0) {
				range = headerLayout.getHeight();
			}
			if (first == null || range <= 0) {
				alpha = 0;
			} else {
				alpha = Math.min(1f, Math.max(0f, -first.getTop() / (float) range));
			}
		}
		titleImage.setAlpha(alpha);
		title.setAlpha(alpha);
		divider.setAlpha(alpha);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		updateTitle();
	}
}
