package com.android.providers.contacts.avatar;

import android.net.Uri;
import android.text.TextUtils;

import com.android.providers.contacts.util.UriUtils;

import java.util.List;

/**
 * This abstraction describes parameters for getting and constructing avatars.
 * 
 * <p>
 * This class provides additional abstraction between the data source and
 * {@link AvatarBuilder}.
 * </p>
 */
class AvatarConfiguration {
	/**
	 * Avatar width in pixels.
	 */
	public final int width;

	/**
	 * Avatar height in pixels.
	 */
	public final int height;

	/**
	 * Name for generating an avatar.
	 */
	public final String name;

	/**
	 * Text for generating an avatar.
	 */
	public final String text;

	/**
	 * If true, add a VIP badge to the result avatar.
	 */
	public final boolean showVipBadge;

	/**
	 * If true, image will be used for Kindle plane.
	 */
	public final boolean portal;

	/**
	 * A contact id to use to retrieve information about the contact.
	 */
	public final long contactId;

	/**
	 * The segment position for the contact id in the URI.
	 */
	private static final int CONTACT_ID_SEGMENT_POSITION = 1;

	/**
	 * Constructs the new {@code AvatarConfiguration} object with parameters
	 * from the base URI.
	 * 
	 * @param uri
	 *            URI to base the configuration on.
	 */
	public AvatarConfiguration(Uri uri) {
		final int badDimension = 0;
		int w = UriUtils.getIntQueryParameter(uri, AvatarContract.UriParameters.WIDTH, badDimension);
		int h = UriUtils.getIntQueryParameter(uri, AvatarContract.UriParameters.HEIGHT, badDimension);
		int width = 0;
		int height = 0;
		
		if (w >= 1 && h >= 1) {
			width = w;
			height = h;
		} else if (w < 1 && h < 1) {
			width = AvatarContract.DefaultValues.WIDTH;
			height = AvatarContract.DefaultValues.HEIGHT;
		} else if (w < 1) {
			width = h;
			height = h;
		} else { // h is not positive - w is the good one
			width = w;
			height = w;
		}
		
		this.width = width;
		this.height = height;
		
		showVipBadge = UriUtils.getBooleanQueryParameter(uri, AvatarContract.UriParameters.SHOW_VIP,
				AvatarContract.DefaultValues.SHOW_VIP);

		portal = UriUtils.getBooleanQueryParameter(uri, AvatarContract.UriParameters.PORTAL,
				AvatarContract.DefaultValues.PORTAL);

		name = UriUtils.getStringQueryParameter(uri, AvatarContract.UriParameters.NAME, null);
		text = UriUtils.getStringQueryParameter(uri, AvatarContract.UriParameters.TEXT, null);
		contactId = getContactId(uri, AvatarContract.DefaultValues.CONTACT_ID);
	}

	/**
	 * Get the contact id from the specified URI. First, it retrieves a
	 * specified value. Then, if the value is empty or negative, it returns the
	 * passed default value.
	 * 
	 * @param uri URI to read the contact id from.
	 * @param defaultValue Default value for the contact id.
	 * @return The specified value or the default one if the specified one is
	 * missing or negative.
	 * @throws IllegalArgumentException Thrown if the specified value can not be
	 * parsed to long.
	 */
	private static long getContactId(Uri uri, long defaultValue) {
		long result = defaultValue;

		if (uri != null) {
			List<String> segments = uri.getPathSegments();
			if (segments.size() >= CONTACT_ID_SEGMENT_POSITION + 1) {
				String value = segments.get(CONTACT_ID_SEGMENT_POSITION);
				if (!TextUtils.isEmpty(value)) {
					try {
						long id = Long.parseLong(value);
						result = id >= 0 ? id : result;
					} catch (NumberFormatException e) {
						throw new IllegalArgumentException("Invalid format of a contact ID; expecting long");
					}
				}
			}
		}

		return result;
	}
}
