/*
 * Uploads a set of share images in the background and reports the result once on the main thread.
 * The first entry is copied and re-sized into a 480-pixel-wide cover. When that entry already has
 * a cloud URL, the image is downloaded from it first. Then every entry without a cloud URL is
 * re-sized to at most 1080 pixels wide and uploaded. compress, download and doUpload each return
 * null on failure, and run tries download and upload up to three times before calling callFailure.
 * One FixedSize object carries the target width into compress and the produced size back out, and
 * results are written into the UploadImage objects themselves.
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
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ShareUploader extends Thread {
    /**
     * Handler() binds to the Looper of the thread that first initializes this class, so callbacks
     * are delivered on that thread, which must have a Looper.
     */
    static Handler mainHandler = new Handler();
    /**
     * Created lazily by download or doUpload, then shared by every uploader.
     */
    static OkHttpClient http_client = null;

    /**
     * compress clamps width/height to this range, cropping anything taller than 4:5 or wider than
     * 2:1.
     */
    static final float MIN_ASPECT = 0.8f;
    static final float MAX_ASPECT = 2f;

    /**
     * In/out argument for compress: the caller sets fixWidth, the maximum output width, and
     * compress fills dstWidth and dstHeight with the size it wrote. run reuses one instance for
     * every image, so the size must be read before the next compress call.
     */
    static class FixedSize{
        private int fixWidth;
        private int dstWidth,dstHeight;

        public int getFixWidth() {
            return fixWidth;
        }

        public FixedSize setFixWidth(int fixWidth) {
            this.fixWidth = fixWidth;
            return this;
        }

        public int getDstWidth() {
            return dstWidth;
        }

        public FixedSize setDstWidth(int dstWidth) {
            this.dstWidth = dstWidth;
            return this;
        }

        public int getDstHeight() {
            return dstHeight;
        }

        public FixedSize setDstHeight(int dstHeight) {
            this.dstHeight = dstHeight;
            return this;
        }
    }

    /**
     * A copy of the first task, so the cover fills its own cloud URL and size while the original
     * list entry is still uploaded at full size in the loop; onSuccess receives this copy.
     */
    private UploadImage indexImg;
    private List<UploadImage> filetask;
    private ShareCallBack callback;

    private ShareUploader(List<UploadImage> filetask, ShareCallBack callback){
        // Requires a non-empty list.
        this.indexImg = filetask.get(0).getCopy();
        this.filetask = filetask;
        this.callback = callback;
    }

    @Override
    public void run() {
        String abspath;
        FixedSize fixedSize = new FixedSize();
        // A cover that already has a cloud URL is re-fetched from it rather than read from its
        // local file.
        if (indexImg.cloud_url!=null){
            indexImg.localfile = null;
        }
        // Up to three download attempts, stopping as soon as one returns a path.
        for (int i=0;i<3 && indexImg.localfile==null;i++){
            indexImg.localfile = download(indexImg.cloud_url);
        }
        if (indexImg.localfile == null){
            callFailure();
        }else {
            abspath = compress(indexImg.localfile,fixedSize.setFixWidth(480));
            if (abspath == null){
                callFailure();
            }else {
                indexImg.imgWidth=fixedSize.getDstWidth();
                indexImg.imgHeight=fixedSize.getDstHeight();
                // Cleared so the retry loop below runs; the cover's URL becomes the one for the
                // 480-wide copy.
                indexImg.cloud_url=null;
                for (int i=0;i<3 && indexImg.cloud_url==null;i++){
                    indexImg.cloud_url = doUpload(abspath);
                }
                if (indexImg.cloud_url==null){
                    callFailure();
                }else {
                    // Entries that already carry a cloud URL are left as they are; each other
                    // entry is compressed to the same compress.jpg and uploaded before the next
                    // entry overwrites that file.
                    for (UploadImage uploadImage : filetask) {
                        if (uploadImage.cloud_url!=null){
                            continue;
                        }
                        abspath = compress(uploadImage.localfile,fixedSize.setFixWidth(1080));
                        if (abspath == null){
                            callFailure();
                            break;
                        }
                        uploadImage.imgWidth = fixedSize.getDstWidth();
                        uploadImage.imgHeight = fixedSize.getDstHeight();
                        for (int i=0;i<3 && uploadImage.cloud_url==null;i++){
                            Log.i("ShareUpload","test "+i);
                            uploadImage.cloud_url = doUpload(abspath);
                        }
                        Log.i("ShareUpload","test "+uploadImage.cloud_url);
                        if (uploadImage.cloud_url==null){
                            callFailure();
                            break;
                        }
                    }
                    // after a failure the callback is already cleared, so this does nothing
                    callSuccess();
                }

            }
        }

    }

    /**
     * Decodes in two passes, first bounds only to pick an integer subsample factor from the
     * original width, then pixels; applies the EXIF rotation, crops to the clamped aspect and
     * scales to at most fixWidth wide. It writes a JPEG at quality 90 to one fixed file on
     * external storage and returns its path. Any exception gives null and leaves size's output
     * fields unchanged. fixWidth must be non-zero.
     */
    private String compress(String filepath,FixedSize size){
        Bitmap bmp;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream fis = new FileInputStream(filepath);
            BitmapFactory.decodeStream(fis,null,options);
            fis.close();
            // Integer division: a 4000-wide photo at fixWidth 1080 gives 3, while anything
            // narrower than twice fixWidth gives 1 or 0 and is decoded at full size.
            int scale = options.outWidth/size.getFixWidth();
            if (scale>1) options.inSampleSize = scale;
            options.inJustDecodeBounds = false;
            fis = new FileInputStream(filepath);
            bmp = BitmapFactory.decodeStream(fis,null,options);
            fis.close();
            int rotate = getDegree(filepath);
            if (rotate%360 != 0){
                bmp = rotateImage(bmp,rotate);
            }

            int imgw = bmp.getWidth();
            int imgh = bmp.getHeight();
            float aspect = (float)imgw/imgh;
            aspect = Math.max(aspect,MIN_ASPECT);
            aspect = Math.min(aspect,MAX_ASPECT);
            // Never upscales: a narrower image keeps its width. Example: 1000x2000 has aspect 0.5,
            // clamped to 0.8, so the output is 1000x1250.
            int neww = Math.min(imgw,size.fixWidth);
            int newh = (int)(neww/aspect);
            Bitmap resize = Bitmap.createBitmap(neww,newh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resize);
            Rect src = new Rect();

            // center-crop the source to the clamped aspect ratio
            if ((imgw/aspect)<=imgh){
                src.left = 0;
                src.right = imgw;
                // Continuing the example, 1000/0.8 = 1250 fits in 2000, so 750 rows are dropped,
                // 375 from the top and 375 from the bottom.
                int offset = (int)(imgh-imgw/aspect);
                src.top = offset/2;
                src.bottom = imgh - offset/2;
            } else{
                src.top = 0;
                src.bottom = imgh;
                // Too wide for the aspect: keep the full height and trim equal margins from the
                // left and right.
                int offset = (int)(imgw-imgh*aspect);
                src.left = offset/2;
                src.right = imgw - offset/2;
            }
            Rect dst = new Rect(0,0,neww,newh);
            canvas.drawBitmap(bmp,src,dst,null);
            bmp.recycle();
            String abspath = Environment.getExternalStorageDirectory()+"/compress.jpg";
            FileOutputStream fos = new FileOutputStream(abspath);
            resize.compress(Bitmap.CompressFormat.JPEG,90,fos);
            fos.close();
            resize.recycle();
            size.dstWidth = neww;
            size.dstHeight = newh;
            return abspath;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Recycles the input, so callers must use only the returned bitmap.
     */
    private Bitmap rotateImage(Bitmap bmp, int degree){
        Matrix m = new Matrix();
        m.postRotate(degree);
        Bitmap bitmap = Bitmap.createBitmap(bmp,0,0,bmp.getWidth(),bmp.getHeight(),m,true);
        bmp.recycle();
        return bitmap;
    }

    /**
     * Maps the EXIF orientation tag to a rotation: 6 to 90, 3 to 180 and 8 to 270 degrees. A
     * missing tag, an unreadable file or any other value gives 0.
     */
    public int getDegree(String photoPath){
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(photoPath);
        } catch (Exception e) {
        }
        if(exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,-1);
            if(orientation != -1) {
                switch (orientation) {
                    case 6:
                        degree = 90;
                        break;
                    case 3:
                        degree = 180;
                        break;
                    case 8:
                        degree = 270;
                        break;
                }
            }
        }
        return degree;
    }

    /**
     * Streams the response body into one fixed file on external storage in 10 KB chunks and
     * returns its path, or null if any step throws. Afterwards the stream and response are closed
     * in every case, and errors from that second close are swallowed.
     */
    private String download(String cloud_url){
        String abspath = Environment.getExternalStorageDirectory()+"/fengmian.jpg";
        Request request = new Request.Builder().get().url(cloud_url).build();
        Response response = null;
        OutputStream fos = null;
        try{
            if (http_client == null){
                http_client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10,TimeUnit.SECONDS).writeTimeout(10,TimeUnit.SECONDS).build();
            }
            response = http_client.newCall(request).execute();
            InputStream fis = response.body().byteStream();
            fos = new FileOutputStream(abspath);
            byte[] buff = new byte[10240];
            int readsize;
            while(true){
                readsize = fis.read(buff);
                if (readsize>0){
                    fos.write(buff,0,readsize);
                    fos.flush();
                }else{
                    break;
                }
            }
            fis.close();
            fos.close();
        }catch (Exception e){
            abspath=null;
        }
        if (fos!=null){
            try{
                fos.close();
            }catch (Exception e){
            }
        }
        if (response!=null){
            response.close();
        }
        return abspath;
    }

    /**
     * Posts the file as multipart form data with action uploadpic to the API domain. Returns the
     * url field when result_code equals HttpRequest.SUCCESS; any other code, HTTP failure or
     * malformed JSON gives null, which the retry loops in run count as a failed attempt.
     */
    private String doUpload(String filepath){
        try{
            String cloud_url = null;
            File file = new File(filepath);
            if (http_client == null){
                http_client = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
                        .readTimeout(10,TimeUnit.SECONDS).writeTimeout(10,TimeUnit.SECONDS).build();
            }
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM) // 多提交数据类型
                    .addFormDataPart("action", "uploadpic")
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();
            Request request = new Request.Builder().url(HttpsConfig.API_DOMAIN).post(requestBody).build();
            Response response = http_client.newCall(request).execute();
            String result = response.body().string();
            response.body().close();
            JSONObject json = new JSONObject(result);
            if (json.getInt("result_code") == HttpRequest.SUCCESS) {
                cloud_url = json.getString("url");
            }
            return cloud_url;
        }catch (Exception e){
            return null;
        }
    }

    /**
     * The first failure that is delivered clears callback, so any later failure or success post
     * finds it null and does nothing.
     */
    private void callFailure() {
        Runnable callrun = new Runnable() {
            @Override
            public void run() {
                if (callback!=null){
                    callback.onFailure();
                    ShareUploader.this.callback=null;
                }
            }
        };
        mainHandler.post(callrun);
    }

    /**
     * Leaves callback set; onSuccess receives the cover copy with its 480-wide URL and dimensions.
     */
    private void callSuccess() {
        Runnable callrun = new Runnable() {
            @Override
            public void run() {
                if (callback!=null){
                    callback.onSuccess(indexImg);
                }
            }
        };
        mainHandler.post(callrun);
    }

    /**
     * Starts the upload at once on a new thread and returns that thread; tasker must not be empty,
     * and its entries are updated in place.
     */
    public static ShareUploader uploadFile(List<UploadImage> tasker, ShareCallBack handler){
        ShareUploader thread = new ShareUploader(tasker,handler);
        thread.start();
        return thread;
    }
}
