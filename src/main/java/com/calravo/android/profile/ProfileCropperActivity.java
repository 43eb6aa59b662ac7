/*
 * Turns a photo file into a square avatar. onCreate decodes the file named in the intent at a
 * reduced size, turns it upright and shows it. The Crop button then cuts out the centred square,
 * scales it and returns it in the result intent. decodeImage reads only the bounds first to choose
 * a sample size, decodes, then applies the rotation from getOrientation. The decoded bitmap waits
 * in a field between onCreate and the click, so a failed decode makes the click cancel.
 */
package com.calravo.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.calravo.android.R;

/**
 * Shows the photo at the "imagePath" extra and, on Crop, answers RESULT_OK with its centre square
 * scaled to AVATAR_SIZE pixels as the Parcelable extra "CroppedAvatarBitmap". Back leaves with
 * RESULT_CANCELED. Started for result 111 by RegisterEmailActivity and ProfileEditFragment.
 */
public class ProfileCropperActivity extends Activity {

	/**
	 * Width and height of the returned avatar.
	 */
	private static final int AVATAR_SIZE = 200;
	/**
	 * Large photos are decoded at a power-of-two fraction of their size, so their longer side is
	 * at most this many pixels.
	 */
	private static final int MAX_DECODE_SIZE = 1024;

	private ImageView image;
	private Button cropButton;
	/**
	 * Stays null when the extra is missing or the file does not decode, which cropImage turns into
	 * RESULT_CANCELED.
	 */
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_cropper);

		image = (ImageView) findViewById(R.id.profile_cropper_image);
		cropButton = (Button) findViewById(R.id.profile_cropper_crop_button);

		String imagePath = getIntent().getStringExtra("imagePath");
		Log.i(getString(R.string.app_name), "CROPPER IMAGE: " + imagePath);

		if (imagePath != null) {
			// Decoding runs on the main thread, inside onCreate.
			bitmap = decodeImage(imagePath);
		}

		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			Log.i(getString(R.string.app_name), "Cropper could not decode the image.");
		}

		cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cropImage();
			}
		});
	}

	/**
	 * Answers with the cropped avatar and closes. Without a decoded image it closes with
	 * RESULT_CANCELED, so callers never get RESULT_OK without a bitmap.
	 */
	private void cropImage() {
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// Produces a new bitmap; the shown bitmap is left untouched.
		Bitmap avatar = cropCenterSquare(bitmap, AVATAR_SIZE);

		Intent data = new Intent();
		data.putExtra("CroppedAvatarBitmap", avatar);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Cuts the largest centred square out of source and scales it to size x size. A 640x480 image
	 * gives its middle 480x480 (from x = 80), scaled to 200x200.
	 */
	private static Bitmap cropCenterSquare(Bitmap source, int size) {
		int width = source.getWidth();
		int height = source.getHeight();
		int side = Math.min(width, height);
		// Integer division drops the odd pixel, so 641x480 gives side 480 and x = 80.
		int x = (width - side) / 2;
		int y = (height - side) / 2;

		Bitmap square = Bitmap.createBitmap(source, x, y, side, side);
		// Filtering smooths the downscale, for example from 480x480 to 200x200.
		Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
		// createBitmap can return the source itself, and createScaledBitmap its input when the
		// size already matches, so only a distinct intermediate is recycled.
		if (square != source && square != scaled) {
			square.recycle();
		}
		return scaled;
	}

	/**
	 * Decodes the file at path small enough to show and upright, or returns null when it is not an
	 * image. The sample size halves the image until its longer side is at most MAX_DECODE_SIZE,
	 * e.g. 4000x3000 is decoded at 1/4 as 1000x750.
	 */
	private static Bitmap decodeImage(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile allocates no pixels; it only fills outWidth and
		// outHeight.
		BitmapFactory.decodeFile(path, bounds);

		// A file that is missing or not an image leaves the sizes not positive, so the method
		// gives null.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}

		int longerSide = Math.max(bounds.outWidth, bounds.outHeight);
		int sampleSize = 1;
		// The sample size doubles while the scaled longer side still exceeds the limit; 1500x1000
		// stops at 2, giving 750x500, and 1024 wide stays at 1.
		while (longerSide / sampleSize > MAX_DECODE_SIZE) {
			sampleSize *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		if (decoded == null) {
			return null;
		}

		// Camera photos are often stored sideways with an EXIF orientation tag; turn them upright
		// so the square is cut from what the user sees.
		int rotate = getOrientation(path);
		if (rotate != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			// A 90 or 270 degree turn swaps the sides, so a 1000x750 decode becomes 750x1000.
			Bitmap rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
			if (rotated != decoded) {
				// Only a real copy frees the first decode; if createBitmap returned the same
				// object, it stays in use.
				decoded.recycle();
			}
			decoded = rotated;
		}

		return decoded;
	}

	/**
	 * EXIF rotation in degrees (0, 90, 180 or 270); 0 when the file has no tag or can't be read.
	 */
	private static int getOrientation(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			// A file with no orientation tag reads as ORIENTATION_NORMAL, which maps to 0.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Flipped and transposed orientations also fall here and are left as decoded.
			default:
				return 0;
			}
		} catch (Exception e) {
			Log.i("Peep", "No EXIF orientation for " + path + ": " + e.getMessage());
			return 0;
		}
	}
}
