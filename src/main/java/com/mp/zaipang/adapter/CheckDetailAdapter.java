/*
 * Shows one offer row per string map and a room detail dialog with a service list and an image
 * pager. getView binds each map to a cached ViewHolder, setting visibility, prices, stock label
 * and button state. The buy button reads the stored card binding flag when clicked and either
 * opens PayOrder or shows the binding prompt from showCardDialog. showRoomDialog builds its dialog
 * views once and starts GetRoomDetail, which fetches JSON for a tid in the background and in
 * onPostExecute fills those same view fields. The task, the pager listener and the dialog share
 * those fields and cdrdPage, so showRoomDialog must run before the task uses them.
 */
package com.mp.zaipang.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mp.zaipang.HotelDetail;
import com.mp.zaipang.PayOrder;
import com.mp.zaipang.PromotionDetail;
import com.mp.zaipang.R;
import com.mp.zaipang.imageloader.ImageLoader;
import com.mp.zaipang.user.MyCardNo;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getView calls equals on the values of type, image, extprice, status, numbers,
 * cardsegmentlimitpermit, detail, countleft and promotiontype, so each map in mList must hold all
 * of these keys with non-null values.
 */
public class CheckDetailAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    private Context context;
    private ImageLoader imageLoader;
    private CommonUtil commonUtil ;
    /**
     * The list passed to the constructor is stored here by reference, unless it was null or empty.
     */
    public List<Map<String, String>> mList;
    private JSONParser jp;
    private AlertDialog roomDialog,cardDialog;
    /**
     * Usable row width in pixels. GetRoomDetail uses a third of it as the limit for a service
     * description that shares a line with another.
     */
    private int width = 0;
    /**
     * Taken once in the constructor and used only for the button colours in getView. The click
     * handler reads the preference again, so a card bound later still takes effect when clicked.
     */
    private String cardStatus = "";
    private ViewPager cdrd_viewpager;
    private LinearLayout cdrd_layout;
    private TextView cdrd_title,cdrd_price,cdrd_buy,cdrd_page;
    /**
     * Image count as text, written by GetRoomDetail and read by the page listener to build labels
     * such as "2/5".
     */
    private String cdrdPage = "0";
    private ImageView cdrd_back;
    //提示
    private TextView
            delete_dialog_cancel1,//取消
            delete_dialog_ok1,//确定
            delete_dialog_text1;//提示文字

    /**
     * The context must be an Activity, because the constructor casts it to get the window manager
     * for the screen metrics.
     */
    @SuppressWarnings("deprecation")
    public CheckDetailAdapter(Context mContext,List<Map<String, String>> pList) {
        this.mInflater = LayoutInflater.from(mContext);
        context = mContext;
        imageLoader = ImageLoader.getInstance();
        commonUtil = new CommonUtil(context);
        jp = new JSONParser(context);

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        // For example, a screen 1080 px wide where dip2px turns 20 dp into 60 px gives a width of
        // 1020.
        width = mDisplayMetrics.widthPixels - CommonUtil.dip2px(context, 20);
        SharedPreferences cardsp = context.getSharedPreferences("cardstatus", Context.MODE_PRIVATE);
        cardStatus = cardsp.getString("status", "0");// 0未绑定 1已绑定

        // A null or empty list is replaced by a new empty list, so getCount and getItem never
        // dereference null.
        if (pList!= null && pList.size() > 0)
            mList = pList;
        else
            mList = new ArrayList<Map<String, String>>();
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
        // Rows have no ids of their own, so the position is used as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row view is inflated only when none is recycled. Otherwise the holder stored in
        // its tag is reused, so every branch below must set visibility and text again for the
        // current map.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.check_detail_item, null);
            holder.check_detail_item_title = (TextView)convertView.findViewById(R.id.check_detail_item_title);
            holder.check_detail_item_message = (TextView)convertView.findViewById(R.id.check_detail_item_message);
            holder.check_detail_item_button = (TextView)convertView.findViewById(R.id.check_detail_item_button);
            holder.check_detail_item_price = (TextView)convertView.findViewById(R.id.check_detail_item_price);
            holder.check_detail_item_oldprice = (TextView)convertView.findViewById(R.id.check_detail_item_oldprice);
            holder.check_detail_item_title_view = convertView.findViewById(R.id.check_detail_item_title_view);
            holder.check_detail_item_image = (ImageView)convertView.findViewById(R.id.check_detail_item_image);
            // The strike-through flag lives on the view's paint, so setting it once at inflation
            // also covers every later reuse of the row.
            holder.check_detail_item_oldprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            holder.check_detail_item_surplus = (TextView)convertView.findViewById(R.id.check_detail_item_surplus);
            holder.check_detail_item_numbers_layout = (LinearLayout)convertView.findViewById(R.id.check_detail_item_numbers_layout);
            holder.check_detail_item_numbers = (TextView)convertView.findViewById(R.id.check_detail_item_numbers);
            holder.check_detail_item_title_layout = (LinearLayout)convertView.findViewById(R.id.check_detail_item_title_layout);
            holder.check_detail_item_title_name = (TextView)convertView.findViewById(R.id.check_detail_item_title_name);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The header is shown only for a non-empty type, which also keeps substring(0,1) from
        // failing. Only the first characters "精" and "预" get a background; any other first
        // character keeps whatever background the view already had.
        if (!mList.get(position).get("type").equals("")) {
            holder.check_detail_item_title_layout.setVisibility(View.VISIBLE);
            holder.check_detail_item_title_view.setVisibility(View.VISIBLE);
            holder.check_detail_item_title.setText(mList.get(position).get("type") + "（" + mList.get(position).get("count") + "）");

            String typeOne = mList.get(position).get("type").substring(0,1);
            holder.check_detail_item_title_name.setText(typeOne);
            if (typeOne.equals("精")) {
                holder.check_detail_item_title_name.setBackgroundResource(R.drawable.bg_orange_radiu5);
            } else if (typeOne.equals("预")) {
                holder.check_detail_item_title_name.setBackgroundResource(R.drawable.bg_cyan_radiu5);
            }
        } else {
            holder.check_detail_item_title_layout.setVisibility(View.GONE);
            holder.check_detail_item_title_view.setVisibility(View.GONE);
        }

        if (!mList.get(position).get("image").equals("")) {
            holder.check_detail_item_image.setVisibility(View.VISIBLE);

            // The placeholder is set only when the view's tag does not match this URL. A recycled
            // view whose tag already matches keeps its current image while loadImage runs.
            if(holder.check_detail_item_image.getTag()==null || !holder.check_detail_item_image.getTag().toString().equals(mList.get(position).get("image")))
                holder.check_detail_item_image.setImageResource(R.drawable.empty_photo);
            imageLoader.loadImage(mList.get(position).get("image"), holder.check_detail_item_image, true);
        } else {
            holder.check_detail_item_image.setVisibility(View.GONE);
        }
        holder.check_detail_item_message.setText(mList.get(position).get("subject"));
        // The old price is hidden for "0.00", "0", an empty string, or a value equal to the
        // discounted price. For example, extprice "128.00" with extpricediscount "98.00" shows a
        // struck-through ￥128.00 next to ￥98.00.
        if (mList.get(position).get("extprice").equals("0.00") || mList.get(position).get("extprice").equals("") || mList.get(position).get("extprice").equals("0") || mList.get(position).get("extprice").equals(mList.get(position).get("extpricediscount"))) {
            holder.check_detail_item_oldprice.setVisibility(View.GONE);
        } else {
            holder.check_detail_item_oldprice.setVisibility(View.VISIBLE);
            holder.check_detail_item_oldprice.setText("￥" + mList.get(position).get("extprice"));
        }
        holder.check_detail_item_price.setText("￥" + mList.get(position).get("extpricediscount"));
        // The numbers block appears only when status is "1" and numbers is non-empty.
        if (mList.get(position).get("status").equals("1") && !mList.get(position).get("numbers").equals("")) {
            holder.check_detail_item_numbers_layout.setVisibility(View.VISIBLE);
            holder.check_detail_item_numbers.setText(mList.get(position).get("numbers"));
        } else {
            holder.check_detail_item_numbers_layout.setVisibility(View.GONE);
        }

        // When the card is bound, cardsegmentlimitpermit decides if the button is enabled. When it
        // is not bound, the button stays enabled so a click can reach the binding prompt.
        if (cardStatus.equals("1")) {
            if (mList.get(position).get("cardsegmentlimitpermit").equals("1")) {
                holder.check_detail_item_button.setEnabled(true);
                holder.check_detail_item_button.setBackgroundColor(context.getResources().getColor(R.color.orange));
            } else {
                holder.check_detail_item_button.setEnabled(false);
                holder.check_detail_item_button.setBackgroundColor(context.getResources().getColor(R.color.bg_buy_gray));
            }
        } else {
            holder.check_detail_item_button.setEnabled(true);
            holder.check_detail_item_button.setBackgroundColor(context.getResources().getColor(R.color.orange));
        }

        // This block runs after the card block, so a sold-out state overrides it. A countleft of
        // "-1" shows no stock label, "0" disables the button as sold out, and any other value such
        // as "3" shows "仅剩3份".
        if (mList.get(position).get("detail").equals("房间")) {
            holder.check_detail_item_surplus.setVisibility(View.GONE);
            holder.check_detail_item_button.setText(mList.get(position).get("do"));
        } else {
            if (mList.get(position).get("countleft").equals("-1")) {
                holder.check_detail_item_surplus.setVisibility(View.GONE);
                holder.check_detail_item_button.setText(mList.get(position).get("do"));
            } else if (mList.get(position).get("countleft").equals("0")) {
                holder.check_detail_item_surplus.setVisibility(View.VISIBLE);
                holder.check_detail_item_surplus.setText("已结束");
                holder.check_detail_item_surplus.setBackgroundResource(R.drawable.bg_22551291_radiu90);
                holder.check_detail_item_button.setEnabled(false);
                holder.check_detail_item_button.setBackgroundColor(context.getResources().getColor(R.color.bg_buy_gray));
                holder.check_detail_item_button.setText("已售完");
            } else {
                holder.check_detail_item_surplus.setVisibility(View.VISIBLE);
                holder.check_detail_item_surplus.setText("仅剩" + mList.get(position).get("countleft") + "份");
                holder.check_detail_item_surplus.setBackgroundResource(R.drawable.bg_orange_radiu90);
                holder.check_detail_item_button.setText(mList.get(position).get("do"));
            }
        }
        // This block runs last, so it overrides the earlier text and state. For promotion type
        // "2", any status other than "1" disables the button; "-1" and "0" also change its text,
        // and other values keep the text set above.
        if (mList.get(position).get("promotiontype").equals("2")) {
            if (!mList.get(position).get("promotionstatus").equals("1")) {
                if (mList.get(position).get("promotionstatus").equals("-1")) {
                    holder.check_detail_item_button.setText("已结束");
                } else if (mList.get(position).get("promotionstatus").equals("0")) {
                    holder.check_detail_item_button.setText("未开始");
                }
                holder.check_detail_item_button.setEnabled(false);
                holder.check_detail_item_button.setBackgroundColor(context.getResources().getColor(R.color.bg_buy_gray));
            }
        }
        // A disabled button does not deliver clicks, so this handler runs only for rows left
        // enabled above. It reads the binding flag at click time and does not use the cached
        // field.
        holder.check_detail_item_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences cardsp = context.getSharedPreferences("cardstatus", Context.MODE_PRIVATE);
                String cardStatus = cardsp.getString("status", "0");// 0未绑定 1已绑定
                if (cardStatus.equals("1")) {
                    Intent payIntent = new Intent(context, PayOrder.class);
                    payIntent.putExtra("tid", mList.get(position).get("tid"));
                    context.startActivity(payIntent);
                } else {
                    showCardDialog();
                }
            }
        });

        // Replaced on every bind so the captured position matches the map now shown. The detail
        // value picks which screen opens for the row's tid.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mList.get(position).get("detail").equals("房间")) {
                    Intent detailIntent = new Intent(context, HotelDetail.class);
                    detailIntent.putExtra("tid", mList.get(position).get("tid"));
                    context.startActivity(detailIntent);
                } else {
                    Intent detailIntent = new Intent(context, PromotionDetail.class);
                    detailIntent.putExtra("tid", mList.get(position).get("tid"));
                    context.startActivity(detailIntent);
                }
            }
        });

        return convertView;
    }
    /**
     * Builds the binding prompt on the first call and keeps it in cardDialog. Later calls call
     * show() on that same dialog.
     */
    private void showCardDialog(){

        if (cardDialog == null) {
            View dialogView = LayoutInflater.from(context).inflate(
                    R.layout.delete_dialog, null);

            delete_dialog_text1 = (TextView) dialogView.findViewById(R.id.delete_dialog_text);
            delete_dialog_text1.setText("你还没有绑定一卡通，是否去绑定？");
            delete_dialog_cancel1 = (TextView) dialogView.findViewById(R.id.delete_dialog_cancel);
            delete_dialog_cancel1.setText("否");
            delete_dialog_ok1 = (TextView) dialogView.findViewById(R.id.delete_dialog_ok);
            delete_dialog_ok1.setText("去绑定");

            cardDialog = commonUtil.createAlertDialog(dialogView,
                    true);

        } else {
            cardDialog.show();
        }

        // The handlers are reattached on each call. They work through the cardDialog field and not
        // through a local copy.
        delete_dialog_cancel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardDialog.dismiss();
            }
        });

        delete_dialog_ok1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The binding screen is started and then the prompt is dismissed, so returning
                // from it does not bring the prompt back.
                context.startActivity(new Intent(context,MyCardNo.class));
                cardDialog.dismiss();
            }
        });
    }
    /**
     * The dialog views are inflated only once. Price, title and the buy handler are reset on every
     * call so they match the tid passed in, and a new GetRoomDetail is started on each call.
     */
    private void showRoomDialog(final String tid, String subject, String price){
        if(roomDialog==null) {
            View roomView = mInflater.inflate(R.layout.check_detail_room_detail, null);
            cdrd_viewpager = (ViewPager)roomView.findViewById(R.id.cdrd_viewpager);
            cdrd_layout = (LinearLayout)roomView.findViewById(R.id.cdrd_layout);
            cdrd_title = (TextView)roomView.findViewById(R.id.cdrd_title);
            cdrd_back = (ImageView)roomView.findViewById(R.id.cdrd_back);
            cdrd_price = (TextView)roomView.findViewById(R.id.cdrd_price);
            cdrd_buy = (TextView)roomView.findViewById(R.id.cdrd_buy);
            cdrd_page = (TextView)roomView.findViewById(R.id.cdrd_page);

            roomDialog = commonUtil.createAlertDialog(roomView,
                    false);

            cdrd_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    roomDialog.dismiss();
                }
            });

        }else{
            roomDialog.show();
        }
        cdrd_price.setText("￥"+price);
        cdrd_title.setText(subject);
        cdrd_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent payIntent = new Intent(context, PayOrder.class);
                payIntent.putExtra("tid", tid);
                context.startActivity(payIntent);
            }
        });
        //异步加载房间信息
        new GetRoomDetail().execute(tid);
    }

    /**
     * Fetches room data for a tid off the UI thread. onPostExecute writes into the dialog fields
     * created by showRoomDialog.
     */
    class GetRoomDetail extends AsyncTask<String,String,String> {
        /**
         * Cleared when the request returns null or the expected arrays are missing, which makes
         * onPostExecute show the no-network notice.
         */
        private boolean Net = true;
        /**
         * Flat list of service cells laid out in pairs: even indices fill a row's left cell and
         * odd indices its right cell. Blank entries have an empty name and message.
         */
        private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();
        private JSONArray roomservicelist,imglistapp;
        private List<View> list = null;
        @Override
        protected String doInBackground(String... params) {
            // Reset for each run so that entries from an earlier run do not carry over.
            mapList = new ArrayList<Map<String, String>>();
            List<NameValuePair> mParams = new ArrayList<NameValuePair>();
            // A GET request with no extra parameters; the tid travels in the query string.
            String url = CommonUtil.SERVER_IP + "forum.php?mod=viewthread&tid=" + params[0] + "&appflag=1";
            JSONObject json = jp.makeHttpRequest(url, "GET", mParams);
            if (json == null) {
                Net = false;
            } else {
                try {
                    // A missing data object or a missing array throws JSONException, and that
                    // clears Net.
                    JSONObject jsonMessage = json.getJSONObject("data");
                    roomservicelist = jsonMessage.getJSONArray("roomservicelist");
                    imglistapp = jsonMessage.getJSONArray("imglistapp");
                } catch (JSONException e) {
                    e.printStackTrace();
                    Net = false;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Net is false when no JSON or no full answer came back. Results are passed through the
            // fields, and doInBackground always returns null.
            if(Net){
                // Worked example with width 1020: the limit is 340 px, using integer division. A
                // long description when mapList holds 0 items gives [long, blank], so it fills a
                // row by itself. When mapList holds 1 item [A], it gives [A, blank, long, blank],
                // which closes A's row and puts the long entry on a new row.
                for(int i = 0 ; i < roomservicelist.length() ; i ++){
                    // A throwaway item view is inflated only so the text is measured with that
                    // layout's font size.
                    TextView cdrdi_t1 = (TextView)mInflater.inflate(R.layout.check_detail_room_detail_item, null).findViewById(R.id.cdrdi_t1);
                    try {
                        cdrdi_t1.setText(roomservicelist.getJSONObject(i).getString("svdesc"));
                        float length = getTextViewLength(cdrdi_t1, roomservicelist.getJSONObject(i).getString("svdesc"));
                        // 描述过长时独占一行，用空项补位
                        if(length > (width/3)){
                            if(mapList.size()%2 == 0){
                                Map<String, String> map1 = new HashMap<String, String>();
                                map1.put("name", roomservicelist.getJSONObject(i).getString("svtitle"));
                                map1.put("message", roomservicelist.getJSONObject(i).getString("svdesc"));
                                mapList.add(map1);

                                Map<String, String> map2 = new HashMap<String, String>();
                                map2.put("name", "");
                                map2.put("message", "");
                                mapList.add(map2);
                            }else{
                                Map<String, String> map2 = new HashMap<String, String>();
                                map2.put("name", "");
                                map2.put("message", "");
                                mapList.add(map2);

                                Map<String, String> map1 = new HashMap<String, String>();
                                map1.put("name", roomservicelist.getJSONObject(i).getString("svtitle"));
                                map1.put("message", roomservicelist.getJSONObject(i).getString("svdesc"));
                                mapList.add(map1);

                                Map<String, String> map3 = new HashMap<String, String>();
                                map3.put("name", "");
                                map3.put("message", "");
                                mapList.add(map3);
                            }
                        }else{
                            Map<String, String> map1 = new HashMap<String, String>();
                            map1.put("name", roomservicelist.getJSONObject(i).getString("svtitle"));
                            map1.put("message", roomservicelist.getJSONObject(i).getString("svdesc"));
                            mapList.add(map1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The dialog and its layout are reused, so rows from an earlier call are removed
                // first.
                cdrd_layout.removeAllViews();
                // Each step of 2 builds one row from a pair. When the list length is odd, the last
                // row's right cell keeps the layout's default content.
                for(int i = 0 ; i < mapList.size() ; i = i + 2){
                    View roomItemView = mInflater.inflate(R.layout.check_detail_room_detail_item, null);
                    TextView cdrdi_t1 = (TextView)roomItemView.findViewById(R.id.cdrdi_t1);
                    TextView cdrdi_t2 = (TextView)roomItemView.findViewById(R.id.cdrdi_t2);
                    // The name is coloured and followed by an em space, then the message.
                    cdrdi_t1.setText(Html.fromHtml("<font color='#ff8101'>" + mapList.get(i).get("name") + "</font>&emsp;" + mapList.get(i).get("message")));
                    if((i+1) < mapList.size()) {
                        // A blank entry hides the right cell, so a long description stays alone on
                        // its row.
                        if (mapList.get(i + 1).get("name").equals("")) {
                            cdrdi_t2.setVisibility(View.GONE);
                        } else {
                            cdrdi_t2.setText(Html.fromHtml("<font color='#ff8101'>" + mapList.get(i + 1).get("name") + "</font>&emsp;" + mapList.get(i + 1).get("message")));
                        }
                    }

                    cdrd_layout.addView(roomItemView);
                }

                list = new ArrayList<View>();
                // The counter starts at "1/N", where N is the number of images.
                cdrdPage = imglistapp.length()+"";
                cdrd_page.setText("1/" + cdrdPage);
                for(int j = 0 ; j < imglistapp.length() ; j ++){
                    final ImageView imageView = (ImageView)mInflater.inflate(R.layout.check_detail_room_detail_image, null);
                    try {
                        // Image paths in the JSON are relative to SERVER_IP.
                        imageLoader.loadImage(CommonUtil.SERVER_IP + imglistapp.getJSONObject(j).getString("url"), imageView, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    list.add(imageView);
                }
                // A new adapter replaces the pages from any earlier call, and the listener keeps
                // the counter up to date.
                cdrd_viewpager.setAdapter(new ViewPagerAdapter(list));
                cdrd_viewpager.setOnPageChangeListener(new ViewPagerPageChangeListener());
            }else{
                // Shown whenever the fetch or the parsing failed.
                commonUtil.nonet();
            }
        }
    }

    /**
     * Returns the pixel width of the text as drawn with this view's paint, so the view's text size
     * affects the result.
     */
    private float getTextViewLength(TextView textView, String text){
        return textView.getPaint().measureText(text);
    }
    /**
     * Pages over views that were built in advance. Each page object is the view itself, which is
     * why isViewFromObject compares identity. A null list gives zero pages.
     */
    class ViewPagerAdapter extends PagerAdapter{
        private List<View> mlist = null;
        public ViewPagerAdapter(List<View> list){
            if(list == null)
                mlist = new ArrayList<View>();
            else
                mlist = list;
        }

        @Override
        public int getCount() {
            return mlist.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is attached again each time, so a page that was removed keeps its
            // loaded image.
            container.addView(mlist.get(position));
            return mlist.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mlist.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view==object;
        }
    }

    class ViewPagerPageChangeListener implements ViewPager.OnPageChangeListener{

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // i is zero-based, so selecting the second of five pages gives "2/5".
            cdrd_page.setText(((i + 1) + "/"+ cdrdPage));
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }
    /**
     * 项内控件
     * */
    private final class ViewHolder {
        /**
         * Looked up once when the row is inflated and reused for as long as the row is recycled.
         */
        private TextView check_detail_item_title;
        private TextView check_detail_item_message;
        private TextView check_detail_item_button;
        private TextView check_detail_item_price;
        private TextView check_detail_item_oldprice;
        private View check_detail_item_title_view;
        private ImageView check_detail_item_image;
        private TextView check_detail_item_surplus;
        private LinearLayout check_detail_item_numbers_layout;
        private TextView check_detail_item_numbers;
        private LinearLayout check_detail_item_title_layout;
        private TextView check_detail_item_title_name;
    }
}
