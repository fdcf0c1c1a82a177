/*
 * A caller builds a request with newInstance and add, may set a start delay, then calls getbean or
 * getlist. Each of these starts a thread that sends the form, parses the JSON answer and passes
 * the outcome to deliver. intialize must run first, because the main-thread handler and the shared
 * OkHttpClient are static and stay null until then. destroyed and currentCall are shared by the
 * caller, the worker and the main thread: destroy stops retries, cancels the open call and
 * suppresses delivery.
 */
package com.eldania.ishop.network;

import android.content.Context;
import android.os.Handler;

import com.eldania.ishop.App;
import com.eldania.ishop.Msg;
import com.eldania.ishop.object.Constants;
import com.eldania.ishop.parser.LoginUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One form POST to HttpsConfig.API_DOMAIN. It is sent on its own thread; the answer
 * {result_code, result_msg, datas} is parsed there and the callback runs on the main thread.
 */
public class HttpRequest
{
	/**
	 * The result_code that means success; only with it is the answer's data parsed and onSuccess
	 * called.
	 */
	static final int SUCCESS=1000;
	static final long RETRY_DELAY=500; //网络失败重试间隔
	static Handler mainHandler=null; //在主线程中回调
	static OkHttpClient http_client=null;

	/**
	 * Duplicate keys are all kept and sent; buildRequest sorts this list in place.
	 */
	private List<UserParams> params=new ArrayList<>();
	private long delayTime=0;
	private volatile boolean destroyed=false;
	private volatile Call currentCall;

	private HttpRequest()
	{
	}

	public static void intialize(Context context)
	{
		mainHandler=new Handler(context.getMainLooper());
		// One client serves every request, with 5 s to connect and 10 s each to read and write.
		http_client=new OkHttpClient.Builder()
				.connectTimeout(5,TimeUnit.SECONDS)
				.readTimeout(10,TimeUnit.SECONDS)
				.writeTimeout(10,TimeUnit.SECONDS)
				.build();
	}

	public static HttpRequest newInstance()
	{
		return new HttpRequest();
	}

	public HttpRequest add(String key,String value)
	{
		params.add(new UserParams(key,value));
		return this;
	}

	public HttpRequest add(String key,int value)
	{
		return add(key,String.valueOf(value));
	}

	public HttpRequest add(String key,float value)
	{
		return add(key,String.valueOf(value));
	}

	public HttpRequest add(String key,boolean value)
	{
		return add(key,String.valueOf(value));
	}

	public HttpRequest postParams(String key,String value)
	{
		return add(key,value);
	}

	/**
	 * Waits this many ms before the first send.
	 */
	public HttpRequest setDelayTime(long delay)
	{
		delayTime=delay;
		return this;
	}

	/**
	 * Nothing is delivered after this; a request in flight is cancelled.
	 */
	public void destroy()
	{
		destroyed=true;
		Call call=currentCall;
		if(call!=null)
			call.cancel();
	}

	public <T extends ParseObject> HttpRequest getbean(BeanCallback<T> callback)
	{
		return getbean(callback,0);
	}

	/**
	 * retry: how many times a network failure is sent again, -1 until it succeeds.
	 */
	public <T extends ParseObject> HttpRequest getbean(final BeanCallback<T> callback,final int retry)
	{
		// Built on the caller's thread before the worker starts, so params added after this call
		// are not sent.
		final Request request=buildRequest();
		new Thread()
		{
			@Override
			public void run()
			{
				String content=execute(request,retry);
				// If every try failed, this fresh object is delivered untouched, so its preset
				// code and text decide the failure.
				T data=callback.create();
				if(content!=null)
				{
					try
					{
						JSONObject root=new JSONObject(content);
						data.code=root.getInt("result_code");
						data.text=root.optString("result_msg",data.text);
						if(data.code==SUCCESS)
							data.parseJson(root);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						// A fresh object drops any fields that a failed parseJson may have half
						// set.
						data=callback.create();
						data.code=Constants.PARSER_FAILE;
					}
				}
				final T result=data;
				deliver(result.code,new Runnable()
				{
					public void run()
					{
						if(result.code==SUCCESS)
							callback.onSuccess(result);
						else
							callback.onFailure(result);
					}
				});
			}
		}.start();
		return this;
	}

	public <T extends ParseObject> HttpRequest getlist(final ListCallback<T> callback)
	{
		final Request request=buildRequest();
		new Thread()
		{
			@Override
			public void run()
			{
				// Lists are sent once, with no retry.
				String content=execute(request,0);
				int code=Constants.NETWORK_FAILE;
				String text=callback.create().getMessage();
				List<T> list=null;
				if(content!=null)
				{
					try
					{
						JSONObject root=new JSONObject(content);
						code=root.getInt("result_code");
						text=root.optString("result_msg",text);
						if(code==SUCCESS)
						{
							// callback.array picks which array in the answer holds the items; each
							// item also gets the answer's code and text.
							JSONArray array=callback.array(root);
							list=new ArrayList<>();
							for(int i=0;i<array.length();i++)
							{
								T item=callback.create();
								item.code=code;
								item.text=text;
								item.parseJson(array.getJSONObject(i));
								list.add(item);
							}
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
						code=Constants.PARSER_FAILE;
						text=callback.create().getMessage();
					}
				}
				final int resultCode=code;
				final String resultText=text;
				// Null unless the answer succeeded, so onSuccess gets a list, which may be empty.
				final List<T> resultList=list;
				deliver(resultCode,new Runnable()
				{
					public void run()
					{
						if(resultCode==SUCCESS)
							callback.onSuccess(resultList);
						else
							callback.onFailure(resultCode,resultText);
					}
				});
			}
		}.start();
		return this;
	}

	/**
	 * Params in key order; userid and sessioncode of the logged-in user are added unless the
	 * caller added them.
	 */
	private Request buildRequest()
	{
		App app=App.getInstance();
		// With no App instance or no logged-in user, the request goes out without session fields.
		LoginUser usr=(app!=null)?app.getLoginUser():null;
		if(usr!=null)
		{
			if(!hasParam("userid"))
				add("userid",usr.userid);
			if(!hasParam("sessioncode"))
				add("sessioncode",usr.sessioncode);
		}
		// Sorted after the session fields are added, so they take their place in the order too.
		Collections.sort(params);
		FormBody.Builder body=new FormBody.Builder();
		for(UserParams param:params)
		{
			body.add(param.key,param.val);
		}
		return new Request.Builder()
				.url(HttpsConfig.API_DOMAIN)
				.post(body.build())
				.build();
	}

	private boolean hasParam(String key)
	{
		for(UserParams param:params)
		{
			if(param.key.equals(key))
				return true;
		}
		return false;
	}

	/**
	 * Returns the answer text, or null when every try failed on the network (or an HTTP error)
	 * or the request was destroyed.
	 */
	private String execute(Request request,int retry)
	{
		if(delayTime>0)
			pause(delayTime);
		// retry counts extra tries: 0 gives one try, and 2 gives three, since i reaches 2 on the
		// third failure and breaks; -1 loops until success or destroy.
		for(int i=0;!destroyed;i++)
		{
			try
			{
				// Kept so that destroy can cancel it; a cancel ends execute with an IOException,
				// and the loop condition then sees destroyed.
				currentCall=http_client.newCall(request);
				Response response=currentCall.execute();
				try
				{
					// A non-2xx answer counts as a failed try and is retried like a network error.
					if(response.isSuccessful())
						return response.body().string();
				}
				finally
				{
					// The body text is read before close runs, and the connection is freed on
					// every path.
					response.close();
				}
			}
			catch(IOException e)
			{
				//网络错误
			}
			if(retry!=-1&&i>=retry)
				break;
			// Waits only between tries, never after the last one.
			pause(RETRY_DELAY);
		}
		return null;
	}

	private static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			//do nothing
		}
	}

	/**
	 * Runs on the main thread unless destroyed by then; 2222 also tells ActivityMainHost to open
	 * the login.
	 */
	private void deliver(final int code,final Runnable action)
	{
		// Posted even after destroy; the check runs on the main thread, so a destroy there before
		// this turn still suppresses the callback.
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				if(destroyed)
					return;
				// The expiry event goes out before the caller's own failure handling runs.
				if(code==Constants.LOGIN_EXPIRED)
					EventBus.getDefault().post(Msg.ONEXPIRED_ACTION);
				action.run();
			}
		});
	}
}
