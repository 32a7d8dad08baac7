/*
 * Writes and deletes small JPEG thumbnails for contacts and groups in app-private storage. Contact
 * photos are scaled to 72 pixels and center-cropped when that succeeds. They are written under the
 * final name component of the path from the thumbnails sequence, and a missing bitmap deletes the
 * file instead. The nested group helpers key their files by group title, optionally resize first,
 * and can also rename or delete them.
 */
package com.android.providers.contacts.HtcUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.HtcContactsContract;
import android.provider.HtcUnionContact;
import android.util.Log;

import com.htc.provider.ContactsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailUtils {

	private static final String TAG = "ThumbnailUtils";

	public static boolean updatePeopleThumbnail(long RawContactId, byte[] photoBytes, byte[] cropParams, Context context) {
		// The body runs when either the id is positive or bytes are present, and the method
		// returns true whatever happens inside.
		if(RawContactId > 0 || null != photoBytes) {
			int nTargetSize = 72;

			Bitmap normalBitmap = HtcUnionContact.ContactUtils.getScaledBitmap(photoBytes, nTargetSize, nTargetSize);

			Bitmap croppedBitmap = HtcUnionContact.ContactUtils.getScaledCenterCropBitmap(normalBitmap, cropParams, nTargetSize);

			// If cropping yields nothing, the uncropped scaled bitmap is stored instead; if that
			// is also null, updateThumbnail deletes the existing file.
			if (croppedBitmap == null) {
				updateThumbnail(RawContactId, normalBitmap, context);
			} else {
				updateThumbnail(RawContactId, croppedBitmap, context);
			}

			// Both bitmaps are recycled only after the write, because the write reads whichever
			// one was chosen.
			if (croppedBitmap != null)
				croppedBitmap.recycle();
			if (normalBitmap != null)
				normalBitmap.recycle();
		}
		return true;
	}

	private static boolean updateThumbnail(long contactId, Bitmap bp, Context context) {
		if (bp == null) {
			deleteThumbnailFile(contactId, context);
		} else {
			File file = getThumbnailFile(contactId, context);
			// openFileOutput takes a bare name, so only the last path component is kept and the
			// file lands in the app's private files directory.
			updateToFile(bp, file.getName(), context);
		}
		return true;
	}

	private static File getThumbnailFile(long contactId, Context context) {
		String path = HtcContactsContract.ThumbnailsSequence.getThumbnailName(contactId);
		File file = new File(path);
		return file;
	}

	public static void deleteThumbnailFile(long contactId, Context context) {
		try {
			// A zero or negative id skips deletion entirely.
			if (contactId > 0) {

				File targetfile = getThumbnailFile(contactId, context);
				// Deletion checks the full path from getThumbnailName, not the bare name used when
				// writing.
				if (targetfile != null && targetfile.exists())
					targetfile.delete();
			}
		} catch (SecurityException e) {
			Log.e(TAG, "deleteThumbnailFile: " + contactId, e);
		}
	}

	private static boolean updateToFile(Bitmap bp, String filename,
			Context context) {
		boolean result = false;

		if (bp == null)
			return result;

		FileOutputStream fos = null;
		try {
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			bp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			// Success here means the stream opened; the boolean returned by compress is not
			// checked.
			result = true;
		} catch (FileNotFoundException e) {
			Log.e(TAG, "file can not open for write: " + filename + " error: " + e.toString());
		} finally {
			// Flush and close run even after a failure; an error while closing is logged but does
			// not change the returned result.
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "fail to close output stream");
				}
			}
		}
		return result;
	}

	public static class GroupThumbnail {
		public static void deleteGroupThumbnail(Context context, String title) {
			try {
				if (title != null) {
					// A SecurityException from the existence check or the delete is swallowed,
					// leaving the file in place.
					String path = ContactsContract.Groups.Thumbnail.getGroupThumbnailPath(title);
					File targetfile = new File(path);
					if (targetfile != null && targetfile.exists())
						targetfile.delete();
				}
			} catch (SecurityException e) {
			}
		}

		public static boolean renameThumbnailFile(Context context,
				String strOldTitle, String strNewTitle) {
			boolean result = false;
			String oldpath = ContactsContract.Groups.Thumbnail
					.getGroupThumbnailPath(strOldTitle);

			File oldfile = new File(oldpath);

			// Returns false when no file exists for the old title; otherwise the result is
			// whatever renameTo reports.
			if (oldfile != null && oldfile.exists()) {

				String newpath = ContactsContract.Groups.Thumbnail
						.getGroupThumbnailPath(strNewTitle);

				File newfile = new File(newpath);

				result = oldfile.renameTo(newfile);
			}

			return result;
		}

		public static boolean updateGroupThumbnailFileWithResize(Context context, String title, byte[] data) {
			if (null == title) {
				return false;
			}

			final int nTargetSize = 72;
			Bitmap normalBitmap = HtcUnionContact.ContactUtils.getScaledBitmap(data, nTargetSize, nTargetSize);
			if (null == normalBitmap) {
				return false;
			}

			Bitmap croppedBitmap = HtcUnionContact.ContactUtils.getScaledCenterCropBitmap(normalBitmap, null, nTargetSize);
			// normalBitmap is recycled here because this early return skips the cleanup at the
			// end.
			if (null == croppedBitmap) {
				normalBitmap.recycle();
				return false;
			}

			String resPath = ContactsContract.Groups.Thumbnail.getGroupThumbnailPath(title);
			int i = resPath.lastIndexOf('/');
			String fileName;

			try
			{
				// For a path "a/b/c.jpg", lastIndexOf gives 3 and the name is "c.jpg". With no
				// slash it gives -1, so the whole path is used.
				fileName = resPath.substring(i + 1);
			}
			catch(Exception e)
			{
				return false;
			}

			FileOutputStream fos = null;
			boolean bOK = false;
			try {
				fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				if (null != fos) {
					// Quality is 95 here. bOK carries the compress result, so a stream that never
					// opened or a failed encode returns false.
					bOK = croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
				}
			} catch (FileNotFoundException e) {
			} finally {
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
					}
				}
			}

			if (null != normalBitmap) {
				normalBitmap.recycle();
			}

			if (null != croppedBitmap) {
				croppedBitmap.recycle();
			}

			return bOK;
		}

		public static boolean updateGroupThumbnailFile(Context context,
				String title, byte[] data) {
			boolean result = false;

			if (title == null)
				return result;

			String resPath = ContactsContract.Groups.Thumbnail
					.getGroupThumbnailPath(title);
			int i = resPath.lastIndexOf('/');
			// Stores the bytes exactly as given, with no scaling or validation, under the same
			// bare-name rule as the resizing variant.
			String fileName = resPath.substring(i + 1);

			FileOutputStream fos = null;
			try {
				fos = context.openFileOutput(fileName,
						Context.MODE_PRIVATE);
				if (fos != null) {
					// A null data array makes write throw NullPointerException, which none of
					// these catches handle; I/O failures are swallowed and leave result false.
					fos.write(data);
					fos.flush();
					result = true;
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
			return result;
		}
	}
}
