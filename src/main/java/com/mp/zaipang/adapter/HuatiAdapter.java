/*
 * Lists discussion topics, one row per map, and lets the current user delete topics they wrote.
 * The constructor reads the uid from the "userinfo" preferences once. getView binds a badge
 * letter, time, subject, last message and unread marker, then attaches click and long-click
 * handlers. A click clears the unread flag and opens HuatiDetail with the topic's tid. A long
 * click on a topic whose authorid equals the uid opens a shared confirmation dialog, and
 * confirming removes the row and sends the delete request through DoDelete with the constructor's
 * formhash.
 */
package com.mp.zaipang.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.HuatiDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class HuatiAdapter extends BaseAdapter {

	public List<Map<String, String>> mList;
	private LayoutInflater mInflater;
	private Context context;
	private ImageLoader imageLoader;
	private String formhash = "";
	private CommonUtil commonUtil;
	private JSONParser jp;
	private AlertDialog deleteDialog;
	private String uid = "";
	private TextView delete_dialog_text, delete_dialog_cancel,
			delete_dialog_ok;

	public HuatiAdapter(Context context, List<Map<String, String>> list,String formhash) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader = ImageLoader.getInstance();
		commonUtil=new CommonUtil(context);
		jp=new JSONParser(context);
		this.formhash=formhash;
		
		SharedPreferences sharedPreferences=context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		uid=sharedPreferences.getString("uid", "");
		
		// A null or empty list is swapped for a new one, so an empty list given by the caller is
		// not shared and later additions to it won't show here.
		if (list != null && list.size() > 0) {
			this.mList = list;
		} else {
			this.mList = new ArrayList<Map<String, String>>();
		}
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.huati_item, null);

			holder.huati_item_photo = (TextView) convertView
					.findViewById(R.id.huati_item_photo);
			holder.huati_item_time = (TextView) convertView
					.findViewById(R.id.huati_item_time);
			holder.huati_item_title = (TextView) convertView
					.findViewById(R.id.huati_item_title);
			holder.huati_item_message = (TextView) convertView
					.findViewById(R.id.huati_item_message);
			holder.huati_item_new = (ImageView) convertView
					.findViewById(R.id.huati_item_new);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The badge shows the first character of the subject. The length check is needed because
		// substring(0,1) throws on an empty string; an empty subject clears a recycled row's badge.
		if(mList.get(position).get("subject").length()>0){
			holder.huati_item_photo.setText(mList.get(position).get("subject").substring(0,1));
		}else{
			holder.huati_item_photo.setText("");
		}
		// The three text fields pass through Html.fromHtml, so markup and entities in them are
		// rendered rather than shown as source.
		holder.huati_item_time.setText(Html.fromHtml(mList.get(position).get("dateline")));
		holder.huati_item_title.setText(Html.fromHtml(mList.get(position).get("subject")));
		holder.huati_item_message.setText(Html.fromHtml(mList.get(position).get("lastmessage")));
		

		// Both branches set visibility so a recycled row never keeps the marker of the row it
		// showed before.
		if (mList.get(position).get("unread").equals("1")) {
			holder.huati_item_new.setVisibility(View.VISIBLE);
		} else {
			holder.huati_item_new.setVisibility(View.GONE);
		}

		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Writing "0" back into the map keeps the marker hidden when this row is rebound
				// later, not just on the current view.
				if (mList.get(position).get("unread").equals("1")) {
					mList.get(position).put("unread", "0");
					holder.huati_item_new.setVisibility(View.GONE);
				}

				Intent tiezi = new Intent(context, HuatiDetail.class);
				tiezi.putExtra("tid", mList.get(position).get("tid"));
				context.startActivity(tiezi);
			}
		});

		convertView.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {

				// The empty check stops a missing uid from matching an empty authorid.
				if (!uid.equals("")&&uid.equals(mList.get(position).get("authorid"))) {
						showDeleteDialog(position, mList.get(position).get("tid"));
				}
				// Returning true consumes the long press, so the click handler does not also open
				// the topic.
				return true;
			}
		});

		return convertView;
	}

	private void showDeleteDialog(final int position, final String tid) {
		// The dialog and its three views are built once and reused; later calls only show it
		// again.
		if (deleteDialog == null) {
			View delete_dialog = LayoutInflater.from(context).inflate(
					R.layout.delete_dialog, null);
			delete_dialog_text = (TextView) delete_dialog
					.findViewById(R.id.delete_dialog_text);
			delete_dialog_text.setText("确定删除该话题吗");

			delete_dialog_cancel = (TextView) delete_dialog
					.findViewById(R.id.delete_dialog_cancel);

			delete_dialog_ok = (TextView) delete_dialog
					.findViewById(R.id.delete_dialog_ok);

			deleteDialog = commonUtil
					.createAlertDialog(delete_dialog, true);

		} else {
			deleteDialog.show();
		}

		// The listeners are set on every call so they capture this call's position and tid, not
		// those of the first topic offered for deletion.
		delete_dialog_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				deleteDialog.dismiss();
			}
		});

		delete_dialog_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The row leaves mList and the list view refreshes on the UI thread before the
				// background request is started.
				mList.remove(position);
				notifyDataSetChanged();
				new DoDelete().execute(tid);
				deleteDialog.dismiss();
			}
		});
	}

	class DoDelete extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... tid) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A GET that carries the tid and formhash in the query string; the params list stays
			// empty, and doInBackground returns null whatever the response.
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=threaddeletecp&op=delete&tid="+tid[0]+"&formhash="+formhash+"&appflag=1&submitdelete=1";
			jp.makeHttpRequest(url, "GET", params);
			return null;
		}
	}

	private final class ViewHolder {
		private TextView huati_item_photo;
		private TextView huati_item_time;
		private TextView huati_item_title;
		private TextView huati_item_message;
		private ImageView huati_item_new;
	}

}
