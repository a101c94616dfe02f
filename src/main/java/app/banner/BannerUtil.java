/*
 * Reads and writes banner settings in the app's default SharedPreferences and uses them to draw an
 * image banner or a text banner over a photo bitmap. The getters fall back to fixed defaults when
 * a key is absent, and the putters commit each change on the calling thread. Both watermark
 * methods re-read every setting on each call and draw onto a new ARGB_8888 bitmap, so the input is
 * never drawn on. The other static helpers flip, rotate, resize, scale and GPU-filter bitmaps,
 * build timestamp file names, estimate RecyclerView scrollbar values, inflate a color state list
 * from XML, and check an RSA signature.
 */
package app.banner;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.util.StateSet;
import android.util.Xml;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import app.color.ColorHelper;

import app.filter.IF1977Filter;
import app.filter.IFAmaroFilter;
import app.filter.IFBrannanFilter;
import app.filter.IFEarlybirdFilter;
import app.filter.IFHefeFilter;
import app.filter.IFHudsonFilter;
import app.filter.IFInkwellFilter;
import app.filter.IFLomoFilter;
import app.filter.IFLordKelvinFilter;
import app.filter.IFNashvilleFilter;
import app.filter.IFRiseFilter;
import app.filter.IFSierraFilter;
import app.filter.IFSutroFilter;
import app.filter.IFToasterFilter;
import app.filter.IFValenciaFilter;
import app.filter.IFWaldenFilter;
import app.filter.IFXproIIFilter;

import app.graphics.ScaleMode;

import imaging.gpu.ColorInvertFilter;
import imaging.gpu.FilterChangeTask;
import imaging.gpu.FilterRenderer;
import imaging.gpu.GrayscaleFilter;
import imaging.gpu.ImageFilterEngine;
import imaging.gpu.SepiaFilter;

import com.bradeto.giftoaster.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.internal.AdClientRegistry;
import com.google.android.gms.ads.internal.DeviceIdProvider;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BannerUtil {
	
	public static int getTextOutlineColor(Context context)
	{
		return getIntPref(context, "tb_outlineColor", Color.BLACK);
	}

	public static int getTextOutlineSize(Context context)
	{
		return getIntPref(context, "tb_outlineSize", 2);
	}
	
	public static int getImagePosition(Context context)
	{
		// The default 6 is the bottom-left cell of the 0-8 grid that applyImageWatermark reads:
		// rows top, middle and bottom, each with left, center and right columns.
		return getIntPref(context, "ib_position", 6);
	}
	
	public static int getTextPosition(Context context)
	{
		// The default 8 is the bottom-right cell of the same 0-8 grid, as applyTextWatermark lays
		// it out.
		return getIntPref(context, "tb_position", 8);
	}

	public static int getImageSize(Context context)
	{
		// This is a percentage of the photo's width. With the default of 15, a 1000 px wide photo
		// gets a 150 px wide banner image.
		return getIntPref(context, "ib_size", 15);
	}
	
	public static String getText(Context context)
	{
		// When no text has been saved, the localized resource string is returned.
		return getStringPref(context, "tb_text", context.getString(R.string.enter_a_text));
	}
	
	/**
	 * The default is returned only when the key is absent. If the key holds a value of another
	 * type, SharedPreferences.getInt throws ClassCastException.
	 */
	public static int getIntPref(Context context, String key, int defValue)
	{
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getInt(key, defValue);
	}
	
	public static String getStringPref(Context context, String key, String defValue)
	{
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getString(key, defValue);
	}
	
	public static int getTextColor(Context context)
	{
		return getIntPref(context, "tb_textColor", Color.WHITE);
	}
	
	public static int getImageTransparency(Context context)
	{
		// The value is a percentage that is scaled to an alpha value, so 100 (the default) draws
		// fully opaque and 0 draws nothing.
		return getIntPref(context, "ib_transparency", 100);
	}
	
	public static int getTextTransparency(Context context)
	{
		return getIntPref(context, "tb_transparency", 100);
	}
	
	public static int getImageVertMargin(Context context)
	{
		return getIntPref(context, "ib_vertMargin", 0);
	}
	
	public static boolean isImageEnabled(Context context)
	{
		return getBooleanPref(context, "ib_isEnabled", false);
	}
	
	public static boolean isTextEnabled(Context context)
	{
		return getBooleanPref(context, "tb_isEnabled", false);
	}
	
	public static boolean isTextOutlineEnabled(Context context)
	{
		// This defaults to true, unlike the image and text enable flags, which default to false.
		return getBooleanPref(context, "tb_isOutlineEnabled", true);
	}
	
	public static boolean getBooleanPref(Context context, String key, boolean defValue)
	{
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(key, defValue);
	}
	
	public static void putIntPref(Context context, String key, int value)
	{
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt(key, value);
		// commit() writes the change synchronously before returning, so the putters should not be
		// called where blocking I/O matters.
		editor.commit();
	}
	
	public static void putStringPref(Context context, String key, String value)
	{
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
		
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void putBooleanPref(Context context, String key, boolean value)
	{
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();
		
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static AdRequest getAdRequest(Activity context)
	{
		// The request is built from a default builder with no targeting added.
		AdRequest.Builder builder = new AdRequest.Builder();
		AdRequest adRequest = new AdRequest(builder, null);
		Set<String> testDeviceIds = adRequest.params.testDeviceIds;
		
		AdClientRegistry.getInstance();
		// The result of the test-device lookup is not used.
		testDeviceIds.contains(DeviceIdProvider.getDeviceId(context));
		
		return adRequest;
	}
	
	public static boolean isProVersionEnabled(Context context)
	{
		return getBooleanPref(context, "iap_proVersionEnabled", false);
	}
	
	public static File getBannerDirectory(Context context) {
		// Every banner file sits in the "banner" subfolder of the app's internal files directory.
		// This method only builds the path; ensureDirectory creates the folder.
		return new File(context.getFilesDir(), "banner");
	}
	
	public static Bitmap getThumbnail(Context context) {
		Bitmap thumbnail = null;
		String imageFilename = getImageFilename(context);
		
		// A saved custom image name selects the fixed thumbnail.jpg in the banner directory, not
		// the named file itself. The result is null when that file does not exist.
		if(imageFilename != null && imageFilename.length() > 0) {
	        File thumbnail_file = new File(getBannerDirectory(context), "thumbnail.jpg");
	        
	        if(thumbnail_file.exists()) {
	        	thumbnail = BitmapFactory.decodeFile(thumbnail_file.getAbsolutePath());
	        }
		} else {
			thumbnail = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_banner);
		}
        
        return thumbnail;
	}
	
	// Returns NULL if no matched data.
	public static String getImageFilename(Context context)
	{
		// The null default lets callers tell "never set" from "set". Both watermark paths treat an
		// empty name the same as null.
		return getStringPref(context, "ib_filename", null);
	}

	public static Bitmap getMediaThumbnail(Context context, String mediaId)
	{
		ContentResolver cr = context.getContentResolver();
		// mediaId must be a decimal integer string, or parseInt throws NumberFormatException.
		// MINI_KIND asks MediaStore for its small thumbnail.
		Bitmap media_thumbnail = MediaStore.Images.Thumbnails.getThumbnail(cr, Integer.parseInt(mediaId), MediaStore.Images.Thumbnails.MINI_KIND, null);
        
        return media_thumbnail;
	}
	
	public static int getFilterMode(Context context)
	{
		// Mode 0 means no filter. applyFilter returns the image unchanged for 0 and for any value
		// outside 1-20.
		return getIntPref(context, "filter_mode", 0);
	}
	
	public static String getFontPath(Context context)
	{
		// "DefaultFont" is the marker for Typeface.DEFAULT. Any other stored value is treated as a
		// file path by getTypeface.
		return getStringPref(context, "tb_fontPath", "DefaultFont");
	}
	
	public static int getFontSize(Context context)
	{
		// applyTextWatermark divides by 27 minus this value. The default 13 gives a divisor of 14,
		// and larger settings give larger text.
		return getIntPref(context, "tb_fontSize", 13);
	}

	public static int getImageHorzMargin(Context context)
	{
		return getIntPref(context, "ib_horzMargin", 0);
	}
	
	// Returns the default typeface if fails.
	public static Typeface getTypeface(Context context)
	{
	    	Typeface typeface = Typeface.DEFAULT;
	    	String fontPath = getFontPath(context);
	    	
	    	// A font file that is missing or cannot be read makes createFromFile throw. The catch
	    	// maps any such exception back to the default typeface.
	    	if(!fontPath.contentEquals("DefaultFont")) {
	    		try {
	    			typeface = Typeface.createFromFile(new File(fontPath));
	    		} catch(Exception e) {
	    			typeface = Typeface.DEFAULT;
	    		}
	    	}
		
		return typeface;
	}
	
	/**
	 * Worked example: a 1000x800 photo gives unit 8. A horizontal margin setting of 5 is then 40
	 * px, size 15 gives a width of 150, and a 300x100 banner gives a height of 50. At position 8
	 * the banner's left edge is at x = 1000 - 40 - 150 = 810 and its top is at y = 800 -
	 * vertMargin - 50.
	 */
	public static Bitmap applyImageWatermark(Context context, Bitmap originalPicBitmap)
	{
		double newWidth = 0f;
		double newHeight = 0f;
		double positionX = 0f;
		double positionY = 0f;
		// One unit is one percent of the photo's shorter side, so margin settings are percentages
		// of that side rather than pixels.
		double unit = Math.min(originalPicBitmap.getWidth(), originalPicBitmap.getHeight()) / 100.0;
		double horzMargin = unit * getImageHorzMargin(context);
		double vertMargin = unit * getImageVertMargin(context);
		Bitmap watermarkBitmap = null;
		
		// Load the chosen banner image, or the bundled default when none is set.
		String imageFilename = getImageFilename(context);
		
		// A saved name is resolved inside the banner directory. The bundled drawable is used only
		// when no name is saved.
		if(imageFilename != null && imageFilename.length() > 0) {
	        File imageFile = new File(getBannerDirectory(context), imageFilename);
	        
	        if(imageFile.exists()) {
				watermarkBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
	        }
		} else {
			watermarkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_banner);
		}
		
		newWidth = originalPicBitmap.getWidth() / 100.0 * getImageSize(context);
		// The height follows the banner bitmap's own aspect ratio, so the image is never
		// stretched.
		newHeight = newWidth * watermarkBitmap.getHeight() / watermarkBitmap.getWidth();
		
		// Positions 0-8: top, middle and bottom rows, each left, center and right.
		switch (getImagePosition(context)) {
		case 0:
		case 3:
		case 6:
			positionX = horzMargin;
			break;
		case 1:
		case 4:
		case 7:
			positionX = (originalPicBitmap.getWidth() - newWidth) / 2.0;
			break;
		case 2:
		case 5:
		case 8:
			positionX = originalPicBitmap.getWidth() - horzMargin - newWidth;
			break;
		default:;
		}
		
		// The row comes from the same position value. A value outside 0-8 leaves both coordinates
		// at 0, which is the top-left corner with no margins.
		switch (getImagePosition(context)) {
		case 0:
		case 1:
		case 2:
			positionY = vertMargin;
			break;
		case 3:
		case 4:
		case 5:
			positionY = (originalPicBitmap.getHeight() - newHeight) / 2.0;
			break;
		case 6:
		case 7:
		case 8:
			positionY = originalPicBitmap.getHeight() - vertMargin - newHeight;
			break;
		default:;
		}
		
		// Drawing onto a fresh ARGB_8888 bitmap leaves the caller's bitmap unchanged and gives the
		// result an alpha channel.
		Bitmap resultBitmap = Bitmap.createBitmap(originalPicBitmap.getWidth(), originalPicBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		
		canvas.drawBitmap(originalPicBitmap, 0f, 0f, new Paint());
		
		Matrix transform = new Matrix();
		
		// postTranslate followed by preScale builds translate times scale. Each banner pixel is
		// scaled first and then moved, so the offset is in photo pixels and is not affected by the
		// scale.
		transform.postTranslate((float) Math.round(positionX), (float) Math.round(positionY));
		transform.preScale((float) (newWidth / watermarkBitmap.getWidth()), (float) (newHeight / watermarkBitmap.getHeight()));
		
		Paint paint = new Paint();
		
		// Bitmap filtering smooths the banner when it is scaled by a non-integer ratio.
		paint.setFilterBitmap(true);
		// This uses integer maths: 100 gives 255, and 50 gives 127.
		paint.setAlpha(255 * getImageTransparency(context) / 100);
		canvas.drawBitmap(watermarkBitmap, transform, paint);
		
		return resultBitmap;
	}
	
	/**
	 * Worked example: an 800x600 photo gives unit = min(20, 15) = 15, so the horizontal margin is
	 * 22.5 px and the vertical margin is 15 px before any outline allowance is added.
	 */
	public static Bitmap applyTextWatermark(Context context, Bitmap originalPicBitmap)
	{
		double unit = Math.min(originalPicBitmap.getWidth() / 40.0, originalPicBitmap.getHeight() / 40.0);
		double horzMargin = 1.5 * unit;
		double vertMargin = unit;
		String text;
		Bitmap resultBitmap = Bitmap.createBitmap(originalPicBitmap.getWidth(), originalPicBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(resultBitmap);
		
		// The text size is taken from the longer side, divided by (27 - font size setting) and
		// multiplied by 0.9. For 800x600 at the default 13, that is 800 / 14 * 0.9 ≈ 51.4, which
		// rounds to 51.
		double fontSize = Math.max(originalPicBitmap.getWidth(), originalPicBitmap.getHeight()) / (double) (27 - getFontSize(context)) * 0.9;
		Paint paint = new Paint();
		
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setSubpixelText(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize((float) Math.round(fontSize));
		paint.setTypeface(getTypeface(context));
		// The top byte comes from the transparency percentage and the low 24 bits from the stored
		// color, so any alpha stored with the color is discarded. At 100 percent, 255 << 24
		// becomes a negative int, which is a normal ARGB value.
		paint.setColor((getTextTransparency(context) * 255 / 100) << 24 | (getTextColor(context) & 0x00FFFFFF));
		
		Paint textOutlinePaint = new Paint();
		// The stroke width is outline size times font size times 0.1. With the default size 2 and
		// a font size of about 51.4, this rounds to 10 px.
		float textOutlineSize = (float) Math.round(getTextOutlineSize(context) * fontSize * 0.1);
		
		textOutlinePaint.setStyle(Paint.Style.STROKE);
		textOutlinePaint.setAntiAlias(true);
		textOutlinePaint.setSubpixelText(true);
		textOutlinePaint.setTextAlign(Paint.Align.LEFT);
		textOutlinePaint.setTextSize((float) Math.round(fontSize));
		textOutlinePaint.setTypeface(getTypeface(context));
		textOutlinePaint.setColor((getTextTransparency(context) * 255 / 100) << 24 | (getTextOutlineColor(context) & 0x00FFFFFF));
		textOutlinePaint.setStrokeWidth(textOutlineSize);
		// Round caps and joins keep the corners of a thick outline from turning into spikes.
		textOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
		textOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
		
		Rect textBounds = new Rect();
		text = getStringPref(context, "tb_text", context.getString(R.string.enter_a_text));
		// The ink bounds from the fill paint decide the alignment. The measured height is the
		// glyphs' drawn height, not the font's full line height.
		paint.getTextBounds(text, 0, text.length(), textBounds);
		
		int positionX = 0;
		int positionY = 0;
		
		if(isTextOutlineEnabled(context)) {
			// A stroke is centered on the glyph edge, so half of it lies outside the glyph. Adding
			// outline size times font size times 0.05, which is half the stroke width, keeps that
			// outer half inside the margins.
			horzMargin += getTextOutlineSize(context) * fontSize * 0.05;
			vertMargin += fontSize * getTextOutlineSize(context) * 0.05;
		}
		
		// Positions 0-8: top, middle and bottom rows, each left, center and right.
		switch(getTextPosition(context)) {
		case 0:
			positionX = (int) horzMargin;
			positionY = (int) vertMargin + textBounds.height();
			break;
		case 1:
			positionX = (originalPicBitmap.getWidth() - textBounds.width()) / 2;
			positionY = (int) vertMargin + textBounds.height();
			break;
		case 2:
			positionX = originalPicBitmap.getWidth() - textBounds.width() - (int) horzMargin;
			positionY = (int) vertMargin + textBounds.height();
			break;
		case 3:
			positionX = (int) horzMargin;
			positionY = (originalPicBitmap.getHeight() - textBounds.height()) / 2 + textBounds.height();
			break;
		case 4:
			positionX = (originalPicBitmap.getWidth() - textBounds.width()) / 2;
			positionY = (originalPicBitmap.getHeight() - textBounds.height()) / 2 + textBounds.height();
			break;
		case 5:
			positionX = originalPicBitmap.getWidth() - textBounds.width() - (int) horzMargin;
			positionY = (originalPicBitmap.getHeight() - textBounds.height()) / 2 + textBounds.height();
			break;
		case 6:
			positionX = (int) horzMargin;
			positionY = originalPicBitmap.getHeight() - (int) vertMargin;
			break;
		case 7:
			positionX = (originalPicBitmap.getWidth() - textBounds.width()) / 2;
			positionY = originalPicBitmap.getHeight() - (int) vertMargin;
			break;
		case 8:
			positionX = originalPicBitmap.getWidth() - textBounds.width() - (int) horzMargin;
			positionY = originalPicBitmap.getHeight() - (int) vertMargin;
			break;
		// Positions outside 0-8 leave both coordinates at 0, which puts the baseline on the top
		// edge.
		default:;
		}
		
		canvas.drawBitmap(originalPicBitmap, 0f, 0f, new Paint());
		
		// The outline is stroked first and the fill is drawn on top, so the fill covers the inner
		// half of the stroke.
		if(isTextOutlineEnabled(context)) {
			canvas.drawText(getStringPref(context, "tb_text", context.getString(R.string.enter_a_text)), positionX, positionY, textOutlinePaint);
		}
		
		canvas.drawText(getStringPref(context, "tb_text", context.getString(R.string.enter_a_text)), positionX, positionY, paint);
		
		return resultBitmap;
	}
	
	public static String getPositionName(Context context, int positionMode)
	{
		String[] positionName = {context.getString(R.string.top_left), context.getString(R.string.top_center), context.getString(R.string.top_right),
						  context.getString(R.string.middle_left), context.getString(R.string.middle_center), context.getString(R.string.middle_right),
						  context.getString(R.string.bottom_left), context.getString(R.string.bottom_center), context.getString(R.string.bottom_right)};
		
		// The position code is used directly as the index. Codes outside 0-8 throw
		// ArrayIndexOutOfBoundsException.
		return positionName[positionMode];
	}
	
	public static String newGifFileName()
	{
		// The name has one-second resolution, so two calls within the same second return the same
		// name.
		return formatDate("yyyyMMdd_HHmmss") + ".GIF";
	}
	
	public static String newVideoFileName()
	{
		return formatDate("yyyyMMdd_HHmmss") + ".MP4";
	}
	
	public static int getScreenWidth(Activity activity)
	{
		DisplayMetrics dm = new DisplayMetrics();
	    Display display = activity.getWindowManager().getDefaultDisplay();
	    
	    display.getMetrics(dm);
	    
	    return dm.widthPixels;
	}
	
	/**
	 * This divides by the display density and truncates the result. At density 3.0, an input of
	 * 1080 returns 360.
	 */
	public static int dpToPx(Activity activity, int dp)
	{
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    
	    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    
	    int px = (int) (dp / displayMetrics.density);
	    
	    return px;
	}
	
	/**
	 * Worked example: in portrait, a 1080 px wide screen at density 3 gives 360 / 130 ≈ 2.77,
	 * which rounds to 3, and max(3, 3) = 3. In landscape, 1920 px gives 640 / 130 ≈ 4.92, which
	 * rounds to 5, and max(6, 5) = 6.
	 */
	public static int getScaleFactor(Activity activity)
	{
		int scaleFactor = 3;
		double dpPerImage = 130; // dp
		
		SparseIntArray ORIENTATIONS = new SparseIntArray();
		ORIENTATIONS.append(Surface.ROTATION_0, 0);
		ORIENTATIONS.append(Surface.ROTATION_90, 90);
		ORIENTATIONS.append(Surface.ROTATION_180, 180);
		ORIENTATIONS.append(Surface.ROTATION_270, 270);
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		int screenRotation = (ORIENTATIONS.get(display.getRotation()));
		// Rotations of 0 and 180 count as portrait, and 90 and 270 count as landscape.
		boolean isPortrait = screenRotation % 180 == 0;
		
		if(!isPortrait) {
			scaleFactor = 6;
		}
		
		int scaleFactorBySize = (int) Math.round(dpToPx(activity, getScreenWidth(activity)) / dpPerImage);
		
		scaleFactor = Math.max(scaleFactor, scaleFactorBySize);
		
		return scaleFactor;
	}
	
	/**
	* @param filePath a path with '/' separators
	* @return The file name without its directory and extension
	*/
	public static String getFileNameWithoutExtension(String filePath)
	{
		// The extension separator character.
		char EXTENSION_SEPARATOR = '.';

		// Gets the name without the path (just the file name).
		int lastUnixIndex = filePath.lastIndexOf("/");
		// lastIndexOf returns -1 when there is no '/', so adding 1 keeps the whole string.
		// Example: "a/b.c.gif" gives "b.c.gif", then "b.c". A name such as ".x" gives "" because
		// its dot is at index 0.
		String fileNameWithoutPath = filePath.substring(lastUnixIndex + 1);

		// Gets the name without extension.
		int index = fileNameWithoutPath.lastIndexOf(EXTENSION_SEPARATOR);
		
		if(index > -1) {
			return fileNameWithoutPath.substring(0, index);
		}
		
		return fileNameWithoutPath;
	}
	
	/**
	 * Inflates a root <selector> element with <item> children into a ColorStateList. For each
	 * direct item it reads a color, an alpha factor and the state attributes. It stores the state
	 * attributes as signed state IDs and multiplies the color's alpha by the factor. It throws
	 * XmlPullParserException when the first element is missing or is not a selector.
	 */
	public static ColorStateList createColorStateList(Resources resources, XmlPullParser parser,
			Resources.Theme theme)
			throws XmlPullParserException, IOException {
		int type;
		final AttributeSet attrs = Xml.asAttributeSet(parser);

		int color_idx = 0;

		// This skips whitespace, comments and any other events until the first element or the end
		// of the document.
		while ((type = parser.next()) != XmlPullParser.START_TAG
				&& type != XmlPullParser.END_DOCUMENT) {
			// Empty loop
		}

		if (type != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start tag found");
		}

		final String name = parser.getName();
		if (!name.equals("selector")) {
			throw new XmlPullParserException(parser.getPositionDescription()
					+ ": invalid color state list tag " + name);
		}

		// Direct children of the selector are at exactly this depth, one deeper than the selector
		// itself.
		final int innerDepth = parser.getDepth() + 1;
		int depth;

		ColorStateList stateList = null;

		int defColor = Color.MAGENTA;
		float defAlpha = 1.0f;

		int[][] stateSpecList = new int[20][];
		int[] colorList = new int[20];
		int listSize = 0;

		// The loop stops at the end of the document or at the END_TAG that closes the selector.
		// That tag is the first end tag whose depth falls below innerDepth.
		while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
				&& ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
			final int color;
			final float alphaMod;

			if (type != XmlPullParser.START_TAG) {
				continue;
			}

			// Only direct <item> children count. Deeper elements and other tag names are skipped.
			if (depth > innerDepth || !parser.getName().equals("item")) {
				continue;
			}

			TypedArray typedArray;
			// With a theme, attribute references inside an item can be resolved through it.
			// Without one, only the raw resources are used.
			if (theme == null) {
				typedArray = resources.obtainAttributes(attrs, StyleableAttrs.colorStateListItem);
			} else {
				typedArray = theme.obtainStyledAttributes(attrs, StyleableAttrs.colorStateListItem, 0, 0);
			}

			color = typedArray.getColor(0, defColor);
			// The alpha factor is read from index 1, falling back to index 2.
			alphaMod = typedArray.hasValue(1) ? typedArray.getFloat(1, 1.0f) : typedArray.hasValue(2)
					? typedArray.getFloat(2, 1.0f)
					: defAlpha;

			// The array goes back to the pool here, so it must not be read after this line.
			typedArray.recycle();

			// Parse all unrecognized attributes as state specifiers.
			int j = 0;
			final int numAttrs = attrs.getAttributeCount();
			int[] stateSpec = new int[numAttrs];
			for (int i = 0; i < numAttrs; i++) {
				final int stateResId = attrs.getAttributeNameResource(i);
				switch (stateResId) {
					case android.R.attr.color:
					case android.R.attr.alpha:
					case R.attr.alpha:
						// Recognized attribute, ignore.
						break;
					default:
						// State attributes are stored as their resource IDs, positive when the
						// value is true and negated when false. Negation is how StateSet encodes
						// "this state must be absent". Example: state_pressed="false" becomes
						// -android.R.attr.state_pressed.
						stateSpec[j++] = attrs.getAttributeBooleanValue(i, false) ? stateResId
								: -stateResId;
				}
			}
			// This trims the array to the j state entries that were actually filled and drops the
			// slots reserved for color and alpha attributes.
			stateSpec = StateSet.trimStateSet(stateSpec, j);

			// Apply alpha modulation.
			final int modulatedAlpha = Math.round(Color.alpha(color) * alphaMod);

			final int baseColor = ColorHelper.withAlpha(color, modulatedAlpha);

			++listSize;
			// Capacity starts at 20. When item 21 arrives, color_idx is 20, so the array grows to
			// 40, and later growths double again. The existing entries are copied across first.
			if (colorList.length < listSize) {
				final int[] color_temp = new int[color_idx < (1 << 2)
						? (1 << 3) : color_idx * 2];
				System.arraycopy(colorList, 0, color_temp, 0, color_idx);
				colorList = color_temp;
			}
			colorList[color_idx] = baseColor;

			if (stateSpecList.length < listSize) {
				// Array.newInstance with the int[] component type creates a new int[][] of the
				// chosen length. It grows with the same rule as colorList so the two arrays stay
				// index-aligned.
				Class<?> stateCls = stateSpecList.getClass();
				final int[][] state_temp;
				state_temp = (int[][]) Array.newInstance(stateCls.getComponentType(),
						color_idx < (1 << 2) ? (1 << 3) : color_idx * 2);
				System.arraycopy(stateSpecList, 0, state_temp, 0, color_idx);
				stateSpecList = state_temp;
			}

			stateSpecList[color_idx] = stateSpec;

			color_idx++;
		}

		// Copying into exact-size arrays gives ColorStateList one spec per color. stateSpecs[i]
		// pairs with colors[i], and the first spec that matches a view's state wins.
		final int[] colors = new int[color_idx];
		final int[][] stateSpecs = new int[color_idx][];

		System.arraycopy(colorList, 0, colors, 0, color_idx);
		System.arraycopy(stateSpecList, 0, stateSpecs, 0, color_idx);

		stateList = new ColorStateList(stateSpecs, colors);

		return stateList;
	}
	
	/**
	 * Returns a top-to-bottom mirror. createBitmap shifts the flipped result back to the origin,
	 * and any Exception is swallowed so the caller gets null.
	 */
	public static Bitmap flipVertical(Bitmap src)
	{
		Bitmap dst = null;
		
		try {
			int width = src.getWidth();
			int height = src.getHeight();
			Matrix matrix = new Matrix();
			
			matrix.postScale(1, -1);
			dst = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
		} catch(Exception e) {}
		
		return dst;
	}

	/**
	 * Returns a left-to-right mirror. As in flipVertical, any Exception is swallowed and null is
	 * returned.
	 */
	public static Bitmap flipHorizontal(Bitmap src)
	{
		Bitmap dst = null;
		
		try {
			int width = src.getWidth();
			int height = src.getHeight();
			Matrix matrix = new Matrix();
			
			matrix.postScale(-1, 1);
			dst = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
		} catch(Exception e) {}
		
		return dst;
	}
	
	// Returns null if an error occurs.
	public static Bitmap rotateBitmap(Bitmap src, int angle)
	{
		Bitmap dst = null;
		
		// This maps any angle into 0-359. For example, -90 becomes 270 and 720 becomes 0.
		int rotation = angle % 360;
		
		if(rotation < 0) {
			rotation += 360;
		}
		
		if(rotation == 0) {
			// For a zero rotation the same bitmap object is returned, not a copy, so callers must
			// not recycle it as if it were separate.
			return src;
		}
		
		try {
			int width = src.getWidth();
			int height = src.getHeight();
			Matrix matrix = new Matrix();
			
			// For 90 and 270 degrees the output width and height are swapped relative to the
			// source.
			matrix.setRotate(rotation);
			dst = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
		} catch(Exception e) {}
		
		return dst;
	}
	
	/**
	 * Deletes every file in the tree under the given directory. The directory and its
	 * subdirectories themselves are left in place, emptied of files. A plain file argument does
	 * nothing. Any exception, including one from list() returning null, is swallowed.
	 */
	public static void deleteRecursive(File fileOrDirectory)
	{
		try
		{
		    if(fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
		        String[] children = fileOrDirectory.list();
		        
		        for(int i = 0; i < children.length; i++) {
		            File file = new File(fileOrDirectory, children[i]);
		            
		            if(file.isDirectory()) {
		                deleteRecursive(file);
		            } else {
		                file.delete();
		            }
		        }
		    }
		}
		catch(Exception e) {
		}
	}
	
	public static void ensureDirectory(File directory)
	{
		if(!directory.exists()) {
			// mkdirs also creates any missing parent folders.
			directory.mkdirs();
		}
	}
	
	/**
	 * Estimates the scrollbar offset. Without smooth scrolling it returns how many items come
	 * before the visible ones. With smooth scrolling it multiplies that count by the visible rows'
	 * average size and adds how far the first child sits above the padded start. Example:
	 * positions 10 to 14 spanning 500 px average 100 px, giving 10 * 100 = 1000, and a first child
	 * starting at -30 with zero padding adds 30, for 1030.
	 */
	public static int computeScrollOffset(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled, boolean reverseLayout)
	{
		int childCount = layoutManager.getChildCount();

		if(childCount == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
			return 0;
		}

		final int minPosition = Math.min(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
		final int maxPosition = Math.max(layoutManager.getPosition(startChild), layoutManager.getPosition(endChild));
		// In a reversed layout the items "before" are those after the highest visible position.
		// With 50 items and a highest position of 14, that is 35.
		final int itemsBefore = reverseLayout
				? Math.max(0, state.getItemCount() - maxPosition - 1)
				: Math.max(0, minPosition);

		if(!smoothScrollbarEnabled) {
			return itemsBefore;
		}

		final int laidOutArea = Math.abs(orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild));
		final int itemRange = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
		final float avgSizePerRow = (float) laidOutArea / itemRange;

		return Math.round(itemsBefore * avgSizePerRow + (orientation.getStartAfterPadding() - orientation.getDecoratedStart(startChild)));
	}
	
	/**
	 * With smooth scrolling, the range is the average visible row size times the total item count.
	 * For example, 100 px across 50 items gives 5000. Otherwise it is the item count itself.
	 */
	public static int computeScrollRange(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled)
	{
		int childCount = layoutManager.getChildCount();
		
		if(childCount == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
			return 0;
		}
		
		if(!smoothScrollbarEnabled) {
			return state.getItemCount();
		}
		
		final int laidOutArea = orientation.getDecoratedEnd(endChild) - orientation.getDecoratedStart(startChild);
		final int itemRange = Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
		final float avgSizePerRow = (float) laidOutArea / itemRange;
		
		return (int) (avgSizePerRow * state.getItemCount());
	}

	/**
	 * Without smooth scrolling, the extent is the number of visible items. With it, the extent is
	 * the pixel span from the first child's start to the last child's end, capped at the total
	 * space. For example, a 500 px span in 480 px of space gives 480.
	 */
	public static int computeScrollExtent(RecyclerView.State state, OrientationHelper orientation, View startChild, View endChild, RecyclerView.LayoutManager layoutManager, boolean smoothScrollbarEnabled)
	{
		final int childCount = layoutManager.getChildCount();
		
		if(childCount == 0 || state.getItemCount() == 0 || startChild == null || endChild == null) {
			return 0;
		}
		
		if(!smoothScrollbarEnabled){
			return Math.abs(layoutManager.getPosition(startChild) - layoutManager.getPosition(endChild)) + 1;
		}
		
		final int startPosition = orientation.getDecoratedStart(startChild);
		final int endPosition = orientation.getDecoratedEnd(endChild);
		final int distance = endPosition - startPosition;
		
		return Math.min(orientation.getTotalSpace(), distance);
	}
	
	public static String formatDate(String pattern) {
		// The pattern follows SimpleDateFormat rules and uses the device's default locale.
		SimpleDateFormat outputDateFormat = new SimpleDateFormat(pattern); 
		outputDateFormat.setTimeZone(TimeZone.getDefault());
		return outputDateFormat.format(new Date());  // System date as local time : DO NOT CHANGE !!!
	}
	
	/**
	 * Returns true only when the signature verifies against the data. Empty inputs, an undecodable
	 * signature, and key or signature exceptions all return false. A malformed key encoding throws
	 * IOException, and a key that is not valid Base64 lets decode's IllegalArgumentException
	 * escape.
	 */
	public static boolean verifySignature(String base64PublicKey, String signedData, String signature) throws IOException {
		if(TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) ||
		      TextUtils.isEmpty(signature)) {
		    return false;
		}
		PublicKey key;

		try {
			byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			// The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding of an RSA key.
			key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			String msg = "Invalid key specification: " + e;
			throw new IOException(msg);
		}

		byte[] signatureBytes;
		try {
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return false;
		}

		Signature sig;
		try {
			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes() with no argument uses the platform default charset. The signer must have
			// used the same bytes.
			sig.update(signedData.getBytes());
			if(!sig.verify(signatureBytes)) {
				return false;
			}
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			return false;
		} catch (SignatureException e) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the input object itself when the size already matches. Worked example for 400x300
	 * into 200x200: the width ratio is 0.5 and the height ratio is about 0.667. aspectFill scales
	 * by 0.667 and shifts x by (200 - 266.7) / 2 ≈ -33, cropping both sides. aspectFit scales by
	 * 0.5 and shifts y by (200 - 150) / 2 = 25, leaving transparent bars.
	 */
	public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight, ScaleMode scaleMode) {
		// If bitmap size is same as screen size.
		if(bitmap.getWidth() == newWidth && bitmap.getHeight() == newHeight){
			return bitmap;
		}
		
		float scaleRatio = 1.0f;
		float widthRatio;
		float heightRatio;
		float dx = 0.0f;
		float dy = 0.0f;
		Bitmap resized = null;
		
		// aspectFill crops, aspectFit fits, and any other value (fill) stretches.
		switch(scaleMode) {
		case aspectFill:
			// Scale by the larger ratio and crop what overflows.
			widthRatio = (float) newWidth / (float) bitmap.getWidth();
			heightRatio = (float) newHeight / (float) bitmap.getHeight();
			
			if(widthRatio > heightRatio) {
				scaleRatio = widthRatio;
				dy = (newHeight - bitmap.getHeight() * scaleRatio) * 0.5f;
			} else {
				scaleRatio = heightRatio;
				dx = (newWidth - bitmap.getWidth() * scaleRatio) * 0.5f;
			}
			
			Matrix centerCropMatrix = new Matrix();
			
			centerCropMatrix.postTranslate(dx, dy);
			centerCropMatrix.preScale(scaleRatio, scaleRatio);
			resized = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			
			Canvas centerCropCanvas = new Canvas(resized);
			Paint centerCropPaint = new Paint();
			
			centerCropPaint.setFilterBitmap(true);
			centerCropCanvas.drawBitmap(bitmap, centerCropMatrix, centerCropPaint);
			
			break;
		case aspectFit:
			// Scale by the smaller ratio and center the whole image.
			widthRatio = (float) newWidth / (float) bitmap.getWidth();
			heightRatio = (float) newHeight / (float) bitmap.getHeight();
			
			if(widthRatio > heightRatio) {
				scaleRatio = heightRatio;
				dx = (newWidth - bitmap.getWidth() * scaleRatio) * 0.5f;
			} else {
				scaleRatio = widthRatio;
				dy = (newHeight - bitmap.getHeight() * scaleRatio) * 0.5f;
			}
			
			Matrix fitCenterMatrix = new Matrix();
			
			fitCenterMatrix.postTranslate(dx, dy);
			fitCenterMatrix.preScale(scaleRatio, scaleRatio);
			resized = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			
			Canvas fitCenterCanvas = new Canvas(resized);
			
			// This fills with transparent black, so the bars around the fitted image stay
			// transparent.
			fitCenterCanvas.drawColor(0);
			
			Paint fitCenterPaint = new Paint();
			
			fitCenterPaint.setFilterBitmap(true);
			fitCenterCanvas.drawBitmap(bitmap, fitCenterMatrix, fitCenterPaint);
			
			break;
		default:
			// createScaledBitmap stretches to the exact size and ignores the aspect ratio.
			resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			
			break;
		}
		
		return resized;
	}
	
	public static Bitmap scaleBitmapByFactor(Bitmap bitmap, double factor) {
		// Casting to int truncates, and each side is raised to at least 1 so that a tiny factor
		// still yields a valid bitmap. Example: a 101x50 bitmap at 0.01 gives 1x0, which is
		// clamped to 1x1.
		int width = (int) (bitmap.getWidth() * factor);
		int height = (int) (bitmap.getHeight() * factor);
		
		return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true);
	}
	
	/**
	 * Maps modes 1-20 to a filter: 1 grayscale, 2 sepia, 3 color invert, and 4-20 the filters that
	 * take a Context. Each case builds a fresh ImageFilterEngine, assigns the filter, queues a
	 * FilterChangeTask through runOnDraw, and replaces image with the result of renderBitmap. Any
	 * other mode returns the input unchanged.
	 */
	public static Bitmap applyFilter(Context context, int filterMode, Bitmap image) {
		switch(filterMode) {
		case 1:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				GrayscaleFilter filter = new GrayscaleFilter();
				
				// The filter is set both on the engine's field and through the queued task on its
				// renderer. Each case repeats both steps.
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 2:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				SepiaFilter filter = new SepiaFilter();
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 3:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				ColorInvertFilter filter = new ColorInvertFilter();
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 4:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				// From this case on, filter constructors take the Context, unlike the three
				// built-in filters above.
				IF1977Filter filter = new IF1977Filter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 5:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFAmaroFilter filter = new IFAmaroFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 6:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFBrannanFilter filter = new IFBrannanFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 7:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFEarlybirdFilter filter = new IFEarlybirdFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 8:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFHefeFilter filter = new IFHefeFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 9:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFHudsonFilter filter = new IFHudsonFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 10:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFInkwellFilter filter = new IFInkwellFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 11:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFLomoFilter filter = new IFLomoFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 12:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFLordKelvinFilter filter = new IFLordKelvinFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 13:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFNashvilleFilter filter = new IFNashvilleFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 14:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFRiseFilter filter = new IFRiseFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 15:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFSierraFilter filter = new IFSierraFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 16:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFSutroFilter filter = new IFSutroFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 17:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFToasterFilter filter = new IFToasterFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 18:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFValenciaFilter filter = new IFValenciaFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 19:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFWaldenFilter filter = new IFWaldenFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		case 20:
			{
				ImageFilterEngine renderer = new ImageFilterEngine(context);
				IFXproIIFilter filter = new IFXproIIFilter(context);
				
				renderer.filter = filter;
				FilterRenderer filterRenderer = renderer.filterRenderer;
				filterRenderer.runOnDraw(new FilterChangeTask(filterRenderer, filter));
				image = renderer.renderBitmap(image);
			}
			
			break;
		default:;
		}
		
		return image;
	}
}
