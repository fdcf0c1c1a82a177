/*
 * Runs the checkout screen for buying one product: it loads the order's starting data from the
 * server, shows the address, product, points and balance, and asks the server for the amount still
 * due each time the quantity or the points and balance choices change. Submitting saves the order
 * on the server, then either finishes at once or hands off to WeChat or Alipay. The payment result
 * comes back through an EventBus event or a background thread, and a dialog then opens the order
 * details. orderIndex must be loaded before any price, address or submit code runs, since every
 * one of them reads it.
 */
package com.eldania.ishop.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.R;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.dialog.PromptDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.object.CommonUtil;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.OrderIndex;
import com.eldania.ishop.parser.OrderResult;
import com.eldania.ishop.parser.OrderSpend;
import com.eldania.ishop.parser.UsrAddress;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.ScrollLayout;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityOrderForm extends AppBaseActivity implements View.OnClickListener{

	/**
	 * Request code passed to startActivityForResult when picking an address; onActivityResult
	 * matches on it.
	 */
	public final static int OPTION_ADDRESS = 1;
	
	/**
	 * 选择收货地址
	 */
	private FrameLayout acceptView;
	private TextView acceptName,acceptNull,acceptAddr;
	
	/**
	 * 商品信息
	 */
	private SimpleDraweeView sourceLogo,goodsImage,user_level;
	private TextView textSource,goodsLable;
	private TextView totalSpend;
	private Button count_left;
	private Button countRight;
	private TextView countLable;
	
	/**
	 * 会员中心
	 */
	private TextView user_score,user_money;
	private CheckBox checkScore,checkMoney;//使用积分，使用余额
	private RadioGroup radioGroup;//支付方式
	private TextView needToPay,goodsMoney,spendScore,useBlance,transMoney;
	private TextView pay_amount;//总价
	private Button pay_button;//提交订单
	/**
	 * 提示信息
	 */
	private TextView beeLoading;
	private ImageView returnIcon;

	private FrameLayout footerView;
	private ScrollLayout contentView;//内容布局
	/**
	 * Null until the first requestForm succeeds; refreshView, refreshCost, submitOrder and the
	 * address handlers all read it.
	 */
	private OrderIndex orderIndex;//订单初始信息
	private PromptDialog payDialog;//支付结果提示
	private PromptDialog errDialog;//网络错误提示对话框

	private LoadingDialog loadDialog;//进度条对话框
	/**
	 * Set when the order is saved; the payment callbacks use its prepay_id and orderid once the
	 * payment app returns.
	 */
	private OrderResult mOrderResult;//提交订单的返回结果
	/**
	 * Kept in fields so each can be destroyed in onDestroy, and so refreshCost can drop an older
	 * cost request before it starts a new one.
	 */
	private HttpRequest dataRequest,costRequest;

	/**
	 * Starts at 1 in onCreate; the minus button never takes it below 1.
	 */
	private int buyNumber;//购买商品数量
	/**
	 * Comes from the server's unpay value, not the local total; above 0 it means a payment method
	 * must be chosen.
	 */
	private float payNumber;//最终需要支付多少钱
	/**
	 * True from the moment a cost request is sent until one succeeds; a failed request retries
	 * without clearing it, so submitOrder stays blocked until a reply arrives.
	 */
	private boolean calculate;//正在计算需支付金额
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orderform);
		buyNumber = 1;

		// No logged-in user means no token for the requests, so the login screen is opened and
		// this screen is finished.
		if(App.getInstance().getLoginUser()==null){
			Intent intent = new Intent(this,ActivityUsrLogin.class);
			startActivity(intent);
			finish();
		}
		
		payDialog = new PromptDialog(this);
		errDialog = new PromptDialog(this);
		loadDialog= new LoadingDialog(this);
		
		 //透明状态栏  
		StatusBarCompat.translucentStatusBar(this, true);
        // 状态栏状态  
		StatusBarCompat.fitSystemWithMargin(this, findViewById(R.id.headerView));
        // 状态栏状态  
		StatusBarCompat.fitSystemWithMargin(this, findViewById(R.id.contentView));
        
		returnIcon = (ImageView) findViewById(R.id.returnIcon);
		footerView = (FrameLayout) findViewById(R.id.footerView);
		contentView= (ScrollLayout) findViewById(R.id.contentView);
		//选择地址
		acceptView = (FrameLayout) findViewById(R.id.acceptView);
		acceptName = (TextView) findViewById(R.id.acceptName);
		acceptNull = (TextView) findViewById(R.id.acceptNull);
		acceptAddr = (TextView) findViewById(R.id.acceptAddr);
		//商品数据
		sourceLogo = (SimpleDraweeView) findViewById(R.id.sourceLogo);
		textSource = (TextView) findViewById(R.id.textSource);
		goodsImage = (SimpleDraweeView) findViewById(R.id.goodsImage);
		user_level=  (SimpleDraweeView) findViewById(R.id.user_level);
		goodsLable = (TextView) findViewById(R.id.goodsLable);
		totalSpend = (TextView) findViewById(R.id.totalSpend);
		count_left = (Button) findViewById(R.id.count_left);
		countRight = (Button) findViewById(R.id.countRight);
		countLable = (TextView) findViewById(R.id.countLable);
		//积分和支付方式
		user_score = (TextView) findViewById(R.id.user_score);
		checkScore = (CheckBox) findViewById(R.id.checkScore);
		user_money = (TextView) findViewById(R.id.user_money);
		checkMoney = (CheckBox) findViewById(R.id.checkMoney);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		//显示所支付
		needToPay = (TextView) findViewById(R.id.needToPay);
		goodsMoney= (TextView) findViewById(R.id.goodsMoney);
		spendScore= (TextView) findViewById(R.id.spendScore);
		useBlance = (TextView) findViewById(R.id.useBlance);
		transMoney= (TextView) findViewById(R.id.transMoney);
		pay_button= (Button) findViewById(R.id.pay_button);
		pay_amount= (TextView) findViewById(R.id.pay_amount);
		//提示信息
		beeLoading= (TextView) findViewById(R.id.beeLoading);
		
		checkScore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshCost(0);
			}
		});
		
		checkMoney.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				refreshCost(0);
			}});
		
		returnIcon.setOnClickListener(this);
		acceptView.setOnClickListener(this);
		count_left.setOnClickListener(this);
		countRight.setOnClickListener(this);
		pay_button.setOnClickListener(this);
		
		// Index 1 of getCompoundDrawables is the top drawable, which the layout must supply as an
		// AnimationDrawable or this cast fails.
		AnimationDrawable rocketAnimation = (AnimationDrawable) beeLoading.getCompoundDrawables()[1];
		rocketAnimation.start();
		
		String goodsid = getIntent().getStringExtra("goodsid");
		// The first load waits 360 delay units; a network failure retries the same goods id with
		// 500.
		requestForm(goodsid,360);
	}

	@Override
	public void onDestroy() {
		if(costRequest!=null)
			costRequest.destroy();
		if(dataRequest!=null)
			dataRequest.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.returnIcon ){
			finish();
		}else if(id == R.id.acceptView){
			Intent intent = new Intent(this,ActivityUserAddr.class);
			intent.putExtra("optionMode", true);
			startActivityForResult(intent, OPTION_ADDRESS);
		}else if(id == R.id.count_left){
			// Keeps the quantity at 1 or more; at 1 the click does nothing and no request is sent.
			if(buyNumber>1){
				buyNumber--;
				refreshCost(0);
			}
		}else if(id == R.id.countRight){
			buyNumber++;
			refreshCost(0);
		}else if(id == R.id.pay_button){
			submitOrder();
		}
	}

	//订阅对收货地址修改的消息
	@Subscribe(threadMode = ThreadMode.MAIN )
    public void onUserAddress(UsrAddress addr) {
		// Only edits to the address already chosen here are shown; an edit to any other saved
		// address is ignored.
		if(orderIndex.address!=null&&orderIndex.address.id.equals(addr.id)){
			orderIndex.address = addr;
			acceptName.setText(addr.username+" "+addr.tel);
			acceptAddr.setText(addr.province+" "+addr.addr);
			acceptNull.setVisibility(View.GONE);
		}
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == OPTION_ADDRESS){
			if (resultCode == RESULT_OK){
				// The address picker returns the chosen address as a Serializable extra under the
				// key "data".
				UsrAddress addr = (UsrAddress) data.getSerializableExtra("data");
				orderIndex.address = addr;
				acceptName.setText(addr.username+" "+addr.tel);
				acceptAddr.setText(addr.province+" "+addr.addr);
				acceptNull.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * 删除收货地址
	 * @param msg
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onGlobalMsg(Msg msg){
		// When the deleted address is the one chosen here, the fields are cleared so submitOrder
		// will ask for a new one.
		if(msg.getType() == Msg.CLEARADDR_ACTION.getType()){
			UsrAddress address = orderIndex.address;
			if(address!=null&&address.id.equals(msg.getData())){
				orderIndex.address = null;
				acceptName.setText(null);
				acceptAddr.setText(null);
				acceptNull.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 微信支付回调
	 * @param pay
	 */
	@Subscribe
    public void onPayResult(PayResp pay) {
		// No thread mode is given, so this runs on the thread that posts the event. Checking
		// prepay_id makes sure the result belongs to the order this screen created.
		if(mOrderResult!=null&&mOrderResult.prepay_id.equals(pay.prepayId)){
			// 0 is shown as success, -2 as cancelled, and any other code as failure; every case
			// still goes to the order details.
			if (pay.errCode == 0) {
				payDialog.setMessage(R.string.pay_success);
			}else if(pay.errCode==-2){
				payDialog.setMessage(R.string.pay_cancled);
			}else {
				payDialog.setMessage(R.string.pay_failure);
			}
			payDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					ActivityOrderInfo.openOrderInfo(ActivityOrderForm.this, mOrderResult.orderid);
					ActivityOrderForm.this.finish();
				}});
			payDialog.show();
		}
    }
	
	/**
	 * Receives the parsed resultStatus on the UI thread: 9000 and 8000 are shown as success, 6001
	 * as cancelled, and anything else as failure.
	 */
	public void onAlipayRes(int status){
		if (status == 9000 || status == 8000) {
			payDialog.setMessage(R.string.pay_success);
		}else if(status==6001){
			payDialog.setMessage(R.string.pay_cancled);
		}else {
			payDialog.setMessage(R.string.pay_failure);
		}
		payDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				ActivityOrderInfo.openOrderInfo(ActivityOrderForm.this, mOrderResult.orderid);
				ActivityOrderForm.this.finish();
			}});
		payDialog.show();
	}
	
	/**
	 * 加载完数据后刷新页面
	 */
	public void refreshView(){
		// Content and footer stay hidden behind the loading animation until the form data has
		// arrived.
		contentView.setVisibility(View.VISIBLE);
		footerView.setVisibility(View.VISIBLE);
		beeLoading.setVisibility(View.GONE);
		
		UsrAddress address = orderIndex.address;
		if(address!=null){
			acceptName.setText(address.username+" "+address.tel);
			acceptAddr.setText(address.province+" "+address.addr);
			acceptNull.setVisibility(View.GONE);
		}else{
			acceptNull.setVisibility(View.VISIBLE);
		}
		// The default pattern adds grouping separators and drops trailing zeros, so a fee of 8.0
		// shows as "8"; 0 or less shows the free-shipping text.
		DecimalFormat df = new DecimalFormat();
		transMoney.setText(orderIndex.transfee>0?df.format(orderIndex.transfee)+"元":"免运费");
		
		ImageHelper.initImageUri(goodsImage, orderIndex.listimage, 240, 240);
		
		ImageHelper.initImageUri(user_level, orderIndex.levelpic, 240,240);
		ImageHelper.initImageUri(sourceLogo, orderIndex.sourcelogo, 60,60);
		textSource.setText(orderIndex.source);
		goodsLable.setText(orderIndex.title);
		user_score.setText(orderIndex.usrscore+"积分");
		user_money.setText(df.format(orderIndex.balance)+"元");
		
		// The checkbox's parent row is hidden when there are no points or no balance to spend.
		ViewGroup parent = (ViewGroup) checkScore.getParent();
		parent.setVisibility(orderIndex.usrscore>0?View.VISIBLE:View.GONE);
		
		ViewGroup parent1 = (ViewGroup) checkMoney.getParent();
		parent1.setVisibility(orderIndex.balance>0?View.VISIBLE:View.GONE);
		
		// Delay 0 sends the first cost request at once, now that orderIndex exists.
		refreshCost(0);
	}
	
	/**
	 * 刷新订单支付金额信息
	 * @param delay
	 */
	public void refreshCost(int delay){
		// Destroying the older request keeps a slow reply for an old quantity from overwriting the
		// newest result.
		if(costRequest!=null)
			costRequest.destroy();
		calculate = true;
		BeanCallback<OrderSpend> callback = new BeanCallback<OrderSpend>(){
			@Override
			public OrderSpend create() {
				return new OrderSpend();
			}
			@Override
			public void onFailure(@Nullable OrderSpend data) {
				// A failed calculation retries after 100 delay units and leaves calculate true, so
				// it keeps retrying until one succeeds or the screen is destroyed.
				refreshCost(100);
			}
			@Override
			public void onSuccess(OrderSpend data) {
				calculate = false;
				payNumber = data.unpay;
				DecimalFormat df = new DecimalFormat("0.00");
				ViewGroup parent = (ViewGroup) radioGroup.getParent();
				// When points and balance cover everything (unpay 0), the payment-method row is
				// hidden.
				parent.setVisibility(payNumber>0?View.VISIBLE:View.GONE);
				needToPay.setText(df.format(payNumber)+"元");
				spendScore.setText(data.scoreused+"分");
				useBlance.setText(df.format(data.balanceused)+"元");
			}
		};
		// The server works out the points and balance used and the amount still due, from the
		// checkbox states, the user's points and balance, the quantity, the unit price and the
		// shipping fee.
		costRequest = HttpRequest.newInstance()
				.postParams("usescore", checkScore.isChecked())
				.postParams("usebalance", checkMoney.isChecked())
				.postParams("score", orderIndex.usrscore)
				.postParams("balance", orderIndex.balance)
				.postParams("count", buyNumber)
				.postParams("saleprice", orderIndex.saleprice)
				.postParams("transfee", orderIndex.transfee)
				.postParams("action", "ordercaculator");
		if(delay>0){
			costRequest.setDelayTime(delay);
		}
		costRequest.getbean(callback);
		
		// Everything below runs right away, not in the callback, so the quantity, goods total and
		// overall total update without waiting for the server.
		DecimalFormat df = new DecimalFormat("0.00");
		countLable.setText(""+buyNumber);
		
		int colorBlack = Color.parseColor("#333333");
		int colorRed = Color.parseColor("#fe2e43");
		
		// Example: saleprice 12.5 and 2 items give a goods total of 25.00; with a transfee of 8
		// the total is 33.00. Points and balance are not taken off here.
		float baseTotalSpend = orderIndex.saleprice*buyNumber;
		float usrTotalSpend = baseTotalSpend+orderIndex.transfee;
		
		String string_price = df.format(orderIndex.saleprice);
		int usedScore = orderIndex.scorepay * 1;
		
		String spendstring = String.format("¥%s或%d积分", string_price, orderIndex.scorepay);
		SpannableString spannableString = new SpannableString(spendstring);
		// The first span covers the currency sign plus the price. For "¥12.50或300积分" that is
		// indices 0 to 6, i.e. "¥12.50".
		spannableString.setSpan(new ForegroundColorSpan(colorRed), 0, string_price.length()+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, string_price.length()+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		int index_x = spendstring.indexOf("或");
		int score_len = String.valueOf(usedScore).length();
		// Starts just after the separator: with index_x 6 and score_len 3 it covers 7 to 12, i.e.
		// the three digits plus the two-character unit after them. usedScore equals scorepay, so
		// its length matches the number in the string.
		spannableString.setSpan(new ForegroundColorSpan(colorRed), index_x+1, index_x+3+score_len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		
		
		totalSpend.setText(spannableString);
		goodsMoney.setText(df.format(baseTotalSpend)+"元");//商品费
		
		pay_amount.setText("总计："+df.format(usrTotalSpend)+"元");
	}
	/**
	 * 请求订单初始化数据
	 * @param goodsid
	 * @param delay
	 */
	public void requestForm(String goodsid,int delay){
		// With no logged-in user nothing is sent and the loading view stays up.
		LoginUser usr = App.getInstance().getLoginUser();
		if(usr!=null){
			BeanCallback<OrderIndex> callback = new BeanCallback<OrderIndex>(){
				@Override
				public OrderIndex create() {
					return new OrderIndex();
				}
				@Override
				public void onFailure(@Nullable OrderIndex data) {
					// Only network failures retry on their own; an expired token or another error
					// shows a dialog and leaves the loading view up.
					if(data.netFailure()){
						requestForm(goodsid,500);
					}else if(data.tokenExpire()){
						errDialog.setMessage(R.string.login_expired);
						errDialog.show();
					}else{
						errDialog.setMessage("应用程序异常");
						errDialog.show();
					}
				}
				@Override
				public void onSuccess(OrderIndex data) {
					// Stored before refreshView, which reads every value from orderIndex.
					orderIndex = data;
					refreshView();
				}};
			dataRequest = HttpRequest.newInstance().postParams("userid", usr.userid)
					.postParams("sessioncode", usr.sessioncode)
					.postParams("goodsid", goodsid)
					.postParams("action", "usersuborder");
			if(delay>0){
				dataRequest.setDelayTime(delay);
			}
			dataRequest.getbean(callback);
		}
	}

	/**
	 * 提交订单
	 */
	public void submitOrder(){
		// The order of checks matters: a pending calculation comes first because payNumber is only
		// current after a reply, then a payment method is needed when money is due, then an
		// address.
		if(calculate){
			errDialog.setMessage("请稍后,正在计算支付金额");
			errDialog.show();
			return ;
		}
		int id = radioGroup.getCheckedRadioButtonId();
		// getCheckedRadioButtonId returns -1 when nothing is checked, so id<=0 means no method
		// chosen.
		if(payNumber>0&&id<=0){
			errDialog.setMessage("积分和余额不足,请选择支付方式");
			errDialog.show();
			return ;
		}
		if(orderIndex.address==null){
			errDialog.setMessage("为保证及时收货,请填写收货地址");
			errDialog.show();
			return ;
		}
		loadDialog.show();
		// Any checked id other than radioWechat, including none when nothing is due, sends the
		// Alipay label.
		String s = id==R.id.radioWechat?"微信":"支付宝";
		
		BeanCallback<OrderResult> callback = new BeanCallback<OrderResult>(){
			@Override
			public OrderResult create() {
				return new OrderResult();
			}
			@Override
			public void onFailure(@Nullable OrderResult data) {
				loadDialog.dismiss();
				if(data.netFailure()){
					errDialog.setMessage(R.string.network_error);
				}else if(data.tokenExpire()){
					errDialog.setMessage(R.string.login_expired);
				}else{
					errDialog.setMessage(data.getMessage());
				}
				errDialog.show();
			}
			@Override
			public void onSuccess(OrderResult data) {
				loadDialog.dismiss();
				mOrderResult = data;
				// The response, not the client, decides the route: a price of 0 or less means the
				// order is already fully paid; otherwise an empty alipay string means WeChat
				// parameters were returned.
				if(data.price<=0){//不需要支付了
					payDialog.setMessage(data.getMessage());
					payDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							ActivityOrderInfo.openOrderInfo(ActivityOrderForm.this, mOrderResult.orderid);
							ActivityOrderForm.this.finish();
						}});
					payDialog.show();
				}else if(TextUtils.isEmpty(data.alipay)){//微信
					callWeiXinPay(data);
				}else{//支付宝
					callAlibabaPay(data);
				}
			}};
		LoginUser usr = App.getInstance().getLoginUser();
		HttpRequest.newInstance().postParams("userid", usr.userid)
			.postParams("sessioncode", usr.sessioncode)
			.postParams("goodsid", orderIndex.goodsId)
			.postParams("count", ""+buyNumber)
			.postParams("usescore", checkScore.isChecked())
			.postParams("usebalance", checkMoney.isChecked())
			.postParams("addrid", orderIndex.address.id)
			.postParams("paytype", s)
			.postParams("action", "usersubordersave")
			.getbean(callback);
	}
	
	/**
	 * 调用支付宝接口
	 * @param pay
	 */
	public void callAlibabaPay( OrderResult pay ){
		// The server-signed order string is passed unchanged to the Alipay SDK.
		String orderInfo = pay.alipay;   //订单信息
		new PayThread(orderInfo).start();
	}
	
	private class PayThread extends Thread {
		private String orderInfo;
		
		public PayThread( String orderInfo ){
			this.orderInfo = orderInfo;
		}
		
		@Override
		public void run() {
			PayTask alipay = new PayTask(ActivityOrderForm.this);
			// payV2 blocks until the user finishes in Alipay, which is why it runs on its own
			// thread; true asks the SDK to show its loading view.
			Map<String,String> result = alipay.payV2(orderInfo, true);
			String resultStatus = result.get("resultStatus");
			// resultStatus is parsed as an int for onAlipayRes; a non-numeric value would throw
			// here.
			final int status = Integer.parseInt(resultStatus);
			Runnable action = new Runnable(){
				@Override
				public void run() {
					onAlipayRes(status);
				}};
			// Dialogs must be shown on the main thread, so the result is handed back through
			// runOnUiThread.
			runOnUiThread(action);
		}
		
	}
	
	/**
	 * 调用微信支付接口
	 * @param pay
	 */
	public void callWeiXinPay( OrderResult pay ){
		// The IWXAPI is created and registered before the request is sent; the payment outcome
		// arrives later as a PayResp event in onPayResult.
		IWXAPI api = WXAPIFactory.createWXAPI(this, null);
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		// All fields come from the server's order result, including the sign, so nothing is signed
		// on the device here.
		PayReq request = new PayReq();
		request.appId = pay.appid;
		request.partnerId = pay.mch_id;
		request.prepayId= pay.prepay_id;
		request.packageValue = pay.packageValue;
		request.nonceStr= pay.nonce_str;
		request.timeStamp= pay.timeStamp;
		request.sign= pay.sign;
		
		api.sendReq(request);
	}
	
	/**
	 * Joins the payment fields as key=value pairs in alphabetical key order, adds the key last,
	 * and returns the MD5 from CommonUtil.md5.
	 */
	public String getSign(OrderResult pay){
		StringBuilder builder = new StringBuilder();
		builder.append("appid=");
		builder.append(pay.appid);
		builder.append("&noncestr=");
		builder.append(pay.nonce_str);
		builder.append("&package=");
		builder.append(pay.packageValue);
		builder.append("&partnerid=");
		builder.append(pay.mch_id);
		builder.append("&prepayid=");
		builder.append(pay.prepay_id);
		builder.append("&timestamp=");
		builder.append(pay.timeStamp);
		
		builder.append("&key=");
		builder.append("YOUR_WECHAT_API_KEY");
		
		String appSign = CommonUtil.md5(builder.toString());
		return appSign;
	}
}
