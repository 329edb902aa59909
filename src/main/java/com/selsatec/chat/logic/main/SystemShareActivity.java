/*
 * Takes ACTION_SEND and ACTION_SEND_MULTIPLE intents, turns the shared text and streams into
 * SystemSharePayload items on a background AsyncTask, then either forwards them to
 * ForwardTargetFlutterActivity or shows a warning toast. Text from EXTRA_TEXT and EXTRA_SUBJECT
 * becomes one text payload. Each distinct URI from EXTRA_STREAM and ClipData is copied locally:
 * images go to an indexed temp path and are then compressed, and other files go into the upload
 * directory. A failure on one URI sets prepareFailed and skips that URI, so a partly failed share
 * still forwards whatever succeeded. The task holds the activity weakly, and onPostExecute
 * finishes the activity on every path when it is still alive.
 */
package com.selsatec.chat.logic.main;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import media.BitmapSaver;
import media.UriCopier;
import media.UriCopier.UriInfo;
import media.UriFileResolver;
import fileutil.FileUtils;
import app.chat.paste.ImageTempDir;
import app.chat.util.Translator;
import app.upload.FileSendHelper;
import app.upload.UploadPaths;

import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.sendimg.PreviewAndSendActivity;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SystemShareActivity extends Activity {
	private static final String TAG = "SystemShareActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity shows no layout of its own; ShareTask does all the work and ends the
		// activity when it has a result.
		new ShareTask(this, getIntent()).execute();
	}

	private void showToastAndFinish(String msgContent) {
		// An empty message skips the toast, but the activity still finishes.
		if (!TextUtils.isEmpty(msgContent)) {
			WidgetUtils.showToast(this, msgContent, WidgetUtils.ToastType.WARN);
		}
		finish();
	}

	private void forwardAndFinish(ArrayList<SystemSharePayload> payloads) {
		Intent intent = ForwardTargetFlutterActivity.createSystemShareIntent(this, payloads);
		startActivity(intent);
		finish();
	}

	private static class ShareTask extends AsyncTask<Void, Void, ShareResult> {
		/**
		 * Weak reference so the background task does not keep a destroyed activity alive; both
		 * doInBackground and onPostExecute stop early when it has been cleared.
		 */
		private final WeakReference<SystemShareActivity> activityRef;
		private final Intent intent;

		ShareTask(SystemShareActivity activity, Intent intent) {
			this.activityRef = new WeakReference<>(activity);
			this.intent = intent;
		}

		@Override
		protected ShareResult doInBackground(Void... voids) {
			SystemShareActivity activity = activityRef.get();
			ShareResult result = new ShareResult();
			if (activity == null || intent == null) {
				result.message = Translator.translate(activity, "system_share_empty");
				return result;
			}

			collectPayloads(activity, intent, result);
			// The fallback message is set only when nothing was collected and collectPayloads left
			// no message. prepareFailed selects the failure text: two URIs that both throw give
			// "system_share_prepare_failed", and an intent with nothing usable gives
			// "system_share_empty".
			if (result.payloads.isEmpty() && TextUtils.isEmpty(result.message)) {
				result.message = Translator
						.translate(activity, result.prepareFailed ? "system_share_prepare_failed" : "system_share_empty");
			}
			return result;
		}

		@Override
		protected void onPostExecute(ShareResult result) {
			SystemShareActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			// One surviving payload is enough to forward, and failures of the other items are then
			// not reported.
			if (result != null && !result.payloads.isEmpty()) {
				activity.forwardAndFinish(result.payloads);
				return;
			}
			activity.showToastAndFinish(result == null
					? activity.getString(R.string.general_error)
					: result.message);
		}

		private static void collectPayloads(SystemShareActivity activity, Intent shareIntent, ShareResult result) {
			String action = shareIntent.getAction();
			// Any other action yields the empty message at once, with no payloads.
			if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
				result.message = Translator.translate(activity, "system_share_empty");
				return;
			}

			String sourceMimeType = shareIntent.getType();
			String sharedText = extractText(shareIntent);
			// Text is added before any file, so it comes first in the forwarded list.
			if (!TextUtils.isEmpty(sharedText)) {
				result.payloads.add(SystemSharePayload.text(sharedText));
			}

			List<Uri> uris = extractUris(shareIntent);
			if (uris == null || uris.isEmpty()) {
				return;
			}

			// fileIndex is incremented before buildPayload runs, so it advances for every non-null
			// URI, including ones that then throw. For example, three URIs whose second one fails
			// get indexes 0, 1 and 2.
			int fileIndex = 0;
			for (Uri uri : uris) {
				if (uri == null) {
					continue;
				}
				try {
					SystemSharePayload payload = buildPayload(activity, uri, sourceMimeType, fileIndex++);
					if (payload != null) {
						result.payloads.add(payload);
					}
				} catch (Exception e) {
					Log.w(TAG, "【系统分享】准备分享文件失败: " + uri, e);
					result.prepareFailed = true;
				}
			}
		}

		private static SystemSharePayload buildPayload(SystemShareActivity activity, Uri uri, String sourceMimeType, int fileIndex) throws IOException {
			UriInfo uriInfo = UriCopier.queryInfo(activity, uri);
			String displayName = uriInfo == null ? null : uriInfo.getDisplayName();
			String mimeType = resolveMimeType(activity, uri, sourceMimeType, uriInfo);
			String safeName = TextUtils.isEmpty(displayName) ? "system_share_" + System.currentTimeMillis() : displayName;
			// A MIME type or file name that looks like an image takes the decode-and-compress
			// path; anything else is copied byte for byte.
			if (isImageType(safeName, mimeType)) {
				return buildImagePayload(activity, uri, safeName, mimeType, fileIndex);
			}

			File destFile = createShareFile(safeName, mimeType, fileIndex);
			copyUriTo(activity, uri, destFile);
			// A missing or zero-length copy is treated as a failed copy.
			if (!destFile.exists() || destFile.length() <= 0) {
				throw new IOException("share file copy failed: " + uri);
			}
			return SystemSharePayload.localFile(SystemSharePayload.TYPE_FILE, destFile.getAbsolutePath(), safeName, mimeType);
		}

		private static SystemSharePayload buildImagePayload(SystemShareActivity activity, Uri uri, String displayName, String mimeType, int fileIndex)
				throws IOException {
			// The temp location is chosen by fileIndex.
			String imagePath = ImageTempDir.getTempPath(fileIndex);
			if (TextUtils.isEmpty(imagePath)) {
				throw new IOException("share image temp path unavailable");
			}

			File tempFile = new File(imagePath);
			copyUriTo(activity, uri, tempFile);
			if (!tempFile.exists() || tempFile.length() <= 0) {
				throw new IOException("share image copy failed: " + uri);
			}

			Bitmap bitmap = null;
			try {
				int sampleSize = BitmapSaver.computeSampleSize(tempFile.getAbsolutePath(), 648, 864);

				bitmap = BitmapSaver.decodeBitmap(tempFile.getAbsolutePath(), sampleSize);
				if (bitmap == null) {
					throw new IOException("share image bitmap decode failed: " + uri);
				}
				// A one-element array lets the anonymous Observer hand back the output path. The
				// path is read right after the call, so it must be reported before compressAndSave
				// returns.
				final String[] compressedPath = new String[1];
				boolean success = PreviewAndSendActivity.compressAndSave(activity, 0, tempFile.getAbsolutePath(), bitmap, 75, new Observer() {
					@Override
					public void update(Observable o, Object arg) {
						compressedPath[0] = (String) arg;
					}
				});
				// Either a false return or no reported path counts as a failed compression.
				if (!success || TextUtils.isEmpty(compressedPath[0])) {
					throw new IOException("share image compress failed: " + uri);
				}
				return SystemSharePayload.image(compressedPath[0], displayName, mimeType);
			} finally {
				// Recycles the decoded bitmap both on success and on every exception thrown after
				// decoding.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}
		}

		private static File createShareFile(String displayName, String mimeType, int fileIndex) {
			String uploadDir = UploadPaths.getUploadDirPathSlash();
			if (TextUtils.isEmpty(uploadDir)) {
				throw new IllegalStateException("share dir unavailable");
			}
			File dir = new File(uploadDir);
			// The result of mkdirs is not checked here; copyUriTo checks the parent directory
			// again and throws if it cannot be created.
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String safeName = ensureExtension(sanitizeFileName(displayName), mimeType);
			File destFile = new File(dir, safeName);
			// On a name clash a timestamped name is tried once, without a further existence check.
			// With fileIndex 2, an existing "report.pdf" becomes "report_<millis>_2.pdf".
			if (destFile.exists()) {
				destFile = new File(dir, uniqueFileName(safeName, fileIndex));
			}
			return destFile;
		}

		private static void copyUriTo(SystemShareActivity activity, Uri uri, File destFile) throws IOException {
			if (destFile == null) {
				throw new IOException("share destination is null");
			}
			File parentDir = destFile.getParentFile();
			if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
				throw new IOException("share destination dir create failed: " + parentDir);
			}
			// File-scheme URIs are resolved to a path and copied directly. All other URIs are
			// stream-copied through UriCopier.
			if (UriCopier.isFileUri(uri)) {
				File srcFile = UriFileResolver.resolve(activity, uri);
				if (srcFile == null || !srcFile.exists()) {
					throw new IOException("share file uri cannot resolve: " + uri);
				}
				// The canonical form resolves symlinks and ".." segments before the data-directory
				// check, so a path that leads back into the app's own data directory through them
				// is refused.
				File canonicalSrc = srcFile.getCanonicalFile();
				if (isInAppDataDir(activity, canonicalSrc)) {
					throw new IOException("share file uri not readable: " + uri);
				}
				if (!FileUtils.copyFile(canonicalSrc, destFile)) {
					throw new IOException("share file copy failed: " + uri);
				}
				return;
			}
			if (!UriCopier.copyToFile(uri, destFile)) {
				throw new IOException("share content copy failed: " + uri);
			}
		}

		/**
		 * A separator is appended to both paths so that a sibling directory whose name merely
		 * starts with dataDir does not match, while dataDir itself does. An empty dataDir disables
		 * the check.
		 */
		private static boolean isInAppDataDir(SystemShareActivity activity, File canonicalFile) throws IOException {
			String dataDir = activity.getApplicationInfo().dataDir;
			if (TextUtils.isEmpty(dataDir)) {
				return false;
			}
			String basePath = new File(dataDir).getCanonicalPath() + File.separator;
			return (canonicalFile.getPath() + File.separator).startsWith(basePath);
		}

		private static List<Uri> extractUris(Intent shareIntent) {
			List<Uri> uris = new ArrayList<>();
			Uri singleUri = null;
			if (Intent.ACTION_SEND_MULTIPLE.equals(shareIntent.getAction())) {
				ArrayList<Uri> shareUris = shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				if (shareUris != null) {
					for (Uri shareUri : shareUris) {
						addUniqueUri(uris, shareUri);
					}
				}
			} else {
				singleUri = shareIntent.getParcelableExtra(Intent.EXTRA_STREAM);
				addUniqueUri(uris, singleUri);
			}

			// ClipData URIs are merged after the extras; addUniqueUri drops a URI that appears in
			// both, so it yields one file, not two.
			ClipData clipData = shareIntent.getClipData();
			if (clipData != null) {
				for (int i = 0; i < clipData.getItemCount(); i++) {
					ClipData.Item item = clipData.getItemAt(i);
					if (item != null) {
						addUniqueUri(uris, item.getUri());
					}
				}
			}
			return uris;
		}

		private static void addUniqueUri(List<Uri> uris, Uri uri) {
			if (uri != null && !uris.contains(uri)) {
				uris.add(uri);
			}
		}

		private static String extractText(Intent shareIntent) {
			CharSequence text = shareIntent.getCharSequenceExtra(Intent.EXTRA_TEXT);
			// The body text is trimmed but the subject is not.
			String textValue = text == null ? null : text.toString().trim();
			String subject = shareIntent.getStringExtra(Intent.EXTRA_SUBJECT);
			if (TextUtils.isEmpty(textValue)) {
				return subject;
			}
			// The subject is prepended on its own line only if the body does not already contain
			// it. Subject "Title" with body "Body" gives "Title\nBody", while body "Title: Body"
			// is returned unchanged.
			if (!TextUtils.isEmpty(subject) && !textValue.contains(subject)) {
				return subject + "\n" + textValue;
			}
			return textValue;
		}

		private static String resolveMimeType(SystemShareActivity activity, Uri uri, String sourceMimeType, UriInfo uriInfo) {
			String resolverType = null;
			try {
				resolverType = activity.getContentResolver().getType(uri);
			} catch (Exception ignored) {
			}
			// Order of preference: the ContentResolver type, then the intent's declared type, then
			// uriInfo's MIME type. Resolver errors fall through to
			// the next source.
			String mimeType = !TextUtils.isEmpty(resolverType) ? resolverType : sourceMimeType;
			// uriInfo is consulted only when both earlier sources are empty, and the result may be
			// null.
			if (!TextUtils.isEmpty(mimeType) || uriInfo == null || TextUtils.isEmpty(uriInfo.getMimeType())) {
				return mimeType;
			}
			return uriInfo.getMimeType();
		}

		private static boolean isImageType(String fileName, String mimeType) {
			// Either test alone is enough to treat the item as an image.
			return (!TextUtils.isEmpty(mimeType) && mimeType.startsWith("image/")) || FileSendHelper.isImageFile(fileName);
		}

		private static String ensureExtension(String fileName, String mimeType) {
			// Any dot, even a leading one, counts as an extension already present. "archive" with
			// "application/zip" becomes "archive.zip".
			if (TextUtils.isEmpty(fileName) || fileName.contains(".")) {
				return fileName;
			}
			String extension = MimeTypes.extensionFromMime(mimeType);
			return TextUtils.isEmpty(extension) ? fileName : fileName + "." + extension;
		}

		private static String sanitizeFileName(String fileName) {
			if (TextUtils.isEmpty(fileName)) {
				return "system_share_" + System.currentTimeMillis();
			}
			// Replaces path separators and characters reserved on common file systems, so the name
			// stays inside the target directory. For example, "a/b:c.txt" becomes "a_b_c.txt".
			return fileName
					.replace('/', '_')
					.replace('\\', '_')
					.replace(':', '_')
					.replace('*', '_')
					.replace('?', '_')
					.replace('"', '_')
					.replace('<', '_')
					.replace('>', '_')
					.replace('|', '_');
		}

		private static String uniqueFileName(String fileName, int fileIndex) {
			int dotIndex = fileName.lastIndexOf('.');
			String suffix = "_" + System.currentTimeMillis() + "_" + fileIndex;
			// dotIndex > 0 keeps leading-dot names whole: ".profile" with index 0 becomes
			// ".profile_<millis>_0".
			if (dotIndex > 0) {
				return fileName.substring(0, dotIndex) + suffix + fileName.substring(dotIndex);
			}
			return fileName + suffix;
		}
	}

	/**
	 * Holds the payloads in the order they were added; message is set only for an empty or failed
	 * share, and prepareFailed is set once any URI throws.
	 */
	private static final class ShareResult {
		final ArrayList<SystemSharePayload> payloads = new ArrayList<>();
		String message;
		boolean prepareFailed;
	}

	/**
	 * Each lookup tries MimeTypeMap first and uses the hard-coded table only when the map returns
	 * nothing.
	 */
	private static abstract class MimeTypes {
		static String mimeFromExtension(String extension) {
			if (TextUtils.isEmpty(extension)) {
				return null;
			}
			String ext = extension.toLowerCase();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			if (!TextUtils.isEmpty(mimeType)) {
				return mimeType;
			}
			if ("jpg".equals(ext) || "jpeg".equals(ext)) {
				return "image/jpeg";
			}
			if ("png".equals(ext)) {
				return "image/png";
			}
			if ("gif".equals(ext)) {
				return "image/gif";
			}
			if ("webp".equals(ext)) {
				return "image/webp";
			}
			if ("mp4".equals(ext)) {
				return "video/mp4";
			}
			if ("3gp".equals(ext)) {
				return "video/3gpp";
			}
			if ("pdf".equals(ext)) {
				return "application/pdf";
			}
			if ("zip".equals(ext)) {
				return "application/zip";
			}
			if ("txt".equals(ext)) {
				return "text/plain";
			}
			return null;
		}

		static String extensionFromMime(String mimeType) {
			if (TextUtils.isEmpty(mimeType)) {
				return null;
			}
			String type = mimeType.toLowerCase();
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
			if (!TextUtils.isEmpty(extension)) {
				return extension;
			}
			// Substring checks are made in order and the first match wins, so
			// "application/x-zip-compressed" falls through to "zip" if MimeTypeMap does not know
			// it.
			if (type.contains("jpeg")) {
				return "jpg";
			}
			if (type.contains("png")) {
				return "png";
			}
			if (type.contains("gif")) {
				return "gif";
			}
			if (type.contains("webp")) {
				return "webp";
			}
			if (type.contains("mp4")) {
				return "mp4";
			}
			if (type.contains("3gpp")) {
				return "3gp";
			}
			if (type.contains("pdf")) {
				return "pdf";
			}
			if (type.contains("zip")) {
				return "zip";
			}
			if (type.contains("plain")) {
				return "txt";
			}
			return null;
		}
	}
}
