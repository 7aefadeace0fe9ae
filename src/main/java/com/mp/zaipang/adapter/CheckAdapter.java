/*
 * Turns a list of string maps into rows for an Android list view, each showing an image, an
 * HTML-rendered subject, an address, an optional discount label and an optional full-reduction
 * label. Two public flags shape the rows: buyState hides the buy button, and selectState shows a
 * toggle icon and makes a row tap flip that entry's "select" value instead of opening CheckDetail.
 * The buy button opens DoCheck only when the "cardstatus" preferences hold status "1"; otherwise
 * it shows a binding prompt that is built once and then reused.
 */
package com.mp.zaipang.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.zaipang.CheckDetail;
import com.mp.zaipang.DoCheck;
import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.user.MyCardNo;
import com.mp.zaipang.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckAdapter extends BaseAdapter{
	private Context context;
	public List<Map<String, String>> mList;
	private ImageLoader imageLoader;
	/**
	 * Read only when a row is first inflated, so changing it later affects new rows but not
	 * recycled ones.
	 */
	public boolean buyState=false;
	public boolean selectState=false;
	private LayoutInflater mInflater;
	private CommonUtil commonUtil;
	private AlertDialog cardDialog;
	private TextView delete_dialog_text,delete_dialog_cancel,delete_dialog_ok;
	public CheckAdapter(Context context, List<Map<String, String>> list){
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		imageLoader=ImageLoader.getInstance();
		commonUtil=new CommonUtil(context);
		// A null or empty list is replaced with a new empty list so getCount never dereferences
		// null; the caller's empty list is not kept, so items added to it later are not seen here,
		// while items added to mList are.
		if(list!=null&&list.size()>0){
			this.mList = list;
		}else{
			this.mList=new ArrayList<Map<String,String>>();
		}
	}
	@Override
	public int getCount() {
		return this.mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids are not stable across list changes.
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder itemHolder;
		if (convertView == null) {
			itemHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.check_item, null);
			itemHolder.check_item_select=(ImageView)convertView.findViewById(R.id.check_item_select);
			itemHolder.check_item_image = (ImageView)convertView.findViewById(R.id.check_item_image);
			itemHolder.check_item_name = (TextView)convertView.findViewById(R.id.check_item_name);
			itemHolder.check_item_buy = (TextView)convertView.findViewById(R.id.check_item_buy);
			itemHolder.check_item_addr = (TextView)convertView.findViewById(R.id.check_item_addr);
			itemHolder.check_item_discount = (TextView)convertView.findViewById(R.id.check_item_discount);//shopdiscount
			itemHolder.check_item_fullduc = (TextView)convertView.findViewById(R.id.check_item_fullduc);//full  reduction status
			if(buyState){
				itemHolder.check_item_buy.setVisibility(View.GONE);
			}
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ViewHolder) convertView.getTag();
		}
		// Visibility is set on every bind in both branches so a recycled row never keeps the
		// previous row's select state.
		if(selectState){
			itemHolder.check_item_select.setVisibility(View.VISIBLE);
			// With selectState on, every entry must hold a "select" key; a missing key makes
			// equals throw a NullPointerException, and the same holds below for "shopdiscount" and
			// "status".
			if(mList.get(position).get("select").equals("1")){
				itemHolder.check_item_select.setImageResource(R.drawable.album_selected);
			}else{
				itemHolder.check_item_select.setImageResource(R.drawable.album_selecte);
			}
		}else{
			itemHolder.check_item_select.setVisibility(View.GONE);
		}
		
		// A recycled row whose image tag is missing or differs from this entry's "image" URL first
		// shows the placeholder, so the previous row's picture is not left on screen while
		// loadImage runs.
		if (itemHolder.check_item_image.getTag() == null || !itemHolder.check_item_image.getTag().toString().equals(mList.get(position).get("image"))) {
			itemHolder.check_item_image.setImageResource(R.drawable.empty_photo);
		}
		imageLoader.loadImage(mList.get(position).get("image"), itemHolder.check_item_image, true);
		itemHolder.check_item_name.setText(Html.fromHtml(mList.get(position).get("subject")));
		itemHolder.check_item_addr.setText(mList.get(position).get("shopaddress"));
		// "", "0" and "0.0" all hide the label; a value such as "8.5" shows "8.5 折".
		if(mList.get(position).get("shopdiscount").equals("")||mList.get(position).get("shopdiscount").equals("0")||mList.get(position).get("shopdiscount").equals("0.0")){
			itemHolder.check_item_discount.setVisibility(View.GONE); //shopdiscount
		}else{
			itemHolder.check_item_discount.setVisibility(View.VISIBLE);
			itemHolder.check_item_discount.setText(mList.get(position).get("shopdiscount")+" 折");
		}
		// For a non-zero status, full "100" and reduction "20" give "满 100元 减 20元".
		if(mList.get(position).get("status").equals("")||mList.get(position).get("status").equals("0")){
			itemHolder.check_item_fullduc.setVisibility(View.GONE);
		}else{
			itemHolder.check_item_fullduc.setVisibility(View.VISIBLE);
			itemHolder.check_item_fullduc.setText("满 "+mList.get(position).get("full") +"元 减 "+mList.get(position).get("reduction")+"元");
		}
		
		// Listeners are reassigned on every bind so a recycled view captures the current position
		// and holder, not those of the row it first showed.
		itemHolder.check_item_buy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(context.getSharedPreferences("cardstatus", Context.MODE_PRIVATE).getString("status", "0").equals("1")){
					Intent detailIntent=new Intent(context, DoCheck.class);
					detailIntent.putExtra("tid", mList.get(position).get("tid"));
					context.startActivity(detailIntent);
				}else{
					showCardDialog();
				}
			}
		});
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectState){
					// Changes the map entry in place and updates only this row's icon, with no
					// notifyDataSetChanged, so callers reading mList see the new value.
					if(mList.get(position).get("select").equals("1")){
						mList.get(position).put("select", "0");
						itemHolder.check_item_select.setImageResource(R.drawable.album_selecte);
					}else{
						mList.get(position).put("select", "1");
						itemHolder.check_item_select.setImageResource(R.drawable.album_selected);
					}
				}else{
					Intent detailIntent=new Intent(context, CheckDetail.class);
					detailIntent.putExtra("tid", mList.get(position).get("tid"));
					context.startActivity(detailIntent);
				}
				
				
			}
		});
		return convertView;
	}
	/**
	 * The first call builds the dialog through createAlertDialog and stores it together with its
	 * text views; later calls only call show() on the stored dialog.
	 */
	private void showCardDialog() {
    	if(cardDialog==null){
    		View rootView = LayoutInflater.from(context).inflate(R.layout.delete_dialog, null);
            delete_dialog_text=(TextView)rootView.findViewById(R.id.delete_dialog_text);
            delete_dialog_text.setText("你还没有绑定一卡通，是否去绑定？");
            delete_dialog_cancel = (TextView)rootView.findViewById(R.id.delete_dialog_cancel);
            delete_dialog_cancel.setText("否");
            delete_dialog_ok = (TextView)rootView.findViewById(R.id.delete_dialog_ok);
            delete_dialog_ok.setText("去绑定");
            cardDialog = commonUtil.createAlertDialog(rootView, true);
    	}else{
    		cardDialog.show();
    	}
        // Both buttons are given new listeners on every call; they use the cardDialog field, which
        // is set by the time a click can happen.
        delete_dialog_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	cardDialog.dismiss();
            }
        });
        delete_dialog_ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Opens the card binding screen, then closes the prompt.
            	context.startActivity(new Intent(context, MyCardNo.class));
            	cardDialog.dismiss();
            }
        });
    }
	/**
	 * Caches a row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private final class ViewHolder {
	        private ImageView check_item_image,check_item_select;
	        private TextView check_item_name,check_item_buy,check_item_addr,check_item_discount,check_item_fullduc;
	}
}
