/*
 * Static helpers that load, scale, crop, rotate and re-encode bitmaps. The path-based methods
 * first read only the image bounds. They then cap the requested size to the screen size held by
 * the RunConfig singleton and fit it to the source aspect ratio. Next they decode with an
 * inSampleSize and scale exactly with a Matrix, and they may then rotate by the EXIF angle and do
 * a JPEG encode-decode round trip. Several methods recycle the bitmap they are given, so callers
 * must keep only the returned bitmap.
 */
package com.quavivia.android.http.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.quavivia.android.http.config.RunConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图像处理类
 * 
 * 
 * 
 */
public class ImageUtil {

	/**
	 * 裁剪指定路径位图
	 * 
	 * @param path
	 * @return
	 */
	public static Bitmap CropBitmap(String path, int quality, int dstWidth,
			int dstHeight) {
		// Decodes with the aspect ratio kept, then takes a centred square of side min(w, h).
		Bitmap originalBitmap = CompressImageSameRadioScale(path, quality, dstWidth,
				dstHeight, Bitmap.Config.ARGB_8888);
		// A missing file or one that is no image gives null.
		if (originalBitmap == null)
			return null;
		
		Bitmap cropPic = null;
		int w = originalBitmap.getWidth();
		int h = originalBitmap.getHeight();
		if (w != h) {
			if (h > w) {
				// Example: w=300, h=500 gives off_set=100, so rows 100 to 399 form a 300x300
				// square.
				int off_set = (h - w) / 2;
				cropPic = Bitmap.createBitmap(originalBitmap, 0, off_set, w, w);
			} else {
				int off_set = (w - h) / 2;
				cropPic = Bitmap.createBitmap(originalBitmap, off_set, 0, h, h);
			}
			// The source is recycled only when a cropped copy was made; a square source is itself
			// the result and must stay usable.
			if (originalBitmap != null && !originalBitmap.isRecycled()) {
				originalBitmap.recycle();
				originalBitmap = null;
				System.gc();
			}
		} else {
			cropPic = originalBitmap;
		}
		
		return cropPic;
	}
	
	
	/**
	 * 按照指定质量指定尺寸压缩图片并保存
	 * 
	 * @param path
	 * @param dst_path
	 * 
	 * @param quality
	 *            0~100之间的值 100为原图
	 * @param dstWidth
	 *            0或超过屏幕宽度时取屏幕宽度
	 * @param dstHeight
	 *            0或超过屏幕高度时取屏幕高度
	 * @return 成功时返回原图片路径,失败返回null
	 */
	public static String CompressImageAndSave(String path, String dst_path,
			int quality, int dstWidth, int dstHeight) {
		
		// A null path or a missing file gives null before anything is decoded or written.
		if (path == null)
			return null;
		
		Bitmap bitmap = null;
		FileOutputStream outStream = null;
		File file = new File(path);
		if (!file.exists())
			return null;
		try {
			
			// Scaling, EXIF rotation and the quality round trip all happen here; the file below is
			// then encoded again at a fixed JPEG quality of 90.
			bitmap = ImageUtil.CompressImageSameRadioScale(file.getAbsolutePath(), quality, dstWidth,
					dstHeight);
			// A file that is no image fails before dst_path is created.
			if (bitmap == null)
				return null;
			
			outStream = new FileOutputStream(new File(dst_path));
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
			outStream.flush();
			
			// Returns the source path, not dst_path, as the success marker.
			return path;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and failure alike; the caller only gets a path, so the stream is
			// closed and the bitmap is always released here.
			try {
				if (outStream != null)
					outStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}

	/**
	 * 从uri获取图片资源位图
	 * 
	 * @param context
	 * @param uri
	 * 
	 * @return
	 */
	public static Bitmap GetBitmapFromUri(Context context, Uri uri) {
		Bitmap bitmap = null;
		// Any failure, such as an unreadable uri or a decode error, is printed and leaves the
		// result null.
		try {
			bitmap = MediaStore.Images.Media.getBitmap(context
					.getContentResolver(), uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * 从图片数据创建位图
	 * @param data
	 * @return
	 */
	public static Bitmap GetBitmapFromBytes(byte[] data){
		if (data != null) {            
			return BitmapFactory.decodeByteArray(data, 0, data.length); 
		}
		return null;
	}
	
	/**
	 * 将位图以JPEG编码压缩为图片数据
	 * @param bitmap
	 * @param quality
	 * @return 压缩后的图片数据字节流
	 */
	public static byte[] GetBytesFromBitmap(Bitmap bitmap, int quality){
		// bitmap must not be null; unlike CompressImage, the input is left unrecycled.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();		
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		byte[] data = baos.toByteArray(); 
		try {
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 以JPEG编码压缩图片
	 * 
	 * 
	 * @param bitmap
	 *            图片对象
	 * @param quality
	 *            0~100之间的值 100为原图
	 * @return
	 */
	public static Bitmap CompressImage(Bitmap bitmap, int quality) {
		return CompressImage(bitmap, quality, Bitmap.CompressFormat.JPEG);
	}

	/**
	 * 压缩图片
	 * 
	 * 
	 * @param bitmap
	 *            图片对象
	 * @param quality
	 *            0~100之间的值 100为原图
	 * @param compressFormat
	 *            压缩格式 Bitmap.CompressFormat.PNG 无损压缩 Bitmap.CompressFormat.JPEG
	 *            有损压缩
	 * @return
	 */
	public static Bitmap CompressImage(Bitmap bitmap, int quality,
			Bitmap.CompressFormat compressFormat) {
		// A null or already recycled bitmap is returned unchanged, with no new bitmap made.
		if (bitmap == null || bitmap.isRecycled())
			return bitmap;
		Bitmap returnBitmap = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The encode-decode round trip gives a new bitmap that carries the loss of the chosen
		// format and quality.
		bitmap.compress(compressFormat, quality, baos);

		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		returnBitmap = BitmapFactory.decodeStream(isBm, null, null);

		try {
			isBm.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The input is recycled even when decoding returned null, so callers must drop their
		// reference to it.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}

		return returnBitmap;
	}

	/**
	 * 以JPEG编码压缩图片
	 * 
	 * @param path
	 *            图片路径
	 * @param quality
	 *            0~100之间的值 100为原图
	 * @return
	 */
	public static Bitmap CompressImage(String path, int quality) {
		// Width and height 0 are later replaced by the screen size.
		return CompressImage(path, quality, 0, 0);
	}

	/**
	 * 按指定尺寸缩放图片,不做质量压缩
	 * 
	 * @param path
	 *            图片路径
	 * @param dstWidth
	 *            0或超过屏幕宽度时取屏幕宽度
	 * @param dstHeight
	 *            0或超过屏幕高度时取屏幕高度
	 * @return
	 */
	public static Bitmap CompressImage(String path, int dstWidth, int dstHeight) {
		// Quality 0 skips the JPEG round trip, because that step runs only for quality > 0.
		return CompressImage(path, 0, dstWidth, dstHeight);
	}

	/**
	 * 按指定尺寸缩放网络图片
	 * 
	 * @param path
	 *            图片路径
	 * @param dstWidth
	 *            0或超过屏幕宽度时取屏幕宽度
	 * @param dstHeight
	 *            0或超过屏幕高度时取屏幕高度
	 * @return
	 */
	public static Bitmap CompressNetImage(String path, int dstWidth,
			int dstHeight) {
		// Like CompressImage(String, int, int, int), but it reads no EXIF rotation, does no
		// quality step, and caps the target to the original size only after fitting it.
		File file = new File(path);
		if (!file.exists())
			return null;
		Bitmap bm = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true; // 首先不加载图片,仅获取图片尺寸
		// With inJustDecodeBounds set, the decode fills only outWidth and outHeight and returns
		// null, so the recycle below finds nothing.
		bm = BitmapFactory.decodeFile(path, opts);
		int original_width = opts.outWidth;
		int original_height = opts.outHeight;
		// A file that is not an image leaves these sizes non-positive.
		if (original_width <= 0 || original_height <= 0)
			return null;
		if (dstWidth <= 0 || dstWidth > RunConfig.getInstance().GetScreenWidth())
			dstWidth = RunConfig.getInstance().GetScreenWidth();
		if (dstHeight <= 0
				|| dstHeight > RunConfig.getInstance().GetScreenHeight())
			dstHeight = RunConfig.getInstance().GetScreenHeight();
		// Example: original 4000x3000 with target 1080x1920 gives compress_width 2560 and
		// compress_height 810. Since 2560 > 1080, the target becomes 1080x810.
		if (dstWidth > 0 && dstHeight > 0
				&& (dstHeight != original_height || dstWidth != original_width)) {
			// 按原图长宽比计算缩放后的尺寸
			int compress_width = (int) ((original_width * 1.0f / original_height) * dstHeight);
			int compress_height = (int) (dstWidth / (original_width * 1.0f / original_height));

			if (compress_width > dstWidth) {
				dstHeight = compress_height;
			} else {
				dstWidth = compress_width;
			}

			if (dstHeight > original_height)
				dstHeight = original_height;
			if (dstWidth > original_width)
				dstWidth = original_width;
		} else {
			dstWidth = original_width;
			dstHeight = original_height;
		}

		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		// Guards the division in inSampleSize against a zero width.
		if (dstHeight <= 0 || dstWidth <= 0)
			return null;
		// Example: 4000/1080 = 3. The decoder rounds this down to a power of two, 2, and gives
		// 2000x1500, which the Matrix then scales to 1080x810.
		opts.inSampleSize = original_width / dstWidth;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null)
			return null;

		int newWidth = bm.getWidth();
		int newHeight = bm.getHeight();

		// When sampling already hit the target size, the decoded bitmap is returned without a
		// copy.
		if (dstHeight == newHeight && dstWidth == newWidth) {
			return bm;
		}
		Matrix matrix = new Matrix();
		matrix.setScale(dstWidth * 1.0f / newWidth, dstHeight * 1.0f
				/ newHeight);
		// The filter flag smooths the scaled pixels; the unscaled decode is recycled after this.
		Bitmap resultBitmap = Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight,
				matrix, true);
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		return resultBitmap;
	}

	/**
	 * 从文件读取位图,quality大于0时再以JPEG编码压缩
	 * 
	 * @param path
	 * @param quality
	 * @return
	 */
	public static Bitmap GetBitmapFromFile(String path, int quality) {
		// Decodes at full size in RGB_565 and returns null when decoding fails.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap result = BitmapFactory.decodeFile(path, options);
		// CompressImage recycles this decode and returns a new bitmap.
		if (quality > 0 && result != null) {
			result = CompressImage(result, quality);
		}
		return result;
	}
	
	/**
	 * 以JPEG编码压缩图片(会保持长宽比)
	 * 
	 * @param path
	 *            图片路径
	 * @param quality
	 *            0~100之间的值 100为原图
	 * @param dstWidth
	 *            0或超过屏幕宽度时取屏幕宽度
	 * @param dstHeight
	 *            0或超过屏幕高度时取屏幕高度
	 * @return 
	 */
	public static Bitmap CompressImageSameRadioScale(String path, int quality, int dstWidth,
			int dstHeight) {
		return CompressImageSameRadioScale(path, quality, dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * 以JPEG编码压缩图片
	 * 
	 * @param path
	 *            图片路径
	 * @param quality
	 *            0~100之间的值 100为原图
	 * @param dstWidth
	 *            0或超过屏幕宽度时取屏幕宽度
	 * @param dstHeight
	 *            0或超过屏幕高度时取屏幕高度
	 * @param rgbConfig
	 * 			  图片颜色使用的模型 
	 *@return 
	 */
	public static Bitmap CompressImageSameRadioScale(String path, int quality, int dstWidth,
			int dstHeight, Bitmap.Config rgbConfig) {
		// Unlike CompressImage(String, int, int, int), this caps the target to the original size
		// before fitting it, so it never enlarges. It also uses the given colour config.
		File file = new File(path);
		if (!file.exists())
			return null;
		Bitmap bm = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true; // 首先不加载图片,仅获取图片尺寸
		bm = BitmapFactory.decodeFile(path, opts);
		int original_width = opts.outWidth;
		int original_height = opts.outHeight;
		if (original_width <= 0 || original_height <= 0)
			return null;
		if (dstWidth <= 0 || dstWidth > RunConfig.getInstance().GetScreenWidth())
			dstWidth = RunConfig.getInstance().GetScreenWidth();
		if (dstHeight <= 0
				|| dstHeight > RunConfig.getInstance().GetScreenHeight())
			dstHeight = RunConfig.getInstance().GetScreenHeight();

		// The angle is applied only after scaling, so fitting uses the unrotated stored
		// dimensions.
		int degree = GetImageRotateAngle(path);

		if (dstHeight > original_height)
			dstHeight = original_height;
		if (dstWidth > original_width)
			dstWidth = original_width;

		// 按原图长宽比计算缩放后的尺寸
		int compress_width = (int) ((original_width * 1.0f / original_height) * dstHeight);
		int compress_height = (int) (dstWidth / (original_width * 1.0f / original_height));

		if (compress_width > dstWidth) {
			dstHeight = compress_height;
		} else {
			dstWidth = compress_width;
		}
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		// In that example 600/600 = 1, so the file is decoded at full size.
		opts.inSampleSize = original_width / dstWidth;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = rgbConfig;
		bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null)
			return null;

		int newWidth = bm.getWidth();
		int newHeight = bm.getHeight();
		
		Bitmap resultBitmap;
		if (dstHeight == newHeight && dstWidth == newWidth) {
			resultBitmap = bm;			
		} else {
			Matrix matrix = new Matrix();
			matrix.setScale(dstWidth * 1.0f / newWidth, dstHeight * 1.0f / newHeight);
			resultBitmap = Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight, matrix, true);
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
				bm = null;
			}		
		}
		
		// RotateImage recycles the unrotated bitmap, so only its return value is kept.
		if (degree > 0) {
			resultBitmap = RotateImage(resultBitmap, degree);
		}		

		// A positive quality adds a JPEG round trip that recycles the previous bitmap.
		if (quality > 0)
			resultBitmap = CompressImage(resultBitmap, quality);

		return resultBitmap;
	}

	/**
	 * 以JPEG编码压缩图片
	 * 
	 * @param path
	 *            图片路径
	 * @param quality
	 *            0~100之间的值 100为原图
	 * @return
	 */
	public static Bitmap CompressImage(String path, int quality, int dstWidth,
			int dstHeight) {
		// The fit is skipped when the capped target equals the original size exactly, and decoding
		// uses RGB_565.
		File file = new File(path);
		if (!file.exists())
			return null;
		Bitmap bm = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true; // 首先不加载图片,仅获取图片尺寸
		bm = BitmapFactory.decodeFile(path, opts);
		int original_width = opts.outWidth;
		int original_height = opts.outHeight;
		if (original_width <= 0 || original_height <= 0)
			return null;
		if (dstWidth <= 0 || dstWidth > RunConfig.getInstance().GetScreenWidth())
			dstWidth = RunConfig.getInstance().GetScreenWidth();
		if (dstHeight <= 0
				|| dstHeight > RunConfig.getInstance().GetScreenHeight())
			dstHeight = RunConfig.getInstance().GetScreenHeight();

		int degree = GetImageRotateAngle(path);

		// The target is first capped to the screen size but not to the original, so an image
		// smaller than the screen can be enlarged by the Matrix.
		if (dstWidth > 0 && dstHeight > 0 && (dstHeight != original_height || dstWidth != original_width)) {
			// 按原图长宽比计算缩放后的尺寸
			int compress_width = (int) ((original_width * 1.0f / original_height) * dstHeight);
			int compress_height = (int) (dstWidth / (original_width * 1.0f / original_height));

			if (compress_width > dstWidth) {
				dstHeight = compress_height;
			} else {
				dstWidth = compress_width;
			}
		} else {
			dstWidth = original_width;
			dstHeight = original_height;
		}
		// The integer ratio is below 1 when enlarging, and the decoder then treats it as no
		// subsampling.
		opts.inSampleSize = original_width / dstWidth;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		if (bm != null && !bm.isRecycled()) {
			bm.recycle();
			bm = null;
		}
		bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null)
			return null;

		int newWidth = bm.getWidth();
		int newHeight = bm.getHeight();
		
		Bitmap resultBitmap;
		if (dstHeight == newHeight && dstWidth == newWidth) {
			resultBitmap = bm;			
		} else {
			Matrix matrix = new Matrix();
			matrix.setScale(dstWidth * 1.0f / newWidth, dstHeight * 1.0f
					/ newHeight);
			resultBitmap = Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight,
					matrix, true);
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
				bm = null;
			}	
		}
		
		if (degree > 0) {
			resultBitmap = RotateImage(resultBitmap, degree);
		}		

		if (quality > 0)
			resultBitmap = CompressImage(resultBitmap, quality);

		return resultBitmap;
	}

	/**
	 * 旋转图片
	 * 
	 * @param bitmap
	 * @param angle
	 * @return
	 */
	public static Bitmap RotateImage(Bitmap bitmap, int angle) {
		// A null bitmap is returned as is.
		if (bitmap == null)
			return bitmap;
		Matrix matrix = new Matrix();

		// The rotation is about the origin. createBitmap with this matrix gives the rotated
		// bounds, so 90 degrees turns 600x800 into 800x600.
		matrix.postRotate(angle);

		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		// The input is recycled, so callers must keep only the returned bitmap.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}

		return resizedBitmap;
	}

	/**
	 * 获取图片的旋转角度
	 * 
	 * @param path
	 *            图片路径
	 * @return 图片的旋转角度
	 */
	public static int GetImageRotateAngle(String path) {
		// Stays 0 when the file has no orientation tag, uses a mirrored orientation, or cannot be
		// read.
		int degree = 0;
		try {
			// Opening throws IOException for an unreadable path; that is printed and 0 is
			// returned.
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface
					.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;

	}
}
