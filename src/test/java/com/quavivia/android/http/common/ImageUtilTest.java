/*
 * Checks ImageUtil's crop, scale, rotate, JPEG encode and decode, save and EXIF angle against a
 * real 40 x 20 PNG written to the app's files folder. Sizes are compared as "WxH" strings. Files
 * that are no image are expected to give null rather than a bitmap or an output file.
 */
package com.quavivia.android.http.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.quavivia.android.http.LibraryTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.nio.file.Files;

public class ImageUtilTest extends LibraryTest {

	/**
	 * A 40 x 20 PNG: red on its left half, blue on its right.
	 */
	private String Image() throws Exception {
		File file = new File(mApp.getFilesDir(), "image.png");
		Files.write(file.toPath(), Png(40, 20));
		return file.getPath();
	}

	private static String Size(Bitmap bitmap) {
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	@Test
	public void CropsScalesRotatesAndRoundTrips() throws Exception {
		String path = Image();
		// The centre square of a 40 x 20 image is 20 x 20 starting at x 10. So crop x 9 is source
		// x 19, the last red column, and crop x 10 is source x 20, the first blue one.
		Bitmap square = ImageUtil.CropBitmap(path, 0, 100, 100);
		assertEquals("20x20", Size(square));
		assertEquals(0xffff0000, square.getPixel(9, 10));
		assertEquals(0xff0000ff, square.getPixel(10, 10));
		// Fitting into 100 x 100 keeps the 2:1 ratio: CompressImage enlarges to 100 x 50, while
		// CompressImageSameRadioScale leaves the smaller image at 40 x 20 and halves it to fit 20
		// x 20.
		assertEquals("100x50", Size(ImageUtil.CompressImage(path, 100, 100)));
		assertEquals("40x20", Size(ImageUtil.CompressImageSameRadioScale(path, 0, 100, 100)));
		assertEquals("20x10", Size(ImageUtil.CompressImageSameRadioScale(path, 90, 20, 20)));
		assertEquals("20x40", Size(ImageUtil.RotateImage(BitmapFactory.decodeFile(path), 90)));
		byte[] jpeg = ImageUtil.GetBytesFromBitmap(BitmapFactory.decodeFile(path), 80);
		// JPEG data starts with the bytes FF D8, so this shows the encoder wrote JPEG.
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		assertEquals("40x20", Size(ImageUtil.GetBitmapFromBytes(jpeg)));
	}

	@Test
	public void SavesAsJpegAndReadsExifAngle() throws Exception {
		String path = Image();
		String jpeg = mApp.getFilesDir() + "/small.jpg";
		// On success the source path comes back and the 20 x 10 output is at the target; a missing
		// source gives null.
		assertEquals(path, ImageUtil.CompressImageAndSave(path, jpeg, 80, 20, 20));
		assertEquals("20x10", Size(BitmapFactory.decodeFile(jpeg)));
		assertNull(ImageUtil.CompressImageAndSave(path + ".missing", jpeg, 80, 20, 20));
		assertEquals(0, ImageUtil.GetImageRotateAngle(jpeg));
		ExifInterface exif = new ExifInterface(jpeg);
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// With the EXIF orientation set to a 90 degree turn, the angle reads 90, and the 20 x 10
		// file then comes out as 10 x 20 even though the angle argument is 0.
		assertEquals(90, ImageUtil.GetImageRotateAngle(jpeg));
		assertEquals("10x20", Size(ImageUtil.CompressImageSameRadioScale(jpeg, 0, 100, 100)));
		// As on a device, a file that is no image decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		File text = new File(mApp.getFilesDir(), "note.png");
		Files.write(text.toPath(), "no image".getBytes());
		assertNull(ImageUtil.CropBitmap(text.getPath(), 0, 100, 100));
		String none = mApp.getFilesDir() + "/none.jpg";
		// A source that does not decode gives null and writes no output file.
		assertNull(ImageUtil.CompressImageAndSave(text.getPath(), none, 80, 20, 20));
		assertFalse(new File(none).exists());
	}
}
