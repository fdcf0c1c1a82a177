/*
 * Runs as a background thread that prepares each image in a task list and uploads it. run walks
 * the list in order and skips items that already have a cloud URL. For each remaining item,
 * compress decodes the file, applies the EXIF rotation, crops it to an aspect between 0.8 and 2.0
 * and writes a JPEG at most 1080 px wide. doUpload then posts that file, with up to three
 * attempts. The output size and URL are written back onto each UploadImage, and the outcome is
 * posted through the shared handler. Every compressed image goes to one output path, so each must
 * be uploaded before the next is compressed.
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
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class IndexUploader extends Thread
{
	/**
	 * Items are changed in place: run writes cloud_url, imgWidth and imgHeight on each processed
	 * entry.
	 */
	private List<UploadImage> filetask;
	/**
	 * The failure runnable clears this, so at most one outcome reaches it per instance.
	 */
	private IndexCallback callback;
	/**
	 * Widest ratio of width to height that is kept; wider images lose columns at left and right
	 * until they are 2:1.
	 */
	static final float MAX_ASPECT=2.0f;
	/**
	 * Images taller than 4:5 lose rows at top and bottom.
	 */
	static final float MIN_ASPECT=0.8f; //最大纵向长图
	/**
	 * Created at class initialization, so it is tied to the looper of the thread that first loads
	 * the class, and every instance shares it.
	 */
	static Handler mainHandler=new Handler(); //在主线程中回调，避免调用混乱
	/**
	 * Built lazily on the first upload, then reused by all later uploads from this class.
	 */
	static OkHttpClient http_client=null;
	/**
	 * Only uploadFile builds instances, and it starts the thread at once.
	 */
	private IndexUploader(List<UploadImage> tasks,IndexCallback cb) //自定义构造函数
	{
		filetask=tasks;
		callback=cb;
	}
	
	@Override
	public void run()
	{
        // One FixedSize is reused for all tasks; compress overwrites its output size each time, so
        // the size must be copied before the next item.
        FixedSize fixedSize=new FixedSize();
		for(UploadImage task:filetask)
		{
			if(task.cloud_url!=null)
				continue; //已上传的跳过
			String savepath=compress(task.localfile,fixedSize.setFixWidth(1080)); //压缩尺寸
			// A failed compression aborts the whole batch and leaves later items untouched.
			if(savepath==null)
			{
				callFailure();
                break;
            }
            task.imgWidth=fixedSize.getDstWidth();
            task.imgHeight=fixedSize.getDstHeight();
            // Three attempts in total; the loop ends at the first non-null URL.
            for(int i=0;task.cloud_url==null&&i<3;i++) //重试三次
            {
                task.cloud_url=doUpload(savepath);
            }
            if(task.cloud_url!=null) //上传成功
            {
				continue;
			}
			else
			{
				callFailure();
				break;
			}
		}
		// This is also reached after a break. The failure runnable was posted first on the same
		// handler and clears callback, so this success runnable then does nothing.
		callSuccess();
	}
	
    private String compress(String filepath,FixedSize fixedSize)
    {
        try
        {
            //获取图像的宽和高
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds=true;
            FileInputStream fis=new FileInputStream(filepath);
            BitmapFactory.decodeStream(fis,null,options);
            fis.close();
            // Integer division: a 4000 px wide source with fixed width 1080 gives 3, while any
            // width under 2160 gives 1 and is decoded at full size.
            int rate=options.outWidth/fixedSize.getFixWidth();
            if(rate>1)
            {
                options.inSampleSize=rate; //缩放NB
            }
            // The second pass decodes the pixels; it opens a fresh stream because the first one
            // was read and closed.
            options.inJustDecodeBounds=false;
            FileInputStream fis2=new FileInputStream(filepath);
            Bitmap bitmap=BitmapFactory.decodeStream(fis2,null,options);
            fis2.close();

            int degree=getDegree(filepath);
            if(degree%360!=0) //需要矫正
            {
                bitmap=rotateImage(bitmap,degree);
            }

            // Sizes are read after rotation, so a 90 or 270 degree turn has already swapped width
            // and height.
            int imgw=bitmap.getWidth();
            int imgh=bitmap.getHeight();

            float aspect=((float)imgw)/((float)imgh);

            aspect=Math.max(aspect,MIN_ASPECT);
            aspect=Math.min(aspect,MAX_ASPECT);

            //通过比例限制目标长宽.
            int neww=Math.min(imgw,fixedSize.getFixWidth());
            // Example: 1000x3000 has aspect 0.33, clamped to 0.8; neww is min(1000,1080)=1000 and
            // newh is 1000/0.8=1250.
            int newh=(int)((float)neww/aspect);

            Bitmap resize=Bitmap.createBitmap(neww,newh, Bitmap.Config.ARGB_8888);
            Canvas canvas=new Canvas(resize);

            Rect srcRect=new Rect();
            // Picks the axis to crop. If the full width at the clamped aspect fits inside the
            // height, rows are trimmed; for 1000x3000, need=3000-1250=1750, and rows 875 to 2125
            // are kept.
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
                // Example: 1080x400 has aspect 2.7, clamped to 2.0; need=1080-800=280, so columns
                // 140 to 940 are kept and scaled into 1080x540.
                int need=(int)(imgw-imgh*aspect);
                srcRect.left=need/2;
                srcRect.right=imgw-need/2;
            }

            Rect dstRect=new Rect(0,0,neww,newh);
            // The cropped source rect is scaled to fill the whole destination bitmap.
            canvas.drawBitmap(bitmap,srcRect,dstRect,null);
            bitmap.recycle();

            // The same file is overwritten for every image.
            String savepath=Environment.getExternalStorageDirectory()+"/compress.jpg";
            FileOutputStream fos=new FileOutputStream(savepath);
            resize.compress(Bitmap.CompressFormat.JPEG,90,fos);
            fos.close();
            resize.recycle();

            // The output size is recorded only after the file is written, so a failing call leaves
            // the previous values in place.
            fixedSize.setDstWidth(neww);
            fixedSize.setDstHeight(newh);

            return savepath;
        }
        catch(Exception e)
        {
            // Any failure ends here and yields null, which run treats as failure of the batch.
            // This includes a null bitmap from an undecodable file, which fails at getWidth.
            e.printStackTrace();
            return null;
        }
    }

    private Bitmap rotateImage(Bitmap source,int angle)
    {
        Matrix matrix=new Matrix();
        matrix.postRotate(angle);
        // The source is recycled right after the copy, so callers must use only the returned
        // bitmap.
        Bitmap result=Bitmap.createBitmap(source,0,0,source.getWidth(),source.getHeight(),matrix,true);
        source.recycle(); //旧图回收NB
        return result;
    }

    /**
     * Maps the EXIF orientation tag to a rotation angle. An unreadable file, a missing tag or any
     * other orientation value gives 0.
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
	 * Sends action=uploadpic plus the file as the multipart field file. It returns the url field
	 * only when result_code equals HttpRequest.SUCCESS. Any network, body or JSON error is
	 * swallowed and gives null, so run can retry.
	 */
	private String doUpload(String filepath)
	{
		String cloud_url=null;
		try
        {
			//step1.准备上传文件
			File uploadFile=new File(filepath);
            //step2.准备OKHTTP客户端
            if(http_client==null)
                http_client=new OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .build();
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
	 * The callback runs on the handler's thread. Clearing callback makes any later posted runnable
	 * a no-op.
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
	
	private void callSuccess()
	{
		Runnable runnable=new Runnable()
		{
			public void run()
			{
				if(callback!=null)
				{
					callback.onSuccess();
				}
			}
		};
		mainHandler.post(runnable);
	}
	
	/**
	 * Returns the thread already started; the task entries are complete once a callback has fired.
	 */
	public static IndexUploader uploadFile(final List<UploadImage> tasks,final IndexCallback callBack)
	{
		IndexUploader fileUploader=new IndexUploader(tasks,callBack);
		fileUploader.start();
		return fileUploader;
	}

    /**
     * Mutable carrier: the caller sets fixWidth, and compress writes the output width and height
     * back. The setters return this for chaining.
     */
    static class FixedSize
    {
        private int fixWidth;
        private int dstWidth;
        private int dstHeight;

        public int getFixWidth()
        {
            return fixWidth;
        }

        public FixedSize setFixWidth(int fixWidth)
        {
            this.fixWidth=fixWidth;
            return this;
        }

        public int getDstWidth()
        {
            return dstWidth;
        }

        public FixedSize setDstWidth(int dstWidth)
        {
            this.dstWidth=dstWidth;
            return this;
        }

        public int getDstHeight()
        {
            return dstHeight;
        }

        public FixedSize setDstHeight(int dstHeight)
        {
            this.dstHeight=dstHeight;
            return this;
        }
    }
}
