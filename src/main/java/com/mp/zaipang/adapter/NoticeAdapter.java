/*
 * Lists notices with a type label, an HTML-rendered subject and time, and a detail button that
 * opens the related order screen with the order id, notice id and notice type. A long press opens
 * a confirmation dialog. Confirming it, when the network is available, starts a background GET
 * that asks the server to delete the notice, and removes the row from the list at once. The delete
 * request carries the formhash given to the constructor and is sent through the JSONParser created
 * there. The dialog is built once and cached, and its buttons are re-bound each time it is shown.
 */
package com.mp.zaipang.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.user.OrderNoPay;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

//消息---------------------------------------------------------------------------------------------------
public class NoticeAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	public List<Map<String, String>> mList;
	private ImageLoader imageLoader;
	/**
	 * Passed in by the constructor and appended unchanged to every delete request URL.
	 */
	private String formhash = "";
	private CommonUtil commonUtil;
	private AlertDialog deleteDialog;
	private TextView alldd_text;
	private TextView alldd_text_ok;
	private TextView alldd_text_cancel;

	public NoticeAdapter(Context context, List<Map<String, String>> pList,
			String formhash) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		this.formhash = formhash;
		commonUtil = new CommonUtil(context);
		// The parser is created here although its field is declared further down; every DoDelete
		// task sends its request through this one instance.
		jp = new JSONParser(context);
		if (pList != null && pList.size() > 0) {
			this.mList = pList;
		} else {
			this.mList = new ArrayList<Map<String, String>>();
		}
	}

	public int getCount() {
		return mList.size();// 返回数组的长度
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.notice_item, null);
			holder.notice_item_type = (TextView) convertView
					.findViewById(R.id.notice_item_type);
			holder.notice_item_message = (TextView) convertView
					.findViewById(R.id.notice_item_message);
			holder.notice_item_time = (TextView) convertView
					.findViewById(R.id.notice_item_time);
			holder.notice_item_detail = (TextView) convertView
					.findViewById(R.id.notice_item_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// "verifiycoupons" has its own type label; other types show the layout's 通知.
		if (mList.get(position).get("type").equals("verifiycoupons")) {
			holder.notice_item_type.setText("消费验券");
		} else {
			holder.notice_item_type.setText("通知");
		}

		// Both the subject and the "datelineapp" time are parsed as HTML before display.
		holder.notice_item_message.setText(Html.fromHtml(mList.get(position).get("subject")));
		holder.notice_item_time.setText(Html.fromHtml(mList.get(position).get(
				"datelineapp")));

		// The detail button uses plain startActivity, so nothing returns to this adapter, and
		// passes the row's "id" and "type" as the notice id and notice type.
		holder.notice_item_detail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, OrderNoPay.class);
				intent.putExtra("orderid", mList.get(position)
						.get("orderid"));
				intent.putExtra("noticeid", mList.get(position).get("id"));
				intent.putExtra("noticetype", mList.get(position).get("type"));
				context.startActivity(intent);
			}
		});
		// Returning false leaves the long press unconsumed by this listener.
		convertView.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				showDeleteDialog(position);
				return false;
			}
		});
		return convertView;
	}

	/**
	 * The dialog and its text views are created only on the first call; the OK listener below is
	 * re-bound on every call so that it deletes the position passed in this time, not the one from
	 * the first call.
	 */
	private void showDeleteDialog(final int position) {
		if (deleteDialog == null) {
			View view = mInflater.inflate(R.layout.delete_dialog, null);
			alldd_text = (TextView) view.findViewById(R.id.delete_dialog_text);
			alldd_text.setText("确定要删除该提醒吗");
			alldd_text_cancel = (TextView) view
					.findViewById(R.id.delete_dialog_cancel);
			alldd_text_ok = (TextView) view.findViewById(R.id.delete_dialog_ok);

			deleteDialog = commonUtil.createAlertDialog(view, true);
		} else
			deleteDialog.show();

		alldd_text_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});

		alldd_text_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the network check fails, nothing is removed and no request is sent; the
				// dialog just closes.
				if (commonUtil.isNetworkAvailable()) {
					// The id and type are read before the row is removed, so the task gets this
					// row's values; the row disappears locally without waiting for the server's
					// answer.
					new DoDelete(mList.get(position).get("id"), mList.get(
							position).get("type")).execute();
					mList.remove(position);
					notifyDataSetChanged();
				}
				deleteDialog.dismiss();
			}
		});
	}

	private String deleteid = "";
	private String deletetype = "";
	private JSONParser jp;

	/**
	 * Sends one delete request per instance with the notice id and type fixed at construction;
	 * execute() passes no arguments, so doInBackground ignores arg0.
	 */
	class DoDelete extends AsyncTask<String, String, String> {

		private String noticeid = "";
		private String noticetype = "";

		public DoDelete(String noticeid, String noticetype) {
			super();
			this.noticeid = noticeid;
			this.noticetype = noticetype;
		}

		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url;
			// For noticeid "12" and type "verifiycoupons" the URL ends
			// "&noticeid=12&noticetype=verifiycoupons&formhash=" plus formhash plus "&appflag=1".
			url = CommonUtil.SERVER_IP
					+ "home.php?mod=spacecp&ac=notice&op=delete"
					+ "&noticeid=" + noticeid + "&noticetype=" + noticetype
					+ "&formhash=" + formhash + "&appflag=1";

			// All values travel in the query string, so the parameter list stays empty; the
			// response is not used and the task always returns null.
			jp.makeHttpRequest(url, "GET", params);

			return null;
		}
	}

	private final class ViewHolder {
		private TextView notice_item_type;
		private TextView notice_item_message;
		private TextView notice_item_time;
		private TextView notice_item_detail;
	}

}
