/*
 * Lets the user pick a stay period on a calendar and hands it back to the caller. The CalendarView
 * runs in multi-select mode, and the arrow icons page it by month and refresh the month label.
 * Each selection is formatted with the shared pattern, turned into a day count by dateCompare and
 * echoed in a text line. Submit returns the start, end and day count as intent extras with result
 * code 666, and refuses while no date has been chosen.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.utils.CalendarView;
import com.mp.zaipang.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CheckTime extends Activity {

	private CalendarView check_time_calendar;
	private ImageView check_time_left;
	private ImageView check_time_right;
	private ImageView check_time_back;
	private TextView check_time_month;
	private TextView check_time_submit;
	/**
	 * One pattern serves both for display and for the strings dateCompare parses back, so the two
	 * must keep the same pattern.
	 */
	private SimpleDateFormat format;
	private TextView check_time_text;
	/**
	 * Empty until the first selection; the submit handler checks it to tell whether a date was
	 * chosen.
	 */
	private String start = "";
	private String end = "";
	private String distance = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_time);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}
	
	private void initAttr(){
		format = new SimpleDateFormat("yyyy年MM月dd日");
		check_time_back = (ImageView)findViewById(R.id.check_time_back);
		check_time_left = (ImageView)findViewById(R.id.check_time_left);
		check_time_right = (ImageView)findViewById(R.id.check_time_right);
		check_time_submit = (TextView) findViewById(R.id.check_time_submit);
		check_time_text = (TextView)findViewById(R.id.check_time_text);
		check_time_month = (TextView)findViewById(R.id.check_time_month);
		check_time_calendar = (CalendarView)findViewById(R.id.check_time_calendar);
		// Multi-select mode is required for the item listener below to record anything.
		check_time_calendar.setSelectMore(true);
		try {
			Date date= format.parse("2015-01-01");
			check_time_calendar.setCalendarData(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The calendar's year-month string is split on "-", and parts 0 and 1 fill the year and
		// month of the label.
		String[] yearMonth = check_time_calendar.getYearAndmonth().split("-");
		check_time_month.setText(yearMonth[0]+"年"+yearMonth[1]+"月");
		check_time_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] yearMonth = check_time_calendar.clickLeftMonth().split("-");
				check_time_month.setText(yearMonth[0]+"年"+yearMonth[1]+"月");
			}
		});
		check_time_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] yearMonth = check_time_calendar.clickRightMonth().split("-");
				check_time_month.setText(yearMonth[0]+"年"+yearMonth[1]+"月");
			}
		});
		check_time_calendar.setOnItemClickListener(new CalendarView.OnItemClickListener() {
			@Override
			public void OnItemClick(Date selectedStartDate, Date selectedEndDate, Date downDate) {
				if(check_time_calendar.isSelectMore()){
					start = format.format(selectedStartDate);
					end = format.format(selectedEndDate);
					try {
						// The arguments are end then start, so the count is the number of days
						// between them. If parsing fails, distance keeps its earlier value.
						distance = dateCompare(end, start);
					} catch (Exception e) {
						e.printStackTrace();
					}
					check_time_text.setText(start+"入住，"+end+"离店,"+"共"+distance+"天");
				}
			}
		});
		check_time_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(start.equals("")){
					
					MyApplication.ShowToast(CheckTime.this, "请选择日期");
					
				}else{
					Intent intent = new Intent();  
			        intent.putExtra("start", start);  
			        intent.putExtra("end", end);  
			        intent.putExtra("distance", distance);  
			        // Values reach the caller only through this branch; closing with the back icon
			        // or back key returns nothing.
			        setResult(666, intent);  
			        finish();  
			        overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				}
			}
		});
		check_time_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
	}
	
	/**
	 * Returns ds minus de in whole days: both strings are parsed with the display pattern, and the
	 * millisecond gap is divided by 86,400,000 with truncation. For example, ds 2015年03月04日 and de
	 * 2015年03月01日 are 259,200,000 ms apart, which gives 3.
	 */
	private String dateCompare(String ds, String de) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		Date d1 = sdf.parse(ds);
		Date d2 = sdf.parse(de);
		long s = (d1.getTime() - d2.getTime()) / (1000 * 60 * 60 * 24);
		return s+"";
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
}
