package com.android.providers.contacts.avatar;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.ContactsDatabaseHelper;
import com.android.providers.contacts.PhotoStore;

public final class AvatarBuilder {
	public static final String LOG_TAG = AvatarBuilder.class.getName();

	private static final float LOW_RESOLUTION_TEXTURE_THRESHOLD = 1.5f;

	private final Context mContext;

	private final ContactsDatabaseHelper mHelper;

	private final PhotoStore mPhotoStore;

	private final VipBadgeManager mVipBadgeManager;

	private final DefaultAvatarHelper mDefaultAvatarHelper;

	private AvatarConfiguration mAvatarConfiguration;

	private final BitmapDrawable mLowResolutionTexture;

	private int mWidth;

	private int mHeight;

	private int mMaxSideLength;

	private long mPhotoId;

	private long mPhotoFileId;

	private String mSortName;

	private int mDisplayNameSource;

	private boolean mIsContactVip;

	private byte[] mPhotoBytes;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            App context.
	 * @param databaseHelper
	 *            Helper for the contacts database.
	 * @param defaultAvatarHelper
	 *            Performs tasks related to the default avatar.
	 * @param photoStore
	 *            Helper for file related operations.
	 * @param configuration
	 *            A testable abstraction of the data source.
	 * @param lowResolutionTexture
	 *            Low resolution texture applied to upscaled avatars.
	 */
	public AvatarBuilder(Context context, ContactsDatabaseHelper databaseHelper, 
			DefaultAvatarHelper defaultAvatarHelper, PhotoStore photoStore, 
			AvatarConfiguration configuration, BitmapDrawable lowResolutionTexture) {
		mContext = context;
		mHelper = databaseHelper;
		mPhotoStore = photoStore;
		mVipBadgeManager = VipBadgeManager.getInstance(context);
		mDefaultAvatarHelper = defaultAvatarHelper;
		mAvatarConfiguration = configuration;
		mLowResolutionTexture = lowResolutionTexture;
	}

	/**
	 * This is the main public method that generates an appropriate avatar.
	 * 
	 * @return Result avatar.
	 */
	public Bitmap build() {
		initializeParameters();
		return buildAvatar();
	}

	/**
	 * Initialize the required parameters.
	 */
	private void initializeParameters() {
		mWidth = mAvatarConfiguration.width;
		mHeight = mAvatarConfiguration.height;
		mMaxSideLength = Math.max(mWidth, mHeight);
	}

	/**
	 * This method tries to build a high quality avatar by using first non-null
	 * value from the following list:
	 * <ul>
	 * <li>A thumbnail, if the contact has one that satisfies the requested
	 * dimensions</li>
	 * <li>A photo from a photo file, if contact id was specified, and it has a
	 * photo</li>
	 * <li>A smaller thumbnail, if the specified contact has one</li>
	 * <li>Generated avatar, that depends on specified name, if there is
	 * appropriate data</li>
	 * <li>A default avatar</li>
	 * </ul>
	 * 
	 * <p>
	 * It also can apply some low-resolution texture or VIP badge to the result
	 * image.
	 * </p>
	 * 
	 * @return Resulting image.
	 */
	private Bitmap buildAvatar() {
		// Retrieve the required information about the contact if contact id was
		// specified.
		if (mAvatarConfiguration.contactId > 0) {
			DatabaseHelper.retrieveContactInformation(this);
		}

		Bitmap result = null;

		Bitmap thumbnail = getPhotoThumbnail();
		if (thumbnail != null && thumbnail.getWidth() >= mWidth && thumbnail.getHeight() >= mHeight) {
			Log.i(LOG_TAG, "Thumbnail satisfy requested dimensions. Use it for an avatar.");
			result = applyConfiguration(thumbnail);
		} else {
			Bitmap photo = getPhotoFromFile();
			if (photo != null) {
				Log.i(LOG_TAG, "This contact has a photo. Use it for an avatar.");
				result = applyConfiguration(photo);
			} else if (thumbnail != null) {
				Log.i(LOG_TAG, "No photo file, but there is a thumbnail. Use it for an avatar.");
				result = applyConfiguration(thumbnail);
			} else {
				Log.i(LOG_TAG, "Neither photo nor thumbnail found. Generate avatar.");
				result = buildAvatarFromText();
			}
		}

		return result;
	}

	/**
	 * Retrieves photo file information from the photo store, and then
	 * opens it, and retrieves a photo from the file.
	 * 
	 * @return A photo from a photo file, or null if there is no photo file for
	 *         the contact.
	 */
	private Bitmap getPhotoFromFile() {
		if (mPhotoFileId <= 0 || mPhotoStore == null) {
			return null;
		}

		String path = mPhotoStore.get(mPhotoFileId).path;

		if (!TextUtils.isEmpty(path)) {
			return BitmapFactory.decodeFile(path);
		}

		return null;
	}

	/**
	 * Retrieves thumbnail from a blob value, if it is not null.
	 * 
	 * @return A photo thumbnail, or null if there is no thumbnail.
	 */
	private Bitmap getPhotoThumbnail() {
		if (mPhotoId > 0) {
			DatabaseHelper.retrievePhotoBytes(this, mPhotoId);
		}

		if (mPhotoBytes != null) {
			return BitmapFactory.decodeByteArray(mPhotoBytes, 0, mPhotoBytes.length);
		} else {
			return null;
		}
	}

	/**
	 * This method generates an avatar from a letters from configuration and
	 * return it, if it can be produced. Otherwise, it returns a default avatar.
	 * 
	 * @return The generated or the default avatar.
	 */
	private Bitmap buildAvatarFromText() {
		Bitmap result = null;

		String initials = buildAvatarLetters();

		if (initials != null && (initials.length() >= 2 && Character.isLetter(initials.codePointAt(0))
				&& Character.isLetter(initials.codePointAt(1)))) {
			Log.i(LOG_TAG, "Generating an avatar from text.");
			initials = initials.toUpperCase();
			Bitmap avatar = AvatarGenerator.INSTANCE.generateTwoCharAvatar(mWidth, mHeight, initials);
			result = applyConfiguration(avatar);
		} else {
			Log.i(LOG_TAG, "There is no enough text to generate an avatar. Return default one.");
			Bitmap initial = BitmapFactory.decodeResource(mContext.getResources(), 
					mDefaultAvatarHelper.getDefaultAvatarResourceId(mMaxSideLength));
			result = applyConfiguration(initial);
		}

		return result;
	}

	/**
	 * Builds avatar letters from a source to generate avatar from.
	 * 
	 * @return Initials.
	 */
	private String buildAvatarLetters() {
		String letters = buildAvatarLettersFromDisplayName();

		if (letters == null) {
			String name = mAvatarConfiguration.name;
			letters = buildAvatarLettersFromName(name);

			if (letters == null) {
				letters = mAvatarConfiguration.text;
			}
		}

		return letters;
	}

	/**
	 * Gets the initials from the alternate sort key. The initials can be
	 * produced only if the contact has a structured name.
	 * 
	 * @return Initials from the sort key or null if initials can not be
	 *         produced.
	 */
	private String buildAvatarLettersFromDisplayName() {
		// 40 is the display name source for a structured name
		if (mDisplayNameSource == 40) {
			return AvatarUtils.getInitials(mSortName);
		}

		return null;
	}
	
	/**
	 * Tries to get the initials from the name person.
	 * 
	 * @param name Name or alternate display name of the person.
	 * @return The initials of a given name.
	 */
	private String buildAvatarLettersFromName(String name) {
		return !TextUtils.isEmpty(name) ? AvatarUtils.getInitials(name) : null;
	}

	/**
	 * This method set a requested size for bitmap, if required, and adds a VIP
	 * badge, if indicated in the configuration. A low-resolution texture will
	 * be added to the resulting portal avatar, if it is stretched significantly.
	 * 
	 * @param avatar
	 *            The currently generated avatar.
	 * @return The avatar with the applied configuration.
	 */
	private Bitmap applyConfiguration(Bitmap avatar) {
		boolean applyUpscalingTexture = shouldApplyUpscalingTexture(avatar);
		Bitmap result = AvatarUtils.cropBitmap(avatar, mWidth, mHeight);

		if (applyUpscalingTexture && mAvatarConfiguration.portal) {
			addLowResolutionTexture(result);
		}

		boolean addVipBadge = mAvatarConfiguration.showVipBadge && mIsContactVip
				&& !mAvatarConfiguration.portal;

		if (addVipBadge) {
			result = mVipBadgeManager.addVipBadgeToBitmap(result);
		}

		return result;
	}

	/**
	 * Check whether a low-resolution texture should be applied to the avatar.
	 * 
	 * @param avatar
	 *            The base avatar for application of the texture.
	 * @return True - if the texture should be applied, false - otherwise.
	 */
	private boolean shouldApplyUpscalingTexture(Bitmap avatar) {
		boolean xTooStretched = avatar.getWidth() * LOW_RESOLUTION_TEXTURE_THRESHOLD < mWidth;
		boolean yTooStretched = avatar.getHeight() * LOW_RESOLUTION_TEXTURE_THRESHOLD < mHeight;
		return xTooStretched || yTooStretched;
	}

	/**
	 * This method applies a special texture to low quality contact images
	 * (images whose size is less than required).
	 * 
	 * @param avatar
	 *            Avatar to apply texture to.
	 */
	private void addLowResolutionTexture(Bitmap avatar) {
		Canvas textureCanvas = new Canvas(avatar);
		mLowResolutionTexture.setBounds(0, 0, avatar.getWidth(), avatar.getHeight());
		mLowResolutionTexture.draw(textureCanvas);
	}

	/**
	 * Contains necessary constants and methods to use in {@link AvatarBuilder}
	 * to get the needed information from the contacts database.
	 */
	private static class DatabaseHelper {

		private static final String ID_SELECTION = "_id=?";

		private static final String[] CONTACT_INFO_COLUMNS = { 
			"photo_id",
			"photo_file_id", 
			"display_name_alt",
			"display_name_source", 
			"starred", 
			"sort_key_alt" };

		private static final String[] CONTACT_PHOTO_COLUMNS = { 
			"data15" 
		};

		private static final String SQL_TRUE = "1";

		/**
		 * This method executes a query for to retrieve some information about
		 * the contact, and fill in the corresponding fields in
		 * {@code AvatarBuilder} with that information.
		 * 
		 * @param avatarBuilder
		 *            {@code AvatarBuilder} instance to retrieve an information
		 *            to.
		 */
		private static void retrieveContactInformation(AvatarBuilder avatarBuilder) {
			SQLiteDatabase database = avatarBuilder.mHelper.getReadableDatabase();
			Cursor cursor = null;

			String[] selectionArguments = { Long.toString(avatarBuilder.mAvatarConfiguration.contactId) };
			cursor = database.query("view_contacts", CONTACT_INFO_COLUMNS, ID_SELECTION,
					selectionArguments, null, null, null);

			try {
				if (cursor.moveToFirst()) {
					avatarBuilder.mPhotoId = cursor.getLong(cursor
									.getColumnIndexOrThrow("photo_id"));
					avatarBuilder.mPhotoFileId = cursor.getLong(cursor
									.getColumnIndexOrThrow("photo_file_id"));
					avatarBuilder.mSortName = cursor.getString(cursor
							.getColumnIndexOrThrow("sort_key_alt"));
					avatarBuilder.mDisplayNameSource = cursor
							.getInt(cursor.getColumnIndexOrThrow("display_name_source"));
					avatarBuilder.mIsContactVip = SQL_TRUE.equals(cursor.getString(cursor
							.getColumnIndexOrThrow("starred")));
				}
			} catch (Exception e) {
				Log.w(LOG_TAG, "Unable to retrieve contact information.", e);
			} finally {
				cursor.close();
			}
		}

		/**
		 * This method executes a query for to retrieve the photo bytes, and fill
		 * in the corresponding field in {@code AvatarBuilder} with its value.
		 * 
		 * @param avatarBuilder
		 *            {@code AvatarBuilder} instance to retrieve photo bytes to.
		 */
		private static void retrievePhotoBytes(AvatarBuilder avatarBuilder, long photoId) {
			SQLiteDatabase database = avatarBuilder.mHelper.getReadableDatabase();
			Cursor cursor = null;

			String[] selectionArguments = { String.valueOf(photoId) };
			cursor = database.query(avatarBuilder.mHelper.getDataView(), CONTACT_PHOTO_COLUMNS, 
					ID_SELECTION, selectionArguments, null, null, null);

			try {
				if (cursor.moveToFirst()) {
					avatarBuilder.mPhotoBytes = cursor.getBlob(cursor
							.getColumnIndexOrThrow("data15"));
				}
			} catch (Exception e) {
				Log.w(LOG_TAG, "Unable to retrieve photo information.", e);
			} finally {
				cursor.close();
			}
		}
	}
}
