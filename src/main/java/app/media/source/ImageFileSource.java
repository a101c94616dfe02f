/*
 * Presents one still image file as a source with a single frame lasting one second. isReady reads
 * the EXIF orientation and decodes only the bounds, swapping width and height for quarter turns so
 * the size matches the upright picture. frameAt decodes the whole file and applies the stored
 * orientation. renderFrame instead looks the path up in the media store, loads that entry's
 * thumbnail, rotates it by the store's orientation column and scales it to the requested size.
 */
package app.media.source;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.provider.MediaStore;

import app.banner.BannerUtil;
import app.frame.source.RenderableFrames;
import app.frame.source.SizedSource;
import app.graphics.ScaleMode;
import app.graphics.Size;

public class ImageFileSource implements SizedSource, RenderableFrames {
	public Context context;
	public Size size = new Size(0, 0);

	public String path;
	public int orientation;

	public ImageFileSource(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	@Override
	public Bitmap frameAt(int frame) {
		// The frame index is ignored and the file is decoded on every call; orientations not
		// listed, such as normal, return the bitmap unchanged.
		Bitmap b = BitmapFactory.decodeFile(this.path);
		switch (this.orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				return BannerUtil.flipHorizontal(b);
			case ExifInterface.ORIENTATION_ROTATE_180:
				return BannerUtil.rotateBitmap(b, 180);
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				return BannerUtil.flipVertical(b);
			case ExifInterface.ORIENTATION_ROTATE_90:
				return BannerUtil.rotateBitmap(b, 90);
			case ExifInterface.ORIENTATION_ROTATE_270:
				return BannerUtil.rotateBitmap(b, 270);
			default:
				return b;
		}
	}

	@Override
	public int getFrameCount() {
		// A still image always counts as exactly one frame.
		return 1;
	}

	@Override
	public double frameDuration(int frame) {
		// That single frame is given a duration of 1.
		return 1;
	}

	/**
	 * No handle is kept open, so there is nothing to release.
	 */
	@Override
	public void close() {

	}

	@Override
	public Bitmap renderFrame(int frame, Size size, ScaleMode scaleMode) {
		Bitmap b = null;

		String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.ORIENTATION};
		// Only rows whose DATA column equals this path match; a null cursor or no matching row
		// leaves the result null.
		Cursor imageCursor = this.context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Images.Media.DATA + "=?", new String[] {this.path}, null);
		if (imageCursor != null) {
			if (imageCursor.moveToNext()) {
				int idIndex = imageCursor.getColumnIndex(proj[0]);
				int orientationIndex = imageCursor.getColumnIndex(proj[1]);

				b = BannerUtil.getMediaThumbnail(this.context, imageCursor.getString(idIndex));
				if(b != null) {
					int orientation = imageCursor.getInt(orientationIndex);
					// Zero needs no turn; any other value is passed as degrees to rotateBitmap.
					if(orientation != 0) {
						b = BannerUtil.rotateBitmap(b, orientation);
					}
					b = BannerUtil.resizeBitmap(b, size.width, size.height, scaleMode);
				}
			}

			// The cursor is closed whether or not a row matched.
			imageCursor.close();
		}

		return b;
	}

	@Override
	public boolean isReady() {
		try {
			// A missing orientation tag falls back to normal, so the image is used as stored.
			this.orientation = new ExifInterface(this.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			BitmapFactory.Options dimensions = new BitmapFactory.Options();
			dimensions.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are kept; a 4000x3000 file tagged ROTATE_90 ends up with size 3000x4000.
			BitmapFactory.decodeFile(this.path, dimensions);

			// rotated images swap width and height
			if (this.orientation == ExifInterface.ORIENTATION_ROTATE_90 || this.orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				this.size.width = dimensions.outHeight;
				this.size.height = dimensions.outWidth;
			} else {
				this.size.width = dimensions.outWidth;
				this.size.height = dimensions.outHeight;
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Size getSize() {
		return this.size;
	}
}
