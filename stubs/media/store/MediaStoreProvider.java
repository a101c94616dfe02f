// Stand-in for the device's media store: a ContentProvider for the authority "media" (the one
// MediaStore's URIs name) over one folder of files, read anew on every call. Registered by the
// start and the tests, never by the app's manifest:
//     MediaStoreProvider.setRoot(folder);
//     Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
// Files (the folder and its subfolders): .jpg/.jpeg (image/jpeg), .png (image/png) and .gif
// (image/gif) are rows of content://media/external/images/media, .mp4 (video/mp4) of
// content://media/external/video/media. Ids are 1, 2, ... in the order of the sorted paths.
// Columns: _id, _data (absolute path), mime_type, date_added (seconds) and datetaken (ms), both
// from the file's modification time, orientation (images: degrees from the EXIF tag) and duration
// (videos: ms, through the FFmpegMediaMetadataRetriever stand-in). Selections are "column=?" terms
// joined by AND; sort orders are "column [ASC|DESC]" lists, ties kept in id order.
// Thumbnails (MediaStore.*.Thumbnails.getThumbnail -> openTypedAssetFile(uri, "image/*", size)):
// a PNG of the image, or of the video's first frame, scaled down to fit the requested size.
package media.store;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.droidsonroids.gif.GifInfoHandle;
import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaStoreProvider extends ContentProvider {
	static volatile File root;

	/** The folder whose files the provider serves; null serves none. */
	public static void setRoot(File folder) {
		root = folder;
	}

	static final String[] IMAGE_COLUMNS = {"_id", "_data", "mime_type", "date_added", "datetaken", "orientation"};
	static final String[] VIDEO_COLUMNS = {"_id", "_data", "mime_type", "date_added", "datetaken", "duration"};
	static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*=\\s*\\?\\s*");
	/** MINI_KIND's size, used when the caller names none. */
	static final int DEFAULT_WIDTH = 512, DEFAULT_HEIGHT = 384;

	/** One file of the folder. */
	static final class Row {
		final long id;
		final File file;
		final String mimeType;
		/** Values read so far: a sort or a selection reads each column of a row once. */
		final Map<String, Object> values = new HashMap<>();

		Row(long id, File file, String mimeType) {
			this.id = id;
			this.file = file;
			this.mimeType = mimeType;
		}

		boolean isVideo() {
			return mimeType.startsWith("video/");
		}

		Object value(String column) {
			if (!values.containsKey(column))
				values.put(column, read(column));
			return values.get(column);
		}

		Object read(String column) {
			switch (column) {
				case "_id":
					return id;
				case "_data":
					return file.getAbsolutePath();
				case "mime_type":
					return mimeType;
				case "date_added":
					return file.lastModified() / 1000;
				case "datetaken":
					return file.lastModified();
				case "orientation":
					return orientation(file);
				case "duration": {
					FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
					try {
						retriever.setDataSource(file.getAbsolutePath());
						String ms = retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION);
						return ms == null ? null : Long.valueOf(ms);
					} catch (IllegalArgumentException e) {
						return null;
					} finally {
						retriever.release();
					}
				}
				default:
					throw new IllegalArgumentException("no such column: " + column);
			}
		}
	}

	static String mimeTypeOf(File file) {
		String name = file.getName().toLowerCase(Locale.ROOT);
		String ext = name.substring(name.lastIndexOf('.') + 1);
		// Only these four extensions become rows here, while the device's media store also indexes
		// other formats such as WebP images or 3GP videos.
		switch (ext) {
			case "jpg":
			case "jpeg":
				return "image/jpeg";
			case "png":
				return "image/png";
			case "gif":
				return "image/gif";
			case "mp4":
				return "video/mp4";
			default:
				return null;
		}
	}

	static int orientation(File file) {
		if (!"image/jpeg".equals(mimeTypeOf(file)))
			return 0;
		try {
			switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException | RuntimeException e) {
			// an unreadable EXIF block counts as no rotation
			return 0;
		}
	}

	/** Every media file under the root, numbered in path order. */
	static List<Row> scan() {
		List<File> files = new ArrayList<>();
		File folder = root;
		if (folder != null)
			collect(folder, files);
		files.sort(Comparator.comparing(File::getAbsolutePath));
		List<Row> rows = new ArrayList<>();
		for (int i = 0; i < files.size(); i++)
			rows.add(new Row(i + 1, files.get(i), mimeTypeOf(files.get(i))));
		return rows;
	}

	static void collect(File folder, List<File> out) {
		File[] children = folder.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory())
				collect(child, out);
			else if (mimeTypeOf(child) != null)
				out.add(child);
		}
	}

	/** "images" or "video" for content://media/external/{images|video}/media[/id], else null. */
	static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 3 || segments.size() > 4 || !"media".equals(segments.get(2)))
			return null;
		String table = segments.get(1);
		return "images".equals(table) || "video".equals(table) ? table : null;
	}

	/** The rows the URI names: a whole table, or the one row of an item URI. */
	static List<Row> rows(Uri uri) {
		String table = table(uri);
		if (table == null)
			throw new IllegalArgumentException("Unknown URI " + uri);
		boolean video = "video".equals(table);
		Long id = uri.getPathSegments().size() == 4 ? Long.valueOf(uri.getLastPathSegment()) : null;
		List<Row> rows = new ArrayList<>();
		for (Row row : scan())
			if (row.isVideo() == video && (id == null || row.id == id))
				rows.add(row);
		return rows;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<Row> rows = rows(uri);
		// A null projection gives only these six columns here, while the device's media store
		// returns its whole column set, such as _display_name, _size and width.
		String[] columns = projection != null ? projection
				: "video".equals(table(uri)) ? VIDEO_COLUMNS : IMAGE_COLUMNS;

		if (selection != null && !selection.trim().isEmpty()) {
			String[] terms = selection.split("(?i)\\s+and\\s+");
			List<Row> kept = new ArrayList<>();
			for (Row row : rows) {
				boolean match = true;
				for (int t = 0; t < terms.length; t++) {
					Matcher m = TERM.matcher(terms[t]);
					if (!m.matches())
						throw new IllegalArgumentException("Unsupported selection: " + selection);
					Object value = row.value(m.group(1));
					String arg = selectionArgs[t];
					match &= value != null && arg != null && String.valueOf(value).equals(arg);
				}
				if (match)
					kept.add(row);
			}
			rows = kept;
		}

		if (sortOrder != null && !sortOrder.trim().isEmpty()) {
			Comparator<Row> order = null;
			for (String key : sortOrder.split(",")) {
				String[] parts = key.trim().split("\\s+");
				final String column = parts[0];
				boolean descending = parts.length > 1 && parts[1].equalsIgnoreCase("DESC");
				Comparator<Row> byColumn = (x, y) -> compareValues(x.value(column), y.value(column));
				if (descending)
					byColumn = byColumn.reversed();
				order = order == null ? byColumn : order.thenComparing(byColumn);
			}
			rows.sort(order);
		}

		MatrixCursor cursor = new MatrixCursor(columns, rows.size());
		for (Row row : rows) {
			Object[] values = new Object[columns.length];
			for (int c = 0; c < columns.length; c++)
				values[c] = row.value(columns[c]);
			cursor.addRow(values);
		}
		return cursor;
	}

	/** As SQLite orders them: null first, numbers by value, text by characters. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
		// A number against text compares their string forms here, while SQLite sorts every number
		// before any text; numbers are also cut to whole values by longValue, so 1.2 and 1.5 tie.
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	@Override
	public String getType(Uri uri) {
		String table = table(uri);
		if (table == null)
			return null;
		if (uri.getPathSegments().size() == 3)
			return "images".equals(table) ? "vnd.android.cursor.dir/image" : "vnd.android.cursor.dir/video";
		List<Row> rows = rows(uri);
		return rows.isEmpty() ? null : rows.get(0).mimeType;
	}

	/** The thumbnail of one row as a PNG, fitted into opts' size (ContentResolver.EXTRA_SIZE). */
	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		if (table(uri) == null || uri.getPathSegments().size() != 4)
			throw new FileNotFoundException("Not a media item: " + uri);
		if (!"image/*".equals(mimeTypeFilter) && !"*/*".equals(mimeTypeFilter) && !"image/png".equals(mimeTypeFilter))
			throw new FileNotFoundException("Only PNG thumbnails are served, not " + mimeTypeFilter);
		List<Row> rows = rows(uri);
		if (rows.isEmpty())
			throw new FileNotFoundException("No media item " + uri);
		Row row = rows.get(0);
		Point size = opts != null ? (Point) opts.getParcelable(ContentResolver.EXTRA_SIZE) : null;
		int maxWidth = size != null ? size.x : DEFAULT_WIDTH, maxHeight = size != null ? size.y : DEFAULT_HEIGHT;

		Bitmap picture = picture(row, maxWidth, maxHeight);
		if (picture == null)
			throw new FileNotFoundException("Cannot decode " + row.file);
		double scale = Math.min(1d, Math.min(maxWidth / (double) picture.getWidth(), maxHeight / (double) picture.getHeight()));
		if (scale < 1d)
			picture = Bitmap.createScaledBitmap(picture, Math.max(1, (int) Math.round(picture.getWidth() * scale)),
					Math.max(1, (int) Math.round(picture.getHeight() * scale)), true);
		try {
			File thumbnail = File.createTempFile("thumb", ".png", getContext().getCacheDir());
			thumbnail.deleteOnExit();
			try (FileOutputStream out = new FileOutputStream(thumbnail)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			ParcelFileDescriptor fd = ParcelFileDescriptor.open(thumbnail, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(fd, 0, thumbnail.length());
		} catch (IOException e) {
			throw new FileNotFoundException("Cannot write thumbnail: " + e);
		}
	}

	/** The image (decoded with a sample size that keeps it at least the wanted size), the GIF's first frame or the video's first frame. */
	static Bitmap picture(Row row, int maxWidth, int maxHeight) {
		String path = row.file.getAbsolutePath();
		if (row.isVideo()) {
			FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				return retriever.getFrameAtTime(0, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
			} catch (IllegalArgumentException e) {
				return null;
			} finally {
				retriever.release();
			}
		}
		if ("image/gif".equals(row.mimeType)) {
			try {
				GifInfoHandle gif = new GifInfoHandle(path);
				try {
					Bitmap frame = Bitmap.createBitmap(gif.getWidth(), gif.getHeight(), Bitmap.Config.ARGB_8888);
					gif.seekToFrame(0, frame);
					return frame;
				} finally {
					gif.recycle();
				}
			} catch (IOException e) {
				return null;
			}
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (bounds.outWidth / (options.inSampleSize * 2) >= maxWidth && bounds.outHeight / (options.inSampleSize * 2) >= maxHeight)
			options.inSampleSize *= 2;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every write is refused here, while the device's media store accepts inserts, updates and
		// deletes of its rows.
		throw new UnsupportedOperationException("The media store stand-in is read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The media store stand-in is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The media store stand-in is read-only");
	}
}
