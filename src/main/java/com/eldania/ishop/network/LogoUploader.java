/*
 * Background thread that turns one image into a square logo and uploads it. run calls compress,
 * which decodes the file, applies the EXIF rotation, center-crops it to 1:1 and writes a JPEG at
 * most 300 px wide. It then calls doUpload up to three times. For each run, exactly one outcome is
 * posted through the shared handler: the URL or a failure.
 */
package com.eldania.ishop.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LogoUploader extends Thread
{
	private String imagepath;
	/**
	 * The failure runnable clears this.
	 */
	private LogoCallBack callback;
	/**
	 * Created at class initialization, so it is tied to the looper of the thread that first loads
	 * the class, and all instances share it.
	 */
	static Handler mainHandler=new Handler(); //在主线程中回调，避免调用混乱
	/**
	 * Built lazily on the first upload and reused afterwards.
	 */
	static OkHttpClient http_client=null;
    private LogoUploader(String file,LogoCallBack cb) //自定义构造函数
	{
		imagepath=file;
		callback=cb;
	}
	
	@Override
	public void run()
	{
        //初始化纵横比1，宽为300的图像
		CropData cropData=compress(imagepath,300);
		// A null result means decoding, cropping or writing failed, and no upload is tried.
		if(cropData==null)
		{
			callFailure();
		}
		else
		{
			String cloud_url=null;
			// Three attempts in total; the loop stops at the first non-null URL.
			for(int i=0;cloud_url==null&&i<3;i++) //重试三次
			{
				cloud_url=doUpload(cropData.savepath);
			}
			if(cloud_url!=null) //上传成功
            {
				callSuccess(cloud_url);
				return;
			}
			else
			{
				callFailure();
			}
		}
	}
	
    /**
     * Returns the output path and size, or null on any exception, including an undecodable file.
     */
    private CropData compress(String filepath,int fixWidth)
    {
		CropData cropData; //临时对象
        try
        {
            //获取图像的宽和高
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds=true;
            FileInputStream fis=new FileInputStream(filepath);
            BitmapFactory.decodeStream(fis,null,options);
            fis.close();
            // Example: an 800 px wide source gives 800/300=2, so the decoder subsamples; anything
            // under 600 px is decoded at full size.
            int rate=options.outWidth/fixWidth;
            if(rate>1)
            {
                options.inSampleSize=rate; //缩放NB
            }
            options.inJustDecodeBounds=false;
            FileInputStream fis2=new FileInputStream(filepath);
            Bitmap bitmap=BitmapFactory.decodeStream(fis2,null,options);
            fis2.close();

            int degree=getDegree(filepath);
            if(degree%360!=0) //需要矫正
            {
                bitmap=rotateImage(bitmap,degree);
            }
            // A fixed 1:1 ratio, so the crop keeps the centered square on the shorter side.
            float aspect=1.0f;
            int imgw=bitmap.getWidth();
            int imgh=bitmap.getHeight();

            //通过比例限制目标长宽.
            int neww=Math.min(imgw,fixWidth);
            int newh=(int)((float)neww/aspect);

            Bitmap resize=Bitmap.createBitmap(neww,newh, Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(resize);

            Rect srcRect=new Rect();
            // Example: for a 400x300 bitmap, 400 does not fit in 300, so columns are trimmed:
            // need=100, and columns 50 to 350 are drawn into 300x300. An odd difference leaves one
            // extra column, which the scaled draw absorbs.
            if(((float)imgw)/aspect<=imgh)
            {
                srcRect.left=0;
                srcRect.right=imgw;
                int need=(int)(imgh-((float)imgw)/aspect);
                srcRect.top=need/2;
                srcRect.bottom=imgh-need/2;
            }
            else
            {
                srcRect.top=0;
                srcRect.bottom=imgh;
                int need=(int)(imgw-imgh*aspect);
                srcRect.left=need/2;
                srcRect.right=imgw-need/2;
            }

            Rect dstRect=new Rect(0,0,neww,newh);
            canvas.drawBitmap(bitmap,srcRect,dstRect,null);
            bitmap.recycle();

            // The same file is overwritten on every call.
            String savepath=Environment.getExternalStorageDirectory()+"/compress.jpg";
            FileOutputStream fos=new FileOutputStream(savepath);
            resize.compress(Bitmap.CompressFormat.JPEG,90,fos);
            fos.close();
            resize.recycle();

            cropData=new CropData(savepath,neww,newh);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            cropData=null;
        }
		return cropData;
    }

    private Bitmap rotateImage(Bitmap source,int angle)
    {
        Matrix matrix=new Matrix();
        matrix.postRotate(angle);
        // The source is recycled, so only the returned bitmap may be used.
        Bitmap result=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix,true);
        source.recycle(); //旧图回收NB
        return result;
    }

    /**
     * Gives 90, 180 or 270 for those EXIF orientations, and 0 for anything else or for unreadable
     * EXIF.
     */
    public int getDegree(String filepath)
    {
        int degree=0; //0不需要旋转
        ExifInterface exifInterface=null;
        try
        {
            exifInterface=new ExifInterface(filepath);
        }
        catch(Exception e)
        {
            //do nothing
        }
        if(exifInterface!=null)
        {
            int orientation=exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,-1);
            if(orientation!=-1)
            {
                switch(orientation)
                {
                    case ExifInterface.ORIENTATION_ROTATE_90: //翻转90
                        degree=90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180: //翻转180
                        degree=180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270: //翻转270
                        degree=270;
                        break;
                }
            }
        }
        return degree;
    }


	/**
	 * Returns the url field only when result_code equals HttpRequest.SUCCESS; every exception is
	 * swallowed and yields null so run can retry.
	 */
	private String doUpload(String filepath)
	{
		String cloud_url=null;
		try
        {
            //step1.准备OKHTTP客户端
            if(http_client==null)
                http_client=new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .build();
            //step2.准备上传文件
            File uploadFile=new File(filepath);
            //step3.准备body
            RequestBody uploadBody=new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("action","uploadpic")
                    .addFormDataPart("file",uploadFile.getName(),
                    RequestBody.create(MediaType.parse("application/octet-stream"),uploadFile))
                    .build();
            //step4.构建发送的请求
            Request uploadRequest=new Request.Builder()
                    .url(HttpsConfig.API_DOMAIN)
                    .post(uploadBody)
                    .build();
            Response uploadResponse=http_client.newCall(uploadRequest).execute();
			//step5.解析结果
			String uploadContent=uploadResponse.body().string();
            uploadResponse.body().close();
			JSONObject uploadResult=new JSONObject(uploadContent);
			if(uploadResult.getInt("result_code")==HttpRequest.SUCCESS)
			{
				cloud_url=uploadResult.getString("url");
			}
		}
		catch(Exception e)
        {
            //do nothing
        }
		return cloud_url;
	}
	
	/**
	 * Runs the callback on the handler's thread, then clears it so any later post does nothing.
	 */
	private void callFailure()
	{
		Runnable runnable=new Runnable()
		{
			public void run()
			{
				if(callback!=null)
				{
					callback.onFailure();
					callback=null;
				}
			}
		};
		mainHandler.post(runnable);
	}
	
	/**
	 * url is final so the posted runnable can capture and deliver it.
	 */
	private void callSuccess(final String url)
	{
		Runnable runnable=new Runnable()
		{
			public void run()
			{
				if(callback!=null)
				{
					callback.onSuccess(url);
				}
			}
		};
		mainHandler.post(runnable);
	}
	
	/**
	 * Returns the thread already started.
	 */
	public static LogoUploader uploadFile(String file,final LogoCallBack callBack)
	{
		LogoUploader fileUploader=new LogoUploader(file,callBack);
		fileUploader.start();
		return fileUploader;
	}

	/**
	 * Immutable result of compress: the written path and the output size.
	 */
	static class CropData
	{
		final String savepath;
		final int imgWidth;
		final int imgHeight;

		public CropData(String savepath,int imgWidth,int imgHeight)
		{
			this.savepath=savepath;
			this.imgWidth=imgWidth;
			this.imgHeight=imgHeight;
		}
	}
}
