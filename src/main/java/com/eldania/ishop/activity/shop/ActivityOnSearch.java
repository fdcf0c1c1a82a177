/*
 * Runs the product search screen: a hot-keyword label list and a two-column grid of featured goods
 * load on start, and a keyword search swaps the grid for a paged view of results. A search starts
 * from the keyboard's search or enter key, or from a tap on a hot keyword. In every case
 * reqSearchByKey reads the trimmed input, remembers it in lastSearch and sends it. When a search
 * returns no results, the "need" button sends that remembered keyword as a request to stock the
 * item, but only for a logged-in user. The clear button empties the input and the prompt and shows
 * the index grid again. Tapping an item in the grid or in the results opens ActivityGoodsInfo for
 * its goods id.
 */
package com.eldania.ishop.activity.shop;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.eldania.ishop.App;
import com.eldania.ishop.R;
import com.eldania.ishop.activity.AppBaseActivity;
import com.eldania.ishop.activity.user.ActivityUsrLogin;
import com.eldania.ishop.dialog.LoadingDialog;
import com.eldania.ishop.network.BeanCallback;
import com.eldania.ishop.network.HttpRequest;
import com.eldania.ishop.network.ListCallback;
import com.eldania.ishop.object.ImageHelper;
import com.eldania.ishop.object.ToastHelper;
import com.eldania.ishop.parser.IndexParser;
import com.eldania.ishop.parser.LoginUser;
import com.eldania.ishop.parser.SearchGood;
import com.eldania.ishop.parser.SearchIndex;
import com.eldania.ishop.parser.SearchResult;
import com.eldania.ishop.simple.DefaultTextWatcher;
import com.eldania.ishop.status.StatusBarCompat;
import com.eldania.ishop.widget.FreshAdapter;
import com.eldania.ishop.widget.HomePageView;
import com.eldania.ishop.widget.LableLayout;
import com.eldania.ishop.widget.RepeatImage;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*找宝贝*/
public class ActivityOnSearch extends AppBaseActivity implements 
	View.OnClickListener {

	private ImageView returnImage;
	private ImageView searchImage;
	private ImageView searchClear;
	private EditText searchInput;
	private TextView textPrompt;
	private ImageView emptyImage;
	private Button needButton;
	private LinearLayout rootLayout;
	private LableLayout lableLayout;
	private RecyclerView searchIndex;
	private HomePageView searchPager;
	
	/**
	 * Shown while the "need" request runs; both of that request's callbacks dismiss it.
	 */
	private LoadingDialog loadDialog;
	/**
	 * The keyword search in progress; reqSearchByKey destroys the previous one before it starts a
	 * new one.
	 */
	private HttpRequest keyRequest;
	/**
	 * The last non-empty trimmed keyword sent; requestIwant sends it, and it stays null until the
	 * first search.
	 */
	private String lastSearch;
	/**
	 * The request for the hot keywords and index goods; each retry replaces it with a new
	 * instance.
	 */
	private HttpRequest hotRequest;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_onsearch);
		loadDialog = new LoadingDialog(this);
		
		//沉浸式状态栏
		StatusBarCompat.translucentStatusBar(this, true);
		
		View headerView = findViewById(R.id.headerView);
		StatusBarCompat.fitSystemWithMargin(this, headerView);
		
		rootLayout = (LinearLayout) findViewById(R.id.rootLayout);
		returnImage = (ImageView) findViewById(R.id.returnImage);
		lableLayout = (LableLayout) findViewById(R.id.lableLayout);
		searchIndex = (RecyclerView) findViewById(R.id.searchIndex);
		searchPager = (HomePageView) findViewById(R.id.searchPager);		
		textPrompt = (TextView) findViewById(R.id.textPrompt);
		emptyImage = (ImageView) findViewById(R.id.emptyImage);
		needButton = (Button) findViewById(R.id.needButton);
		searchInput = (EditText) findViewById(R.id.searchInput);
		searchImage = (ImageView) findViewById(R.id.searchImage);
		searchClear = (ImageView) findViewById(R.id.searchClear);
		
		// The result pager is sized as a portrait card: its height is the padded-out screen width
		// divided by 0.62. For example, a 1080 px wide screen with no padding gives (int)(1080 /
		// 0.62) = 1741 px.
		int homepageSize = getResources().getDisplayMetrics().widthPixels - searchPager.getPaddingLeft() - searchPager.getPaddingRight();
		ViewGroup.LayoutParams lp = searchPager.getLayoutParams();
		lp.height = (int) (homepageSize / 0.62);
		searchPager.setLayoutParams(lp);
		
		final int spaceSize = getResources().getDimensionPixelSize(R.dimen.item_default_space);
		searchIndex.setLayoutManager(new GridLayoutManager(this, 2));
		// In the two-column grid, even positions (left column) get half the spacing on their right
		// and odd positions get half on their left. For example, spaceSize 16 puts 8 + 8 = 16 px
		// between columns and 16 px under every row.
		searchIndex.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				int index = parent.getChildAdapterPosition(view);
				if(index % 2 == 0) 
					outRect.right = spaceSize/2;
				 else 
					outRect.left = spaceSize/2;
				
				outRect.bottom = spaceSize;
			}
		});
		
		searchInput.addTextChangedListener(new DefaultTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				
				// The search icon and the clear icon swap places: the search icon shows only while
				// the input is empty, and the clear icon only while it has text.
				searchImage.setVisibility(TextUtils.isEmpty(text)? View.VISIBLE:View.GONE);
				searchClear.setVisibility(TextUtils.isEmpty(text)? View.GONE:View.VISIBLE);					
			}
		});
		
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both an unspecified action and the search action trigger a search. Returning
				// true for every action id keeps the editor from handling any action itself.
				switch (actionId) {
					case EditorInfo.IME_ACTION_UNSPECIFIED:
					case EditorInfo.IME_ACTION_SEARCH:
						closeSoftInput();
						reqSearchByKey();//搜索云端	
						break;
					
					default:
						break;
				}
				return true;
			}
		});
		
		searchInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// A hardware or soft enter key also searches. Returning false leaves the key event
				// to the remaining handlers.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					closeSoftInput();
					reqSearchByKey();//搜索云端	
	            }
				return false;
			}
		});
		
		returnImage.setOnClickListener(this);
		searchClear.setOnClickListener(this);
		needButton.setOnClickListener(this);
		
		// A delay of 0 loads the index at once; reqSearchIndex sets hotRequest before returning,
		// which is why onDestroy needs no null check for it.
		reqSearchIndex(0);
	}
	
	@Override
	public void onDestroy() {
		hotRequest.destroy();
		if(keyRequest!=null) 
			keyRequest.destroy();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.returnImage:
			finish();
			break;
		// Clearing returns the screen to its index state: the prompt and input are emptied, the
		// index background is set, the empty-result views and the pager are hidden, and the grid
		// is shown.
		case R.id.searchClear:
			textPrompt.setText(null);
			searchInput.setText(null);
			rootLayout.setBackgroundResource(R.drawable.search_index_bg);
			emptyImage.setVisibility(View.GONE);
			needButton.setVisibility(View.GONE);
			searchPager.setVisibility(View.GONE);
			searchIndex.setVisibility(View.VISIBLE);
			break;
		case R.id.needButton:
			requestIwant();
			break;
		}
	}
	
	//当启动UI执行时关闭软键盘
	public void closeSoftInput() {
		// Hiding the keyboard is posted through runOnUiThread and uses the window token of the
		// view that currently has focus.
		Runnable action = new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
			}
		};
		runOnUiThread(action);
	}
	
	//点击了热词
	public void onClickHot(String hot) {
		searchInput.setText(hot);
		searchInput.setSelection(hot.length());
		reqSearchByKey();
	}
	
	//显示结果
	public void showResult(List<SearchResult> datalist) {
		String text;
		// The count prompt appears only for two or more results; a single result or none leaves it
		// empty.
		if(datalist.size()>1) 
			text = "共找到 "+datalist.size()+" 件宝贝，上下滑动切换";
		else
			text = "";
		textPrompt.setText(text);
		
		// An empty list switches to the empty background and shows the empty image and the "need"
		// button. Any non-empty list hides both. The pager is shown in either case and gets a new
		// adapter.
		rootLayout.setBackgroundResource(datalist.size()>0? R.drawable.search_result_bg:R.drawable.search_empty_bg);
		emptyImage.setVisibility(datalist.size()>0? View.GONE:View.VISIBLE);
		needButton.setVisibility(datalist.size()>0? View.GONE:View.VISIBLE);
		searchIndex.setVisibility(View.GONE);
		searchPager.setVisibility(View.VISIBLE);
		ResultAdapter adapter = new ResultAdapter(datalist);
		searchPager.setAdapter(adapter);
	}
	
	/**
	 * Loads the hot keywords into the label layout and the index goods into the grid. A positive
	 * delay postpones the request.
	 */
	public void reqSearchIndex(int delay) {
		BeanCallback<SearchIndex> callback = new BeanCallback<SearchIndex>() {

			@Override
			public SearchIndex create() {
				return new SearchIndex();
			}

			@Override
			public void onFailure(@Nullable SearchIndex data) {
				// Any failure is retried after 1000 ms, with no limit on the count of retries.
				reqSearchIndex(1000);
			}

			@Override
			public void onSuccess(SearchIndex data) {
				LableAdapter adapter = new LableAdapter(data.keywords);
				lableLayout.setAdapter(adapter);
				
				IndexAdapter indexAdp = new IndexAdapter(data.goodlist);
				searchIndex.setAdapter(indexAdp);
			}
		};
		
		hotRequest = HttpRequest.newInstance().add("action", "search");
		if(delay>0) 
			hotRequest.setDelayTime(delay);
		
		hotRequest.getbean(callback);
	}
	
	//从云端获取
	public void reqSearchByKey() {
		// The input is trimmed, so input made only of spaces counts as empty: a toast asks for a
		// keyword and no request is sent.
		final String key = searchInput.getText().toString().trim();
		if(TextUtils.isEmpty(key)) {
			ToastHelper.show("请输入关键词");
			return;
		}
		
		// The keyword is remembered before the request is sent, so the "need" button later sends
		// this keyword even if the search fails.
		lastSearch = key;
		
		if(keyRequest!=null) 
			keyRequest.destroy();
		
		ListCallback<SearchResult> ll = new ListCallback<SearchResult>() {

			@Override
			public SearchResult create() {
				return new SearchResult();
			}

			@Override
			public JSONArray array(JSONObject rq) throws Exception {
				// The result list is read from the "goodslist" array inside the response's "datas"
				// object.
				return rq.getJSONObject("datas").getJSONArray("goodslist");
			}

			@Override
			public void onFailure(int errorCode, String err) {
				ToastHelper.show(err);
			}

			@Override
			public void onSuccess(List<SearchResult> list) {
				showResult(list);
			}
		};
		
		keyRequest = HttpRequest.newInstance().add("keywords", key).add("action", "searchrequest");
		keyRequest.getlist(ll);
	}
	
	/**
	 * A user who is not logged in is sent to the login screen and no request is made.
	 */
	public void requestIwant() {
		LoginUser usr = App.getInstance().getLoginUser();
		if(usr==null) {
			Intent intent = new Intent(this, ActivityUsrLogin.class);
			startActivity(intent);
			return;
		}
			
		loadDialog.show();
		BeanCallback<IndexParser> callback = new BeanCallback<IndexParser>() {
			@Override
			public IndexParser create() {
				return new IndexParser();
			}
			@Override
			public void onFailure(@Nullable IndexParser data) {
				ToastHelper.show(data.getMessage());
				loadDialog.dismiss();
			}
			@Override
			public void onSuccess(IndexParser data) {
				ToastHelper.show("卑职会尽快让库房总管上架该商品");
				loadDialog.dismiss();
			}
		};
		// Sends lastSearch, the last keyword searched, and not the current contents of the input
		// box.
		HttpRequest.newInstance().add("keywords", lastSearch).add("action", "iwant").getbean(callback);
	}
	
	/**
	 * Feeds the result pager. Each page reuses its convertView and keeps a ResultHolder in the
	 * view's tag, so the child views are looked up only on first inflation.
	 */
	private class ResultAdapter extends FreshAdapter {

		private List<SearchResult> datalist;
		
		public ResultAdapter(List<SearchResult> list) {
			datalist = list;
		}
		
		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView==null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false);
				ResultHolder holder = new ResultHolder(convertView);
				convertView.setTag(holder);
			}
			
			final SearchResult data = datalist.get(position);
			final ResultHolder holder = (ResultHolder) convertView.getTag();
			ImageHelper.initImageUri(holder.image, data.searchimage, 1080, 1920);
			holder.lable.setText("宝贝："+data.title);
			holder.source.setText("货源："+data.source);
			holder.score.setText("蜂蜜："+data.score);
			holder.post.setText("还价："+data.postuser+"/"+data.needuser+"人");
			
			// The savings line gets a colour span that covers only the money amount. The start is
			// the text length minus the amount length minus one; the exclusive end is the index of
			// the final character. For example, people 3 and money "12.5" give "为3位买家节省12.5元",
			// which is 12 characters long. Start 12-4-1=7 and end 11 colour indices 7 to 10, which
			// is "12.5".
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ffc600"));
			
			String string = "为"+data.allsavedpeople+"位买家节省"+data.allsavedmoney+"元";
			SpannableString sp = new SpannableString(string);
			int textLength = string.length();
			int saveLength = data.allsavedmoney.length();
			
			sp.setSpan(colorSpan, textLength-saveLength-1, textLength-1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);    
		    holder.saved.setText(sp);
		    
		    holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityGoodsInfo.open(ActivityOnSearch.this, data.goodsid);
				}
			});
			return convertView;
		}
		
	}
	
	/**
	 * Extends RecyclerView.ViewHolder only to keep itemView and the looked-up child views, which
	 * the pager adapter reads back from the tag.
	 */
	private class ResultHolder extends RecyclerView.ViewHolder {

		private SimpleDraweeView image;	//封面图片
		private TextView lable;			//标签
		private TextView source;
		private TextView score;
		private TextView saved;			//可节省
		private TextView post;
		
		public ResultHolder(View itemView) {
			super(itemView);

			image = (SimpleDraweeView) itemView.findViewById(R.id.image);
			lable = (TextView) itemView.findViewById(R.id.lable);
			source = (TextView) itemView.findViewById(R.id.source);
			score = (TextView) itemView.findViewById(R.id.score);
			post = (TextView) itemView.findViewById(R.id.post);
			saved = (TextView) itemView.findViewById(R.id.saved);
		}
	}
	
	
	
	/**
	 * Binds the index goods grid. Each item shows its image, its title, the data.hot value through
	 * the RepeatImage, and the same coloured savings line as the results.
	 */
	private class IndexAdapter extends RecyclerView.Adapter<IndexHolder> {

		private List<SearchGood> datalist;
		
		public IndexAdapter(List<SearchGood> list) {
			datalist = list;
		}
		
		@Override
		public IndexHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_good_search, parent, false);
			return new IndexHolder(itemView);
		}

		@Override
		public void onBindViewHolder(IndexHolder holder, int position) {
			final SearchGood data = datalist.get(position);
			ImageHelper.initImageUri(holder.image, data.listimage, 1080, 1920);
			holder.lable.setText(data.title);
			holder.hotic.setRepeat(data.hot);
			
			ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#ffc600"));
			
			// The span bounds follow the same arithmetic as in ResultAdapter, so only the money
			// amount before the final character is coloured.
			String string = "为"+data.allsavedpeople+"位买家节省"+data.allsavedmoney+"元";
			SpannableString sp = new SpannableString(string);
			int textLength = string.length();
			int saveLength = data.allsavedmoney.length();
			
			sp.setSpan(colorSpan, textLength-saveLength-1, textLength-1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);    
		    holder.saved.setText(sp);
		    
		    holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityGoodsInfo.open(ActivityOnSearch.this, data.goodsid);
				}
			});
		}

		@Override
		public int getItemCount() {
			return datalist.size();
		}
		
	}
	
	private class IndexHolder extends RecyclerView.ViewHolder {

		private SimpleDraweeView image;	//封面图片
		private TextView lable;			//标签
		private TextView saved;			//可节省
		private RepeatImage hotic;
		
		public IndexHolder(View itemView) {
			super(itemView);

			image = (SimpleDraweeView) itemView.findViewById(R.id.image);
			lable = (TextView) itemView.findViewById(R.id.lable);
			saved = (TextView) itemView.findViewById(R.id.saved);
			hotic = (RepeatImage) itemView.findViewById(R.id.hotic);
		}
	}
	
	/**
	 * Supplies the hot-keyword labels to the label layout, reusing convertView when one is given.
	 * getItem returns null and getItemId returns 0 for every position.
	 */
	private class LableAdapter extends BaseAdapter {

		private List<String> datalist;

		public LableAdapter(List<String> list) {
			datalist = list;
		}
		
		@Override
		public int getCount() {
			return datalist.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null) 
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_hot, parent, false);

			final String text = datalist.get(position);
			TextView lable = (TextView) convertView.findViewById(R.id.lable);
			lable.setText(text);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A label tap sends its text through onClickHot, which fills the input and
					// searches at once.
					onClickHot(text);
				}
			});
			return convertView;
		}
		
	}
}
