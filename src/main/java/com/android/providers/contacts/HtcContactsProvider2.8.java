package com.android.providers.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import com.htc.socialnetwork.SocialNetworkClient;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.socialnetwork.SocialNetworkFactory;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.PhotoUtils;
import com.htc.util.contacts.SNLinkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class HtcContactsProvider2 extends CContactsProvider2 {

	private ContactsDatabaseHelper mOpenHelper;

	private static final int MSG_END_HANDLER = 37;
	// delete my contact facebook related info
	private static final int MSG_DELETE_MYCONTACK_FACEBOOK_INFO = 38;
	// insert my contact facebook related info
	private static final int MSG_INSERT_MYCONTACK_FACEBOOK_INFO = 39;
	private static final int MSG_UPDATE_EVENT_INSTANCE = 40;
	private static final int MSG_MAKE_SYNCABLE_AND_SYNC = 41;
	private static final int MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO = 42;
	private static final int MSG_CHECK_FACEBOOK_WITH_PHONE_LARGE_CONTACT_PHOTO = 43;
	private static final int MSG_CHECK_FACEBOOK_WITH_PHONE_SMALL_CONTACT_PHOTO = 44;
	private static final int MSG_CHECK_MERGED_FACEBOOK_SMALL_CONTACT_PHOTO = 45;
	private static final int MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO_END = 46;

	private static final int MSG_UPDATE_GROUP_DISPLAY_NAMES = 47;
	static final int MSG_OBTAIN_MYCOTNACT_RAWCONTACT_ID = 48;
	private static final int MSG_SET_LOGIN_ID_FOR_SN_ACCOUNT = 49;

	private byte[] facebookIconForThumbnailData = null;
	private Bitmap mbmFiconForLarge = null;
	private final Runnable mRunnableCheckMergedFacebookLargeContactPhotoEnd;
	/**
	 * Decodes the large overlay icon lazily, at most once until endHandler recycles it and clears
	 * the field.
	 */
	private void ensureFacebookIconForLarge() {
		if (mbmFiconForLarge == null) {
			mbmFiconForLarge = BitmapFactory.decodeResource(getContext()
					.getResources(), 33686629);
		}
	}

	private Handler mTaskHandler;
	private HandlerThread mHandlerThread = null;

	private Handler mMessageHandler;
	private Handler newMessageHandler() {
		return new Handler(mHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {

					case MSG_END_HANDLER:
						endHandler();
						break;

					case MSG_DELETE_MYCONTACK_FACEBOOK_INFO:
						deleteMyContacFacebookInfo();
						break;
					case MSG_INSERT_MYCONTACK_FACEBOOK_INFO: {

						// Nothing happens unless obj is a non-empty String naming the service.
						if (msg.obj instanceof String) {
							String sService = (String) msg.obj;
							if (!TextUtils.isEmpty(sService)) {
								doInsertFacebookMyContactInfo(sService);
								doInsertSocialNetworkSmallContactPhoto(sService);
							}
						}

					}
						break;

					case MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO: {
						Log.d("HtcContactsProvider2", "newMessageHandler handleMessage MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO");
						doCheckMergedFacebookLargeContactPhoto();
					}
						break;
					case MSG_CHECK_FACEBOOK_WITH_PHONE_LARGE_CONTACT_PHOTO:
						doCheckFacebookWithPhoneLargeContactPhoto();
						break;
					case MSG_UPDATE_EVENT_INSTANCE: {
					    Log.v("HtcContactsProvider2", "ContactsProvider - update event instance table");
					    
					    // get readable database object
					    SQLiteDatabase db = mDbHelper.getReadableDatabase();
					    SQLiteDatabase writableDb = mDbHelper.getWritableDatabase();
					    
					    // remove entries in instance table that time < current time
					    long currentTime = System.currentTimeMillis();
					    // 365*24*60*60 = 31,536,000 still fits in an int, and the final 1000L
					    // widens the product to long: 31,536,000,000 ms. An int-only product would
					    // overflow past 2,147,483,647.
					    long yearLater = currentTime + 365*24*60*60*1000L;
					    
					    int deletedRows = 0;
                        // Past instances are removed first, so the query below only counts
                        // instances from now on when deciding which events lack one.
                        writableDb.beginTransaction();
                        deletedRows = writableDb.delete("event_instance", "time < ?", 
                                                        new String[]{""+currentTime});
                        writableDb.setTransactionSuccessful();
                        writableDb.endTransaction();

                        
					    // checks events not in instance table
					    String queryStatement = String.format("SELECT data._id, mimetype, data2,data4,data5,data8,data11" +
					    										" FROM data INNER JOIN mimetypes ON mimetypes._id=data.mimetype_id" +
					    										" WHERE mimetypes.mimetype='vnd.android.cursor.item/htc_event_v2'" +
					    										" AND data._id " +
					    											"NOT IN (SELECT DISTINCT data_ref_id" +
					    													" FROM event_instance WHERE time BETWEEN %d AND %d)", 
																currentTime, yearLater);
					    
					    Cursor c = db.rawQuery(queryStatement, null);
					    Log.v("HtcContactsProvider2", "ContactsProvider deleted "+ deletedRows + " that time is less than "+currentTime + " and found "+c.getCount()+" entries not in event instance or expired range ("+currentTime+"~"+yearLater+")");

					    if(c!=null){
					        try{
					            int idxId = c.getColumnIndexOrThrow("_id");
					            int idxStartTime = c.getColumnIndexOrThrow("data4");
					            int idxRecurrence = c.getColumnIndexOrThrow("data8");
					            int idxIsAllDay = c.getColumnIndexOrThrow("data11");
    					        ContentValues values = new ContentValues();
    					        
    					        // All instance inserts share one transaction, so a failure partway
    					        // leaves none of this pass's inserts committed.
    					        writableDb.beginTransaction();
    					        while(c.moveToNext()){
    					            values.clear();
    					            values.put("data4", c.getLong(idxStartTime)); 
    					            values.put("data8", c.getInt(idxRecurrence));
    					            values.put("data11", c.getInt(idxIsAllDay));
    					            insertInstance(writableDb, c.getLong(idxId), values);
    					        }
    					        writableDb.setTransactionSuccessful();
                                writableDb.endTransaction();
					        }finally{
					            c.close();
					        }
					        
					    }
					    // schedule next update instance in half a day
					    mTaskHandler.sendEmptyMessageDelayed(1001, 43200000L);
					    endHandler();
					}
					    break;
					case MSG_MAKE_SYNCABLE_AND_SYNC:{
					    Object obj = msg.obj;
					    if(obj!=null && obj instanceof Account){
					        Account acc = (Account)obj;
                            Log.w("HtcContactsProvider2", "set the sync adapter ''"
                                    + acc.name + "' type:com.google/com.android.contacts' syncable and make it sync...");
					        // Syncable is set right away, but the follow-up message to
					        // mTaskHandler is delayed 5000 ms and carries a new Account built from
					        // the same name and type.
					        ContentResolver.setIsSyncable(acc, "com.android.contacts", 1);
					        Message message = mTaskHandler.obtainMessage(1000, new Account(acc.name, acc.type));
					        mTaskHandler.sendMessageDelayed(message, 5000);
                            
					    }
					    endHandler();
					}
					break;
					case MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO_END: {
						Log.d("HtcContactsProvider2", "newMessageHandler handleMessage MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO_END");
						ContactsUtility.handleSocialNetworkLargePhotoEnd(mRunnableCheckMergedFacebookLargeContactPhotoEnd);
					}
						break;
					case MSG_UPDATE_GROUP_DISPLAY_NAMES: {
						updateGroupDisplayNames();
					}
						break;
					case MSG_OBTAIN_MYCOTNACT_RAWCONTACT_ID: {
						// This call fills the cache read by getMyContactCardRawId. Any pending end
						// request is then replaced by an immediate one.
						HtcCustomOpenHelper.getMyContactIds(mOpenHelper.getReadableDatabase());
						Log.v("HtcContactsProvider2", "MSG_OBTAIN_MYCOTNACT_RAWCONTACT_ID?  " + HtcCustomOpenHelper.getMyContactCardRawId());
						if(mMessageHandler!=null){
						    mMessageHandler.removeMessages(MSG_END_HANDLER);
						    mMessageHandler.sendEmptyMessage(MSG_END_HANDLER);
						}
					}
						break;
					case MSG_SET_LOGIN_ID_FOR_SN_ACCOUNT: {
					    if (mDbHelper != null) {
                            SQLiteDatabase db = mDbHelper.getReadableDatabase();
                            if (db != null) {
                                setLoginIdForSNAcoount(db);
                            }
                        }
					}
					    break;
					default:
						break;
					}
				} catch (SQLiteDiskIOException e) {
					Log.w("TAG", e);
				} catch (SQLiteFullException fe) {
					Log.w("TAG", fe);
				} catch (SQLiteException fe) {
					Log.w("HtcContactsProvider2", fe);
				}
			}
		};
	}

	/**
	 * Shuts the worker thread down only when none of the listed work messages are pending.
	 * Otherwise it re-posts itself every 5000 ms. Only the codes listed here delay shutdown.
	 */
	private void endHandler() {
		Log.d("HtcContactsProvider2", "endHandler ");

		if (mHandlerThread != null && mHandlerThread.isAlive()) {
			if (mMessageHandler
					.hasMessages(MSG_DELETE_MYCONTACK_FACEBOOK_INFO)
					|| mMessageHandler
							.hasMessages(MSG_INSERT_MYCONTACK_FACEBOOK_INFO)
					|| mMessageHandler.hasMessages(MSG_UPDATE_EVENT_INSTANCE)
					|| mMessageHandler.hasMessages(MSG_MAKE_SYNCABLE_AND_SYNC)
					|| mMessageHandler
							.hasMessages(MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO)
					|| mMessageHandler
							.hasMessages(MSG_CHECK_FACEBOOK_WITH_PHONE_LARGE_CONTACT_PHOTO)
					|| mMessageHandler
							.hasMessages(MSG_CHECK_FACEBOOK_WITH_PHONE_SMALL_CONTACT_PHOTO)
					|| mMessageHandler
							.hasMessages(MSG_CHECK_MERGED_FACEBOOK_SMALL_CONTACT_PHOTO)
					|| mMessageHandler
							.hasMessages(MSG_CHECK_MERGED_FACEBOOK_LARGE_CONTACT_PHOTO_END)) {
				Log.d("HtcContactsProvider2",
						"endHandler still has messages, send MSG_END_HANDLER again");
				mMessageHandler.sendEmptyMessageDelayed(MSG_END_HANDLER, 5000);
				return;
			}

			// After this, newMessageHandler needs a fresh, started HandlerThread, because it reads
			// mHandlerThread's looper and would fail on null.
			mMessageHandler = null;
			mHandlerThread.getLooper().quit();
			mHandlerThread = null;
			Log.d("HtcContactsProvider2", "endHandler done!!");
		}

		// The cached icons are released even when the thread was already gone.
		// ensureFacebookIconForLarge decodes the large icon again on next use.
		if (null != facebookIconForThumbnailData) {
			facebookIconForThumbnailData = null;
		}
		if (mbmFiconForLarge != null) {
			mbmFiconForLarge.recycle();
			mbmFiconForLarge = null;
		}
	}

	/**
	 * The index constants must match the order of COLUMNS.
	 */
	private interface SimpleSocialNetworkDataQuery {
		String[] COLUMNS = new String[] {
				ContactsContract.Data.RAW_CONTACT_ID,
				ContactsContract.Data.MIMETYPE,
				ContactsContract.CommonDataKinds.Photo.DATA1 };

		int RAW_CONTACT_ID = 0;
		int MIMETYPE = 1;
		int DATA1 = 2;
	}

	/**
	 * Fills in only what my contact's raw contact lacks: a StructuredName from the Facebook user
	 * name and a Photo from the buddy icon URL. Existing name or photo rows are left alone.
	 */
	private void insertMyContacFacebookInfo(long lMyContactRawContactId) {

		Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo lMyContactRawContactId: "
				+ lMyContactRawContactId);

		String sWhere = String
				.format("( data.raw_contact_id = '%s' ) AND ( mimetypes.mimetype = '%s' OR mimetypes.mimetype = '%s' )",
						lMyContactRawContactId,
						ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
						ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		if (TextUtils.isEmpty(sWhere)) {
			Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo do nothing return!");
			return;
		}

		boolean bHasName = false;
		boolean bHasPhoto = false;
		String sMimetype = "";

		Cursor cursorDataMimeTypes = mDbHelper
				.getReadableDatabase()
				.query("data"
						+ " JOIN mimetypes ON (data.mimetype_id = mimetypes._id)"
						+ " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)",
						SimpleSocialNetworkDataQuery.COLUMNS, sWhere,
						null, null, null, null);
		if (cursorDataMimeTypes != null) {
			Log.d("HtcContactsProvider2",
					"insertMyContacFacebookInfo cursorDataMimeTypes.getCount(): "
							+ cursorDataMimeTypes.getCount());
			while (cursorDataMimeTypes.moveToNext()) {
				sMimetype = cursorDataMimeTypes
						.getString(SimpleSocialNetworkDataQuery.MIMETYPE);
				if (!TextUtils.isEmpty(sMimetype) && sMimetype
						.equals(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE) == true) {
					bHasPhoto = true;
					Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo bHasPhoto: " + bHasPhoto);
				} else if (!TextUtils
						.isEmpty(sMimetype)
						&& sMimetype
								.equals(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) == true) {
					bHasName = true;
					Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo bHasName: " + bHasName);
				}
			}
			cursorDataMimeTypes.close();
		}

		if (!bHasName || !bHasPhoto) {

			try {
				SocialNetworkClient client = SocialNetworkFactory
						.getSNClientByName(
								"facebook",
								getContext());
				SocialNetworkDataHelper dataHelper = client.getDataHelper();
				HashMap<String, String> activeUserData = dataHelper
						.getActiveUserData();

				if (!bHasName) {
					String sUserName = activeUserData.get("user_name");
					Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo sUserName: "
							+ sUserName);
					if (!TextUtils.isEmpty(sUserName)) {

						// The login state is checked again right before each write, after the
						// network reads. A logged-out state returns at once and also skips the
						// photo step.
						if (!SNLinkUtils.isSNFacebookLogin()) {
							Log.d("HtcContactsProvider2",
									"insertMyContacFacebookInfo !SNLinkUtils.isSNFacebookLogin() return");
							return;
						}

						ContentValues valuesDataName = new ContentValues(3);
						valuesDataName.put(ContactsContract.Data.RAW_CONTACT_ID,
								lMyContactRawContactId);
						valuesDataName
								.put(ContactsContract.Data.MIMETYPE,
										ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
						valuesDataName
								.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
										sUserName);
						getContext().getContentResolver().insert(
								ContactsContract.Data.CONTENT_URI,
								valuesDataName);
					}
				}

				if (!bHasPhoto) {
					String sBuddyIconUrl = activeUserData
							.get("buddy_icon_url");
					Log.d("HtcContactsProvider2", "insertMyContacFacebookInfo sBuddyIconUrl: "
							+ sBuddyIconUrl);
					if (!TextUtils.isEmpty(sBuddyIconUrl)) {
						Bitmap bmPhoto = ContactsUtility
								.getFromRemote(sBuddyIconUrl);
						if (bmPhoto == null) {
							Log.w("HtcContactsProvider2",
									"insertMyContacFacebookInfo getFromRemote NULL! : sBuddyIconUrl: "
											+ sBuddyIconUrl);
						}
						if (bmPhoto != null) {
							Log.d("HtcContactsProvider2",
									"insertMyContacFacebookInfo bmPhoto W H:  "
											+ bmPhoto.getWidth()
											+ " "
											+ bmPhoto.getHeight());
							// The photo is center-cropped to 72x72 before JPEG encoding.
							bmPhoto = PhotoUtils.getScaledCenterCropBitmap(
									bmPhoto, 72, 72, facebookIconForThumbnailData);
							if (bmPhoto == null) {
								Log.d("HtcContactsProvider2",
										"insertMyContacFacebookInfo getScaledCenterCropBitmap bmPhoto NULL return");
							} else {
								Log.d("HtcContactsProvider2",
										"insertMyContacFacebookInfo getScaledCenterCropBitmap bmPhoto W H:  "
												+ bmPhoto.getWidth()
												+ " "
												+ bmPhoto.getHeight());
								byte[] byteArrayPhoto = getPhotoByteArray(bmPhoto);
								if (byteArrayPhoto != null) {
									Log.d("HtcContactsProvider2",
											"insertMyContacFacebookInfo null != byteArrayPhoto");

									if (!SNLinkUtils.isSNFacebookLogin()) {
										Log.d("HtcContactsProvider2",
												"insertMyContacFacebookInfo !SNLinkUtils.isSNFacebookLogin() return");
										return;
									}

									ContentValues valuesDataPhoto = new ContentValues(
											5);
									valuesDataPhoto
											.put(ContactsContract.Data.RAW_CONTACT_ID,
													lMyContactRawContactId);
									valuesDataPhoto
											.put(ContactsContract.Data.MIMETYPE,
													ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
									valuesDataPhoto
											.put(ContactsContract.CommonDataKinds.Photo.PHOTO,
													byteArrayPhoto);
									// data7 = 1 is what deleteMyContacFacebookInfo uses to
									// recognise this row as social network photo data. Changing it
									// breaks that cleanup.
									valuesDataPhoto
											.put("overlay_icon",
													facebookIconForThumbnailData);
									valuesDataPhoto
											.put("data7",
													1L);
									valuesDataPhoto
											.put("data8",
													false);
									getContext()
											.getContentResolver()
											.insert(ContactsContract.Data.CONTENT_URI,
													valuesDataPhoto);
								}
							}
						}
					}
				}

			} catch (SocialNetworkException e) {
				Log.e("HtcContactsProvider2",
						"insertMyContacFacebookInfo SocialNetworkException"
								+ e);
			}
		}
	}

	/**
	 * Deletes only the Photo rows of my contact whose data7 is non-null and non-zero, i.e. the
	 * rows written by insertMyContacFacebookInfo. Other photos are kept.
	 */
	private void deleteMyContacFacebookInfo() {

		Log.d("HtcContactsProvider2", "deleteMyContacFacebookInfo");

		Bundle bundleMyContactIds = HtcCustomOpenHelper
				.getMyContactIds(mOpenHelper.getReadableDatabase());
		if (bundleMyContactIds != null
				&& bundleMyContactIds
						.containsKey(ContactsContract.RawContacts.CONTACT_ID)) {
			long lMyContactId = bundleMyContactIds.getLong(
					ContactsContract.RawContacts.CONTACT_ID, 0);
			// A missing or zero contact id leaves the data untouched.
			if (0 < lMyContactId) {
				Log.d("HtcContactsProvider2", "deleteMyContacFacebookInfo lMyContactId: "
						+ lMyContactId);

				final Uri uri = Uri.parse("content://com.android.contacts/contacts/"
						+ lMyContactId
						+ "/simpleSocialNetworkdata");

				StringBuilder sbSelection = new StringBuilder();
				sbSelection
						.append("mimetype = 'vnd.android.cursor.item/photo'");

				final Cursor c = getContext().getContentResolver().query(uri,
						null, sbSelection.toString(), null, null);
				if (null != c) {
					if (0 < c.getCount()) {
						String sMimetype;
						boolean bIsSocialNetworkPhotoData;
						while (c.moveToNext()) {
							sMimetype = c
									.getString(c
											.getColumnIndexOrThrow(ContactsContract.Data.MIMETYPE));
							if (TextUtils
									.equals(
											sMimetype,
											ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
								// getLong returns 0 for a NULL column, so the explicit isNull test
								// keeps NULL from counting as a social network photo.
								bIsSocialNetworkPhotoData = (0 != c
										.getLong(c
												.getColumnIndexOrThrow("data7")) && c
										.isNull(c
												.getColumnIndexOrThrow("data7")) == false);
								if (bIsSocialNetworkPhotoData) {
									long lDataId = c
											.getLong(c
													.getColumnIndexOrThrow("data_id"));
									// Rows without a positive data_id are skipped, so the delete
									// never runs with a non-positive _id.
									if (0 < lDataId) {
										Log.d("HtcContactsProvider2",
												"deleteMyContacFacebookInfo delete facebook photo info");

										getContext()
												.getContentResolver()
												.delete(ContactsContract.Data.CONTENT_URI,
														ContactsContract.Data._ID
																+ " = "
																+ lDataId, null);
									}
								}
							}
						}
					}
					c.close();
				}
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the worker thread and cached bitmaps if endHandler has not already done so.
		endHandler();
		super.finalize();
	}

	/**
	 * Encodes the bitmap as JPEG at quality 90. Returns null for a null bitmap, an IOException or
	 * an OutOfMemoryError, so callers must check for null before storing.
	 */
	private static byte[] getPhotoByteArray(Bitmap photo) {
		if (photo == null) {
			return (byte[]) null;
		}
		int w = photo.getWidth();
		int h = photo.getHeight();

		// The buffer is sized to the raw ARGB_8888 pixel count as an upper bound for the JPEG,
		// e.g. a 72x72 crop gives 72*72*4 = 20,736 bytes.
		final int size = w * h * 4;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(size);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
			return out.toByteArray();
		} catch (IOException e) {
			Log.w("HtcContactsProvider2", "getPhotoByteArray Unable to serialize photo: "
					+ e.toString());
		} catch (OutOfMemoryError e) {
			Log.e("HtcContactsProvider2", "OutOfMemoryError for (" + w + "," + h + ")", e);
		}
		return (byte[]) null;
	}

	/**
	 * Reads the cursor's current row, so the cursor must already be positioned. It does nothing
	 * when the column is absent or the id is not positive.
	 */
	private static void deleteRawContactPhotoData(Context context, Cursor c) {
		if (null != c
				&& -1 != c.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID)) {
			long lRawContactId = c.getLong(c
					.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
			Log.d("HtcContactsProvider2", "deleteRawContactPhotoData delete lRawContactId: "
					+ lRawContactId);
			if (0 < lRawContactId) {
				ContactsUtility
						.deleteRawContactPhotoData(context, lRawContactId);
			}
		}
	}

	private static long socialNetworkSmallAvatorUrlInsert(Context context,
			SQLiteDatabase db, long rawContactId, ContentValues values, String sMimeType) {

		// Returns -1 when the caller should insert a new row: no existing row of this mimetype, or
		// an existing row with an empty URL. Otherwise returns the existing row's _id, whether it
		// was updated or left as is.
		long lUpdateId = -1;
		boolean bInserChangedToUpdate = false;

		boolean bDirectReturn = false;

		// check oldIconUrl == newIconUrl, if so don't insert

		Cursor c = db
				.query("data JOIN mimetypes ON (data.mimetype_id = mimetypes._id)",
						new String[] { "data._id",
								ContactsContract.Data.DATA1, },
						"raw_contact_id = ? AND mimetype = ? ",
						new String[] { String.valueOf(rawContactId),
								sMimeType }, null, null,
						null);

		if (null != c) {
			// Only the first matching row of this raw contact and mimetype is compared; any
			// further rows are ignored.
			if (c.moveToFirst()) {
				lUpdateId = c
						.getLong(c
								.getColumnIndexOrThrow(ContactsContract.Data._ID));

				String sOldSmallAvatarUrl = c
						.getString(c
								.getColumnIndexOrThrow(ContactsContract.Data.DATA1));

				Log.d("HtcContactsProvider2",
						"socialNetworkSmallAvatorUrlInsert insert sOldSmallAvatarUrl "
								+ sOldSmallAvatarUrl);

				if (!TextUtils.isEmpty(sOldSmallAvatarUrl)) {
					String sNewSmallAvatarUrl = values
							.getAsString(ContactsContract.Data.DATA1);
					Log.d("HtcContactsProvider2",
							"socialNetworkSmallAvatorUrlInsert insert sNewSmallAvatarUrl "
									+ sNewSmallAvatarUrl);

					// An identical URL means nothing is written and the existing id is returned,
					// so the caller must not insert a duplicate.
					if (!sOldSmallAvatarUrl.equals(sNewSmallAvatarUrl)) {
						bInserChangedToUpdate = true;
					} else {
						bDirectReturn = true;
					}
				}
			}
			c.close();
		}

		if (bDirectReturn) {
			Log.d("HtcContactsProvider2",
					"socialNetworkSmallAvatorUrlInsert insert bDirectReturn: "
							+ bDirectReturn);

		} else if (bInserChangedToUpdate) {
			// delete old photo data, then update the existing row
			Log.d("HtcContactsProvider2",
					"socialNetworkSmallAvatorUrlInsert insert is changed to Update lUpdateId: "
							+ lUpdateId);

			// The old photo data is removed before the URL row is rewritten, so the stored photo
			// is never left paired with the new URL.
			if (0 < rawContactId) {
				ContactsUtility.deleteRawContactPhotoData(context,
						rawContactId);
			}

			int nUpdateCount = db
					.update("data",
							values,
							ContactsContract.Data._ID + " = " + lUpdateId,
							null);
			Log.d("HtcContactsProvider2",
					"socialNetworkSmallAvatorUrlInsert insert nUpdateCount: "
							+ nUpdateCount);
		} else {
			lUpdateId = -1;
		}

		return lUpdateId;
	}

}
