/*
 * Prepares images for display and upload. decodeFile reads a file subsampled by a power of two and
 * rotated by its EXIF orientation, and every public method starts from that bitmap. The two
 * compress methods write a JPEG to a target path, first at full or default quality and then at
 * falling quality until the encoded size fits a limit. getImageAsString returns the result as
 * Base64 text and passes non-image files through unchanged. Image detection goes by file extension
 * only.
 */
package com.draterio.fndmob.android.system;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.draterio.fndmob.android.R;
import com.draterio.fndmob.android.global.MobileGlobal;
import com.dorravo.architecture.database.MobileApplication;
import com.dorravo.architecture.utilities.Global;
import com.dorravo.architecture.utilities.LogManager;
import com.dorravo.architecture.utilities.MetrixStringHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtil
{
	/**
	 * Decodes the image scaled down to the display width and rotated
	 * according to its EXIF orientation. See: decodeFile
	 */
	public static Bitmap getImageForDisplay(Activity activity, File imageFile)
	{
		Bitmap bitmap = null;

		try
		{
			// The screen width in pixels becomes the decode limit, so the bitmap is at most about
			// as wide as the display.
			Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			int width = display.getWidth();
			bitmap = decodeFile(activity, imageFile, width);
		}
		catch (Exception e)
		{
			// Failures surface as a toast and the method returns null.
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return bitmap;
	}
	
	/**
	 * Re-encodes the image as JPEG into the target path, compressing it further
	 * when it exceeds the upload size limit. The image at its original path is never modified.
	 */
	public static boolean compressImageIfRequired(final String sourcePath, final String targetPath)
	{
		try
		{
			File sourceImageFile = new File(sourcePath);
			
			// A missing or zero-length source, or a non-image extension, skips everything and ends
			// in false, with nothing written.
			if(sourceImageFile.exists() && sourceImageFile.length() > 0)
			{				
				if ( isImageFile(sourcePath) )
				{
					Context ctx = MobileApplication.getAppContext();
					int maxImageSize = MobileGlobal.getUploadMessageSizeLimit(ctx);
					
					Bitmap bitmapImage = decodeFile(ctx, sourceImageFile, MobileGlobal.getAttachmentImageWidthLimit(ctx));
					
					//Bitmap image size in memory. Compare with maxImageSize
					int resizedImageSize = bitmapImage.getRowBytes()*bitmapImage.getHeight();
					
					// The raw pixel size, row bytes times height, is compared with the limit. For
					// example, a 1000x750 ARGB_8888 bitmap has 4000 row bytes and 3,000,000 bytes.
					// If the raw size fits, a quality-100 JPEG is written without measuring its
					// encoded size.
					if (resizedImageSize <= maxImageSize)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						writeToFileAndClose(baos, targetPath);
						return true;
					}
					
					// Otherwise qualities are tried from 75 down to 15, and the first encoding
					// whose byte count fits is written with true returned. If none fits, nothing
					// is written and false is returned.
					Integer[] compressionRates = new Integer[] { 75, 60, 45, 30, 15 };
										
					for (Integer rate : compressionRates)
					{						
						ByteArrayOutputStream baos;
						try
						{
							baos = new ByteArrayOutputStream();
							bitmapImage.compress(Bitmap.CompressFormat.JPEG, rate, baos);
							if (baos.size() <= maxImageSize)
							{
								writeToFileAndClose(baos, targetPath);
								LogManager.getInstance().info("Compressed the bitmap file "+sourcePath+" at "+rate+"%.");
								return true;
							}
						}
						catch (IOException ex)
						{
							LogManager.getInstance().error(ex);
						}
					}
				}
			}
		}
		catch (Exception e)	
		{
			// A null bitmap from decodeFile also ends here, through the exception on reading its
			// size, giving false.
			LogManager.getInstance().error(e);
		}
		return false;
	}
	
	/**
	 * Same flow as compressImageIfRequired, but the width limit, the byte limit and the starting
	 * quality come from the caller instead of app settings.
	 */
	public static boolean compressImageForMaxBytes(final String sourcePath, final String targetPath,
			final int maxUploadSize, final int defaultImageWidth, final int defaultCompressionQuality) 
	{
		try
		{
			File sourceImageFile = new File(sourcePath);
			
			if(sourceImageFile.exists() && sourceImageFile.length() > 0)
			{				
				if ( isImageFile(sourcePath) )
				{
					Context ctx = MobileApplication.getAppContext();
					Bitmap bitmapImage = decodeFile(ctx, sourceImageFile, defaultImageWidth);
					
					//Bitmap image size in memory. Compare with maxUploadSize
					int resizedImageSize = bitmapImage.getRowBytes()*bitmapImage.getHeight();
					
					if (resizedImageSize <= maxUploadSize)
					{
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						bitmapImage.compress(Bitmap.CompressFormat.JPEG, defaultCompressionQuality, baos);
						writeToFileAndClose(baos, targetPath);
						return true;
					}
					
					// The fallback qualities are fractions of the default; with 100 they are 75,
					// 60, 45, 30 and 15, the same steps compressImageIfRequired uses.
					Integer[] compressionRates = new Integer[] { (int) (defaultCompressionQuality*0.75),
							(int) (defaultCompressionQuality*0.60), (int) (defaultCompressionQuality*0.45), (int) (defaultCompressionQuality*0.30), (int) (defaultCompressionQuality*0.15) };
										
					for (Integer rate : compressionRates)
					{
						ByteArrayOutputStream baos;
						try
						{
							baos = new ByteArrayOutputStream();
							bitmapImage.compress(Bitmap.CompressFormat.JPEG, rate, baos);
							if (baos.size() <= maxUploadSize)
							{
								writeToFileAndClose(baos, targetPath);
								LogManager.getInstance().info("Compressed the bitmap file "+sourcePath+" at "+rate+"%.");
								return true;
							}
						}
						catch (IOException ex)
						{
							LogManager.getInstance().error(ex);
						}
					}
				}
			}
		}
		catch (Exception e)	
		{
			LogManager.getInstance().error(e);
		}
		return false;
	}
	
	private static boolean isImageFile(String fileName) {
		boolean isImage = true;
		// The extension is the text after the last dot in the whole path, so "/a.b/photo" yields
		// "b/photo", and a path with no dot is checked with an empty extension.
		String[] pieces = fileName.split("\\.");
		String extension = "";
		if (pieces.length > 1)
		{
			extension = pieces[pieces.length - 1];
		}

		if (extension.compareToIgnoreCase(Global.AttachmentType.Jpeg.toString()) == 0
				|| extension.compareToIgnoreCase(Global.AttachmentType.Jpg.toString()) == 0
				|| extension.compareToIgnoreCase(Global.AttachmentType.PNG.toString()) == 0
				|| extension.compareToIgnoreCase(Global.AttachmentType.BMP.toString()) == 0
				|| extension.compareToIgnoreCase(Global.AttachmentType.GIF.toString()) == 0) {
			isImage = true;
		} else {
			isImage = false;
		}
		return isImage;
	}	

	private static void writeToFileAndClose(ByteArrayOutputStream baos, String targetPath) throws IOException {
		FileOutputStream fos = null;

		try
		{
			baos.flush();
			File dfFile = new File(targetPath);
			// The target is deleted and its parent folders created first, so the write starts a
			// fresh file in a folder that exists.
			if (dfFile.exists())
			{
				dfFile.delete();
			}
			File dir = new File(dfFile.getParent());
			dir.mkdirs();
			fos = new FileOutputStream(dfFile);
			baos.writeTo(fos);
		}
		finally
		{
			// Both streams are closed in the finally block even when the write fails; the
			// IOException still propagates to the caller.
			if (fos != null)
			{
				fos.close();
			}
			baos.close();
		}
	}

	/**
	 * Returns the file content as a Base64 string. Images are resized and
	 * re-encoded as JPEG, with further compression when needed to fit the
	 * upload limit; EXIF information is lost when re-encoding.
	 */
	public static String getImageAsString(Context context, String fileName) 
	{
		String image_as_string = "";
		// A null or empty name shows a toast and returns the empty string, and a missing or empty
		// file shows a toast and returns it too.
		if (fileName == null || fileName.length() <= 0)
		{
			Toast.makeText(context, context.getResources().getString(R.string.attach_file_error_select_file),
					Toast.LENGTH_SHORT).show();
			return image_as_string;
		}		
		try
		{
			File inputFile = new File(fileName);
			if (!inputFile.exists())
			{
				Toast.makeText(context, String.format(context.getResources().getString(R.string.FileNotFound), fileName), Toast.LENGTH_SHORT).show();
			}
			else if (inputFile.length() <= 0)
			{
				Toast.makeText(context, context.getResources().getString(R.string.attach_file_error_no_content),
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				if ( isImageFile(fileName) )
				{
					Bitmap bitmapImage = decodeFile(context, inputFile, MobileGlobal.getAttachmentImageWidthLimit(context));
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Base64 turns each 3 bytes into 4 characters, so the test below checks that
					// the raw pixel size grown by 4/3 stays under the upload limit. With a limit
					// of 3,000,000, the raw size must be below 2,250,000 for the quality-100 path.
					Integer[] compressionRates = new Integer[] { 60, 45, 30, 15 };
					// if resized bitmap is less than metadata constant we are safe to proceed w/o compression
					if (bitmapImage.getRowBytes()*bitmapImage.getHeight()*4 < MobileGlobal.getUploadMessageLimit(context)*3)
					{
						bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						image_as_string = MetrixStringHelper.encodeBase64(baos.toByteArray());
						baos.flush();
						baos.close();
					}
					else
					{
						// Each rate re-encodes into an emptied buffer, and reset still works after
						// close because closing a ByteArrayOutputStream has no effect. If no rate
						// fits, the loop ends and the string from the last rate that encoded is
						// returned, even though it exceeds the limit.
						for (Integer rate : compressionRates)
						{
							try
							{
								// drop the output of the previous rate
								baos.reset();
								bitmapImage.compress(Bitmap.CompressFormat.JPEG, rate, baos);
								image_as_string = MetrixStringHelper.encodeBase64(baos.toByteArray());
								baos.flush();
								baos.close();
								if (image_as_string.length() < MobileGlobal.getUploadMessageLimit(context))
								{
									LogManager.getInstance(context).info("Compress the bitmap file "+fileName+" at "+rate+"%.");
									return image_as_string;
								}
							}
							catch (Exception ex)
							{
								// A failed rate shows a toast and the loop moves on to the next,
								// lower rate.
								ex.printStackTrace();
								Toast.makeText(context,
										context.getResources().getString(R.string.attach_file_error_compression_failed),
										Toast.LENGTH_SHORT).show();
							}							
						}
					}
				}
				else
				{
					// this is not an img file.
					image_as_string = MetrixStringHelper.encodeBase64(MetrixStringHelper.load(fileName));
				}				
			}
		}
		catch (Exception e)
		{
			// An error outside the rate loop, such as a null bitmap from decodeFile, shows an
			// encoding-error toast and returns whatever string was built so far.
			e.printStackTrace();
			Toast.makeText(context,
					context.getResources().getString(R.string.attach_file_error_encoding_to_string),
					Toast.LENGTH_SHORT).show();
		}

		return image_as_string;
	}
	
	/**
	 * If EXIF has Orientation Metadata, this method rotates the bitmap.
	 */
	private static Bitmap rotateImage(Context ctx, Bitmap bmp,File imageFile)
	{
		try
		{
			ExifInterface exif = new ExifInterface(imageFile.getPath());
			// A missing orientation tag defaults to 1, which matches none of the three rotation
			// cases, so the bitmap is returned as decoded; mirrored orientations are also left
			// unrotated.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

			int angle = 0;

			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
			{
				angle = 90;
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
			{
				angle = 180;
			}
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
			{
				angle = 270;
			}

			if (angle > 0)
			{
				Matrix mat = new Matrix();
				mat.postRotate(angle);
				Bitmap bmp2 = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
				bmp = bmp2;
			}
		}
		catch (Exception e)
		{
			// A file whose EXIF data cannot be read shows a toast, and the unrotated bitmap is
			// returned.
			e.printStackTrace();
			Toast.makeText(ctx, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		return bmp;
	}

	/**
	 * Decodes the image file, subsampled by a power of 2 until both sides are
	 * below the input width, and rotates it according to its EXIF orientation.
	 */
	private static Bitmap decodeFile(Context ctx, File inputStream,int inputImageWidth)
	{
		Bitmap bitmap = null;

		try
		{
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// The bounds pass reads only the header, filling outWidth and outHeight without
			// allocating pixels. A second stream is opened for the real decode because this one is
			// consumed and closed.
			options.inJustDecodeBounds = true;
			try (FileInputStream boundsStream = new FileInputStream(inputStream))
			{
				BitmapFactory.decodeStream(boundsStream, null, options);
			}
			
			// Find the correct scale value. It should be the power of 2.
			final int REQUIRED_WIDTH = inputImageWidth;
			// Get the size of the bitmap
			int width_tmp = options.outWidth;
			int height_tmp = options.outHeight;
			int scale = 1;
			// Halves both sides until each is below the limit. For example, 4000x3000 with a limit
			// of 1024 goes to 2000x1500 and then 1000x750, giving a scale of 4. A side exactly
			// equal to the limit still triggers a halving.
			while (true)
			{
				if (width_tmp < REQUIRED_WIDTH && height_tmp < REQUIRED_WIDTH)
				{
					//finished scaling the bitmap
					break;
				}
				else
				{
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
			}
			
			// decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			try (FileInputStream imageStream = new FileInputStream(inputStream))
			{
				bitmap = BitmapFactory.decodeStream(imageStream, null, o2);
			}
			bitmap = rotateImage(ctx, bitmap, inputStream);
		}
		catch (IOException e)
		{
			// Only IOException is caught here; other exceptions propagate to the public callers,
			// each of which catches Exception.
			e.printStackTrace();
		}
		
		return bitmap;
	}
}
