/*
 * Bitmap helpers for local image files and Fresco views. getImageDegree and getImageSize read a
 * file's EXIF rotation and dimensions. decodeBitmap chains a bounds pass, a subsampled decode,
 * getImageDegree and rotateImage to return an upright bitmap near the given limits.
 * scaleAndSaveImage shrinks a bitmap in memory before JPEG-encoding it to a path, and initImageUri
 * binds a resized request to a SimpleDraweeView. Failures are swallowed and show up as 0, null or
 * no written file.
 */
package com.eldania.ishop.object;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageHelper
{
	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees; an unreadable file, a missing tag
	 * (-1) or any other orientation value yields 0.
	 */
	public static int getImageDegree(String imagePath)
	{
		ExifInterface exif = null;

		try
		{
			exif = new ExifInterface(imagePath);
		}
		catch (Exception e)
		{
		}

		if (exif != null)
		{
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			if (ori != -1)
			{
				switch (ori)
				{
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
				}
			}
		}

		return 0;
	}

	/**
	 * Returns null when the file cannot be opened or read, or when decoding reports no positive
	 * width and height.
	 */
	public static Size getImageSize(String imagePath)
	{
		Size size = null;

		BitmapFactory.Options options = new BitmapFactory.Options();

		try
		{
			FileInputStream fis = new FileInputStream(imagePath);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			if (options.outWidth > 0 && options.outHeight > 0)
			{
				size = new Size(options.outWidth, options.outHeight);
			}
		}
		catch (Exception e)
		{
		}

		return size;
	}

	public static void scaleAndSaveImage(Bitmap bitmap, String filepath, int maxWidth, int maxHeight)
	{
		float widthScale = (float) bitmap.getWidth() / maxWidth;
		float heightScale = (float) bitmap.getHeight() / maxHeight;

		// The smaller ratio wins, so the image shrinks until one side meets its limit: 4000x3000
		// with limits 1000x1000 gives ratios 4 and 3, scale 3, result 1333x1000.
		float scale = Math.min(widthScale, heightScale);
		boolean needClose = false;

		// A ratio of 1 or less keeps the bitmap as given, so images are never enlarged.
		if (scale > 1.0f)
		{
			int finalWidth = (int) (bitmap.getWidth() / scale);
			int finalHeight = (int) (bitmap.getHeight() / scale);

			Bitmap newBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(newBitmap);

			Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			Rect dst = new Rect(0, 0, finalWidth, finalHeight);

			canvas.drawBitmap(bitmap, src, dst, null);

			bitmap = newBitmap;
			needClose = true;
		}

		try
		{
			FileOutputStream fos = new FileOutputStream(filepath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 98, fos);
			fos.close();
		}
		catch (Exception e)
		{
		}

		// Only the scaled copy made above is recycled; the caller's bitmap is left untouched.
		if (needClose)
		{
			bitmap.recycle();
		}
	}

	public static Bitmap decodeBitmap(String filepath, int maxWidth, int maxHeight)
	{
		Bitmap bitmap = null;

		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(filepath);
			BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			// Integer ratios of stored size to the limits; the smaller becomes inSampleSize, so
			// 4000x3000 into 1000x1000 samples by 3. A zero limit throws ArithmeticException,
			// which is caught, and null is returned.
			int widthScale = options.outWidth / maxWidth;
			int heightScale = options.outHeight / maxHeight;

			int scale = Math.min(widthScale, heightScale);
			if (scale > 1)
			{
				options.inSampleSize = scale;
			}

			options.inJustDecodeBounds = false;

			fis = new FileInputStream(filepath);
			bitmap = BitmapFactory.decodeStream(fis, null, options);
			fis.close();

			int angle = ImageHelper.getImageDegree(filepath);

			if (angle % 360 != 0)
			{
				// rotateImage recycles the decoded bitmap, so only the rotated copy is kept.
				bitmap = ImageHelper.rotateImage(bitmap, angle);
			}
		}
		catch (Exception e)
		{
		}

		return bitmap;
	}

	/**
	 * Returns a new rotated, filtered bitmap and recycles the input, so callers must not use the
	 * passed bitmap afterwards.
	 */
	public static Bitmap rotateImage(Bitmap bitmap, int angle)
	{
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);

		Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		
		bitmap.recycle();

		return bitmap2;
	}

	public static void initImageUri(SimpleDraweeView draweeView, String url, int width, int height)
	{
		Uri uri = Uri.parse(url);

		ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(new ResizeOptions(width, height))
				.build();

		// Passing the view's current controller as the old one lets Fresco reuse it when the view
		// is rebound to a new URL.
		DraweeController controller = ((PipelineDraweeControllerBuilder) Fresco.newDraweeControllerBuilder().setImageRequest(request)
				.setOldController(draweeView.getController())).setControllerListener(new BaseControllerListener<ImageInfo>())
				.build();

		draweeView.setController(controller);
	}

	public static class Size
	{
		public final int width;
		public final int height;

		public Size(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}
}
