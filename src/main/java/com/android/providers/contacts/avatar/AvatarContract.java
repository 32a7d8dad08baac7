package com.android.providers.contacts.avatar;

public final class AvatarContract {

	/**
	 * The content other applications need to use to get avatars.
	 */
	public static final String AVATAR_CONTENT = "avatar";

	private AvatarContract() {

	}

	/**
	 * Avatar URI parameters constants.
	 */
	public static final class UriParameters {
		
		/**
		 * Sets a width in URI for getting an avatar.
		 * <p>
		 * Example: {@code content://&lt;authority&gt;/avatar/7?width=100 } <br>
		 * Avatar returned by {@code AvatarProvider} will have the width of 100
		 * pixels.
		 * </p>
		 */
		public static final String WIDTH = "width";

		/**
		 * Sets a height in URI for getting an avatar.
		 * <p>
		 * Example: {@code content://&lt;authority&gt;/avatar/7?height=100 }
		 * <br>
		 * Avatar returned by {@code AvatarProvider} will have the height of 100
		 * pixels.
		 * </p>
		 */
		public static final String HEIGHT = "height";

		/**
		 * Sets the "VIP" mode.
		 * <p>
		 * If this mode set to false, the result image will not have a VIP
		 * badge.
		 * </p>
		 * Example: {@code content://&lt;authority&gt;/avatar/7?vip=false }
		 */
		public static final String SHOW_VIP = "vip";

		/**
		 * Sets "portal" mode.
		 * <p>
		 * If this mode is set to be true, the result image has low resolution
		 * texture added.
		 * </p>
		 * Example: {@code content://&lt;authority&gt;/avatar/7?portal=true }
		 */
		public static final String PORTAL = "portal";

		/**
		 * Sets a name to use to generate an avatar.
		 * <p>
		 * The avatar is generated from the first letters of the given name. <br>
		 * Example: {@code content://&lt;authority&gt;/avatar/7?name=Jack}
		 * </p>
		 */
		public static final String NAME = "name";

		/**
		 * Sets text to use to generate an avatar.
		 * <p>
		 * The avatar is generated from the given text. <br>
		 * Example: {@code content://&lt;authority&gt;/avatar/7?text=Jack}
		 * </p>
		 */
		public static final String TEXT = "text";

		private UriParameters() {

		}
	}

	/**
	 * Defaults values necessary with the dealing with {@code AvatarProvider}.
	 */
	public static final class DefaultValues {
		/**
		 * Default contact id. With it, no contact data is used to build the
		 * avatar.
		 */
		public static final long CONTACT_ID = 0L;

		/**
		 * Default width (in pixels) of the resulting avatar.
		 */
		public static final int WIDTH = 120;

		/**
		 * Default height (in pixels) of the resulting avatar.
		 */
		public static final int HEIGHT = 120;

		/**
		 * Default VIP mode configuration value.
		 * <p>
		 * If default showVipBadge is false, no VIP badge on the resulting
		 * avatar.
		 * </p>
		 */
		public static final boolean SHOW_VIP = true;

		/**
		 * Default mode configuration value.
		 * <p>
		 * If default portal is false, the result image does not have low
		 * resolution texture added.
		 * </p>
		 */
		public static final boolean PORTAL = false;

		DefaultValues() {

		}
	}
}
