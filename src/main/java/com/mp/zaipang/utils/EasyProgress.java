package com.mp.zaipang.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载进度：一段转动的圆弧，布局里默认可见，页面加载完后由页面隐藏
 */
public class EasyProgress extends View {

	private Paint paint;
	private RectF oval = new RectF();
	private int angle = 0;

	private Runnable turn = new Runnable() {
		@Override
		public void run() {
			angle = (angle + 30) % 360;
			invalidate();
			if (getVisibility() == View.VISIBLE && getWindowToken() != null) {
				postDelayed(turn, 80);
			}
		}
	};

	public EasyProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#ff8101"));
		paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content 时取40dp见方
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(resolveSize(size, widthMeasureSpec),
				resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = paint.getStrokeWidth();
		int size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2 + stroke;
		float top = (getHeight() - size) / 2 + stroke;
		oval.set(left, top, left + size - 2 * stroke, top + size - 2 * stroke);
		canvas.drawArc(oval, angle, 270, false, paint);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		restart();
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(turn);
		super.onDetachedFromWindow();
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		restart();
	}

	/**
	 * 可见时转动，隐藏后停止
	 */
	private void restart() {
		removeCallbacks(turn);
		if (getVisibility() == View.VISIBLE && getWindowToken() != null) {
			postDelayed(turn, 80);
		}
	}
}
