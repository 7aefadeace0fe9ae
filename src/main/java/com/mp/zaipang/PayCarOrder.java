/*
 * Builds a checkout screen for the cart items of one shop, identified by the "tid" extra. On
 * creation, GetOrderHidden fetches order data from the server with a GET. Its onPostExecute
 * filters the shared MyApplication.shopList down to that shop's items, totals them, applies a
 * ten-point discount and then a threshold reduction, and fills the list header, the footer and the
 * bottom bar. The submit listener is attached only after that fetch succeeds. DoSubmit then POSTs
 * the fields GetOrderHidden stored, removes the shop's items from the shared list on success and
 * opens Pay, whose result code 888 also closes this screen.
 */
package com.mp.zaipang;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.zaipang.adapter.PayCarOrderAdapter;
import com.mp.zaipang.utils.CommonUtil;
import com.mp.zaipang.utils.EasyProgress;
import com.mp.zaipang.utils.JSONParser;
import com.mp.zaipang.utils.MyApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 购物车订单页面
 */
public class PayCarOrder extends Activity {
	private ImageView pco_back;
	private TextView pco_submit;//提交
	private TextView pco_bottom_allprice;//底部显示总价
	private ListView pco_listview;//ListView
	private TextView pcoh_name;//头部商品名称
	private TextView pcof_discount;//尾部优惠信息
	private TextView pcof_discount_price;// 优惠减的价格
	private TextView pcof_full;//尾部满减咨询
	private TextView pcof_full_price;//满减减的价格
	private TextView pcof_all_price;//支付总计
	private TextView pcof_warnning;//消费提示
	private TextView pcof_warnning_title;
	private EasyProgress pco_progress;//进度条
	private RelativeLayout pcof_discount_layout;//尾部优惠信息布局
	private RelativeLayout pcof_full_layout;//尾部满减信息布局
	private PayCarOrderAdapter payCarOrderAdapter;
	private CommonUtil commonUtil;
	private JSONParser jp;
	
	/**
	 * These start empty so the equals checks in onPostExecute cannot throw on null. If parsing
	 * fails before "result" is read, hiddenresult stays "", falls into the final else branch and
	 * shows errormeg.
	 */
	private String tid="",formhash="",subject="",special="",buyername="",buyerphone="",shoptid="",shopname="",unitprice="",fullStatus="",fullFull="";
	private String fullReduction="",countleft="",countperperson="",countperpersonme="",hiddenresult="",errormeg="",discount="";
	private double ff=0,fr=0;
	
	/**
	 * Holds the same map objects that are in MyApplication.shopList, added by reference rather
	 * than rebuilt.
	 */
	private List<Map<String,String>> carList=new ArrayList<Map<String,String>>();//获得特定店铺的购物车列表数据
	private int buyNum=0;//购买数量
	/**
	 * The running total. It is reduced in place by the discount and then by the threshold
	 * reduction, and it is the amount that gets submitted.
	 */
	private double allPrice=0;//总价
	private double oldPrice=0;//没有优惠时的价格
	/**
	 * Encodes each item as tid^count joined by "|", so two items become "11^2|12^1" once the
	 * trailing "|" is cut.
	 */
	private String shopgoodsdata="";
	/**
	 * Consumer tips joined as HTML, rendered with Html.fromHtml in the footer.
	 */
	private String warnning="";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_car_order);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		initAttr();
		// Runs after initAttr because the task reads jp, tid and the footer views.
		new GetOrderHidden().execute();
	}
	
	private void initAttr(){
		jp=new JSONParser(PayCarOrder.this);
		commonUtil=new CommonUtil(PayCarOrder.this);
		// The same value is used as the tid in the request URLs and is compared against each cart
		// item's "shoptid".
		tid=getIntent().getStringExtra("tid");
		pco_back=(ImageView) findViewById(R.id.pco_back);
		pco_submit=(TextView) findViewById(R.id.pco_submit);
		pco_bottom_allprice=(TextView) findViewById(R.id.pco_bottom_allprice);
		pco_listview=(ListView) findViewById(R.id.pco_listview);
		// The header and footer must be added before onPostExecute calls setAdapter, and
		// pco_listview must already be found at this point.
		initHeader();
		initFooter();
		pco_progress=(EasyProgress) findViewById(R.id.pco_progress);
		pco_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
	}
	
	//初始化头部
	private void initHeader(){
		View v=getLayoutInflater().inflate(R.layout.pay_car_order_header, null);
		pcoh_name=(TextView) v.findViewById(R.id.pcoh_name);
		pco_listview.addHeaderView(v);
	}
	
	//初始化尾部
	private void initFooter(){
		View v=getLayoutInflater().inflate(R.layout.pay_car_order_footer, null);
		pcof_discount_layout=(RelativeLayout) v.findViewById(R.id.pcof_discount_layout);
		pcof_full_layout=(RelativeLayout) v.findViewById(R.id.pcof_full_layout);
		pcof_discount=(TextView) v.findViewById(R.id.pcof_discount);
		pcof_discount_price=(TextView) v.findViewById(R.id.pcof_discount_price);
		pcof_full=(TextView) v.findViewById(R.id.pcof_full);
		pcof_full_price=(TextView) v.findViewById(R.id.pcof_full_price);
		pcof_all_price=(TextView) v.findViewById(R.id.pcof_all_price);
		pcof_warnning=(TextView) v.findViewById(R.id.pcof_warnning);
		pcof_warnning_title=(TextView) v.findViewById(R.id.pcof_warnning_title);
		pco_listview.addFooterView(v);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Pay is started with 888, so a result code of 888 closes this order screen as well.
		if(resultCode==888){
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}
	
	class GetOrderHidden extends AsyncTask<String, String, String>{
		/**
		 * Turns false only when the request returns null. A JSON parsing error still counts as the
		 * network being reached.
		 */
		private boolean Net=true;

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			String url=CommonUtil.SERVER_IP+"forum.php?mod=threadorder&tid="+tid+"&appflag=1";
			JSONObject json=jp.makeHttpRequest(url, "GET", params);
			if(json==null){
				Net=false;
				return null;
			}
			try {
				// A missing key throws out of the block and leaves the later fields at their
				// defaults. errormeg is read for every result, after the success fields, so if it
				// is missing on success only errormeg is lost.
				JSONObject data =json.getJSONObject("data");
				hiddenresult=data.getString("result");
				if (hiddenresult.equals("1")) {
					formhash=data.getString("formhash");
					subject=data.getString("subject");
					special=data.getString("special");
					buyername=data.getString("buyername");
					buyerphone=data.getString("buyerphone");
					shoptid=data.getString("shoptid");
					shopname=data.getString("shopname");
					discount=data.getString("discount");
					unitprice=data.getString("extpricediscount");
					JSONObject fullreduction=data.getJSONObject("fullreduction");
					fullStatus=fullreduction.getString("status");
					fullFull=fullreduction.getString("full");
					fullReduction=fullreduction.getString("reduction");
					countleft=data.getString("countleft");
					countperperson=data.getString("countperperson");
					countperpersonme=data.getString("countperpersonme");
					JSONArray consumertips=data.getJSONArray("consumertips");
					for(int i=0;i<consumertips.length();i++){
						// Puts two breaks between tips but none after the last one: tips "A","B"
						// become "·  A<br /><br />·  B".
						if(i==consumertips.length()-1){
							warnning=warnning+"·  "+consumertips.get(i).toString();
						}else{
							warnning=warnning+"·  "+consumertips.get(i).toString()+"<br /><br />";
						}
					}
				}
				errormeg=data.getString("errormeg");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(pco_progress.getVisibility()==View.VISIBLE){
				pco_progress.setVisibility(View.GONE);
			}
			if(Net){
				if(hiddenresult.equals("1")){
					//隐藏信息获取完毕逻辑：1.获取列表数据开始绘制数据 2.数据绘制完成后进行加减优惠 3.如果优惠符合则提交给服务器 响应点击事件 保存数据
					buyNum=0;
					allPrice=0;
					for(int i=0;i<MyApplication.shopList.size();i++){
						if(MyApplication.shopList.get(i).get("shoptid").equals(tid)){
							carList.add(MyApplication.shopList.get(i));
							buyNum=buyNum+Integer.parseInt(MyApplication.shopList.get(i).get("shopcount"));
							allPrice=allPrice+Double.parseDouble(MyApplication.shopList.get(i).get("shopprice"));
							//进行四舍五入
							allPrice=Math.round(allPrice*10000)/10000.0;
							shopgoodsdata=shopgoodsdata+MyApplication.shopList.get(i).get("tid")+"^"+MyApplication.shopList.get(i).get("shopcount")+"|";
						}
					}
					// Removes the trailing separator. The length check guards the case where no
					// cart item matched tid.
					if(shopgoodsdata.length()>0){
						shopgoodsdata=shopgoodsdata.substring(0,shopgoodsdata.length()-1);
					}
					// Keeps the total before any discount, which is submitted as extpriceoriginal.
					oldPrice=allPrice;
					payCarOrderAdapter=new PayCarOrderAdapter(PayCarOrder.this, carList);
					pco_listview.setAdapter(payCarOrderAdapter);//完成了第一步
					pcoh_name.setText(subject);
					if(warnning.equals("")){
						pcof_warnning.setVisibility(View.GONE);
						pcof_warnning_title.setVisibility(View.GONE);
					}else{
						pcof_warnning.setText(Html.fromHtml(warnning));
					}
					//第二步
					if(!discount.equals("0")&&!discount.equals("")&&!discount.equals("0.0")&&!discount.equals("0.00")){
						//如果不是0或者空则加减优惠
						pcof_discount.setText(discount+"折");//显示的是9.5折
						// The discount is on a ten-point scale, and the amount taken off is (10 -
						// d) / 10 of the total. With d = 9.5 and a total of 100, that is 0.5 * 100
						// / 10 = 5.0.
						double disc=Double.parseDouble(discount);
						//原价-盖折后才是要减的价格
						disc=(10-disc)*allPrice/10;
						//如果小数位数大于两位 进行地板取值 进行逢标识判断（就是小数点后第三位大于4 则进位）
						String str=disc+"";
						if(str.contains(".")){
							String decimals=str.substring(str.indexOf(".")+1,str.length());
							if(decimals.length()>2){
								boolean isAdd=false;
								// A value starting "0.00" is below 0.01, so it is truncated to 0.0
								// without rounding up.
								if(!str.substring(0,4).equals("0.00")){
									String thirdDecimal=str.substring(str.indexOf(".")+3,str.indexOf(".")+4);
									if(Integer.parseInt(thirdDecimal)>4){
										isAdd=true;
									}
								}
								disc=Double.parseDouble(str.substring(0, str.indexOf(".")+3));
								if(isAdd){
									disc=disc+0.01;
								}
							}
						}
						// Clears the floating error that adding 0.01 can leave behind.
						disc=Math.round(disc*10000)/10000.0;
						// A discount under 0.01 is not subtracted, though its text is still shown.
						if (!(disc < 0.01))
							allPrice = allPrice - disc;
						allPrice=Math.round(allPrice*10000)/10000.0;
						pcof_discount_price.setText("- ￥"+disc);
					}else{
						//禁用优惠信息布局
						pcof_discount_layout.setVisibility(View.GONE);
					}
					//第三步
					if(fullFull.equals(""))
						fullFull = "0";
					ff = Double.parseDouble(fullFull);
					if(fullReduction.equals(""))
						fullReduction = "0";
					fr = Double.parseDouble(fullReduction);
					
					// The threshold is checked against the already discounted total. With a
					// threshold of 100 and a reduction of 10, a total of 105 discounted to 99.75
					// gets no reduction.
					if (allPrice >= ff)
					{
						// The reduction applies only when the server status is "1". Otherwise its
						// footer row is hidden like the below-threshold case.
						if (fullStatus.equals("1"))
						{
							pcof_full.setText("满 "+ff+"元 减 "+fr+"元");
							allPrice = allPrice - fr;
							allPrice=Math.round(allPrice*10000)/10000.0;
							pcof_full_price.setText("- ￥"+fr);
						}else{
							//禁用满减信息布局
							pcof_full_layout.setVisibility(View.GONE);
						}
					}else{
						//禁用满减信息布局
						pcof_full_layout.setVisibility(View.GONE);
					}
					pcof_all_price.setText("￥ "+allPrice);
					pco_bottom_allprice.setText("合计： ￥"+allPrice);
					// Attached only on a successful fetch, so DoSubmit never runs without the
					// formhash and buyer fields.
					pco_submit.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The comparison is exact. A total reduced to any nonzero amount, even
							// a negative one, is still submitted.
							if(allPrice==0){
								MyApplication.ShowToast(PayCarOrder.this, "总价不能为0");
							}else{
								new DoSubmit().execute();
							}
						}
					});
				}else if(hiddenresult.equals("-1")){
					MyApplication.ShowToast(PayCarOrder.this, "当前用户未登录");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				}else if(hiddenresult.equals("-2")){
					MyApplication.ShowToast(PayCarOrder.this, "tid为空");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				}else if(hiddenresult.equals("-3")){
					MyApplication.ShowToast(PayCarOrder.this, "当前主题不能被购买");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				}else if(hiddenresult.equals("-4")){
					MyApplication.ShowToast(PayCarOrder.this, "剩余数量不足");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				}else if(hiddenresult.equals("-5")){
					MyApplication.ShowToast(PayCarOrder.this, "对应商家未开通线上支付功能，无法购买");
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				}else{
					MyApplication.ShowToast(PayCarOrder.this, errormeg);
					finish();
					overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
				}
			}else{
				// Reached only when the request returned null.
				commonUtil.nonet();
			}
		}
	}
	
	/*
	 * 确认支付，生成订单
	 */
	class DoSubmit extends AsyncTask<String, String, String>{
		private boolean Net=true;
		private String orderid="";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the button blocks repeated taps while the order request is in flight.
			pco_submit.setEnabled(false);
			pco_submit.setText("支付中...");
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("tid", tid));
			// The whole discounted cart is sent as a single unit priced at the total, with
			// unitcount "1". The individual items travel only in shopgoodsdata.
			params.add(new BasicNameValuePair("unitprice", allPrice+""));
			params.add(new BasicNameValuePair("unitcount", "1"));
			params.add(new BasicNameValuePair("extprice", allPrice+""));
			params.add(new BasicNameValuePair("buyername", buyername));
			params.add(new BasicNameValuePair("paypurpose", "1"));
			params.add(new BasicNameValuePair("buyerphone", buyerphone));
			params.add(new BasicNameValuePair("buyermessage", ""));
			params.add(new BasicNameValuePair("extdatetimestart", ""));
			params.add(new BasicNameValuePair("extdatetimeend", ""));
			params.add(new BasicNameValuePair("ordercreatesubmit", "1"));
			params.add(new BasicNameValuePair("extpriceoriginal", oldPrice+""));
			params.add(new BasicNameValuePair("ordertype", "2"));
			params.add(new BasicNameValuePair("shopgoodsdata", shopgoodsdata));
			// Uses the same endpoint as the fetch. The ordercreatesubmit and ordertype fields mark
			// this call as creating the order.
			String url=CommonUtil.SERVER_IP+"forum.php?mod=threadorder&tid="+tid+"&appflag=1";
			JSONObject json=jp.makeHttpRequest(url, "POST", params);
			if(json==null){
				Net=false;
				return null;
			}
			String result=null;
			try {
				JSONObject data=json.getJSONObject("data");
				result=data.getString("result");
				if(result.equals("1")){
					orderid=data.getString("orderid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A parsing failure returns null, which onPostExecute reports as "提交出错".
				result=null;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The button is restored after every outcome, including network failure.
			pco_submit.setEnabled(true);
			pco_submit.setText("确认支付");
			if(Net){
				if(result!=null){
					if (result.equals("1")) {
						//因为此订单已经提交了 所以 将此店铺列表的数据进行删除
						for(int i=MyApplication.shopList.size()-1;i>-1;i--){
							if(MyApplication.shopList.get(i).get("shoptid").equals(tid)){
								MyApplication.shopList.remove(i);
							}
						}
						Intent intent=new Intent(PayCarOrder.this, Pay.class);
						intent.putExtra("orderid", orderid);
						// onActivityResult checks only the result code 888, not this request code.
						startActivityForResult(intent, 888);
					}else if (result.equals("-3"))
					{
						MyApplication.ShowToast(PayCarOrder.this, "此商品暂时不能购买");
					}else if (result.equals("-5"))
					{
						MyApplication.ShowToast(PayCarOrder.this, "对应商家未开通线上支付功能，无法购买");
					}else if (result.equals("-6"))
					{
						MyApplication.ShowToast(PayCarOrder.this, "酒店时间不能为空");
					}else if (result.equals("-7"))
					{
						MyApplication.ShowToast(PayCarOrder.this, "酒店时间不正确");
					}else if (result.equals("-8"))
					{
						MyApplication.ShowToast(PayCarOrder.this, "酒店时间不正确");
					}else if (result.equals("-9"))
					{
						MyApplication.ShowToast(PayCarOrder.this, "价格不能为0");
					}else
					{
						MyApplication.ShowToast(PayCarOrder.this, "提交出错");
					}
				}else{
					MyApplication.ShowToast(PayCarOrder.this, "提交出错");
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the progress view if it is still showing when the activity is torn down.
		if(pco_progress!=null){
			if(pco_progress.getVisibility()==View.VISIBLE){
				pco_progress.setVisibility(View.GONE);
			}
		}
	}
}
