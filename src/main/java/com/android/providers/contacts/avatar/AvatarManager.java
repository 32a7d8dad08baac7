/*
 * Turns an avatar URI into JPEG bytes. A single instance, created on the first get call, holds the
 * contacts and profile database helpers and photo stores, a default-avatar helper and a tiled
 * texture. getAvatar uses the contact id parsed from the URI to pick the profile or contacts pair.
 * It hands everything to a new AvatarBuilder and compresses the bitmap that the builder returns.
 */
package com.android.providers.contacts.avatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;

import com.android.providers.contacts.ContactsDatabaseHelper;
import com.android.providers.contacts.PhotoStore;
import com.android.providers.contacts.ProfileDatabaseHelper;
import com.android.providers.contacts.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;

public final class AvatarManager {
    private static final String LOG_TAG = AvatarManager.class.getSimpleName();

    private static final int DEFAULT_BITMAP_QUALITY = 100;

    /**
     * Set once by get and never replaced afterwards.
     */
    private static AvatarManager sInstance;

    private final Context mContext;

    private final ContactsDatabaseHelper mContactsDatabaseHelper;
    private final ProfileDatabaseHelper mProfileDatabaseHelper;
    private final PhotoStore mContactsPhotoStore;
    private final PhotoStore mProfilePhotoStore;

    private final DefaultAvatarHelper mDefaultAvatarHelper;
    private final BitmapDrawable mLowResolutionTexture;

    private AvatarManager(Context context, ContactsDatabaseHelper contactsDatabaseHelper, ProfileDatabaseHelper profileDatabaseHelper,
                          PhotoStore contactsPhotoStore, PhotoStore profilePhotoStore) {
        mContext = context;
        mContactsDatabaseHelper = contactsDatabaseHelper;
        mProfileDatabaseHelper = profileDatabaseHelper;
        mContactsPhotoStore = contactsPhotoStore;
        mProfilePhotoStore = profilePhotoStore;
        mDefaultAvatarHelper = new DefaultAvatarHelper(context);
        // Decoded once per instance and shared by every AvatarBuilder this manager creates.
        final Bitmap textureBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.low_res_texture);
        mLowResolutionTexture = new BitmapDrawable(context.getResources(), textureBitmap);
        // Repeat tiling on both axes lets the small texture fill an area of any size.
        mLowResolutionTexture.setTileModeX(Shader.TileMode.REPEAT);
        mLowResolutionTexture.setTileModeY(Shader.TileMode.REPEAT);
    }

    public static synchronized AvatarManager get(Context context, ContactsDatabaseHelper contactsDatabaseHelper,
                                                 ProfileDatabaseHelper profileDatabaseHelper,
                                                 PhotoStore contactsPhotoStore, PhotoStore profilePhotoStore) {
        // Once the instance exists, arguments on later calls are ignored, so the first caller's
        // helpers and stores serve every request.
        if (sInstance == null) {
            sInstance = new AvatarManager(context, contactsDatabaseHelper, profileDatabaseHelper,
                    contactsPhotoStore, profilePhotoStore);
        }
        return sInstance;
    }

    public byte[] getAvatar(final Uri avatarUri) throws FileNotFoundException {
        final AvatarConfiguration avatarConfig = new AvatarConfiguration(avatarUri);
        final ContactsDatabaseHelper contactsDatabaseHelper;
        final PhotoStore photoStore;
        // Profile ids go to the profile database and photo store; every other id uses the contacts
        // ones.
        if (ContactsContract.isProfileId(avatarConfig.contactId)) {
            contactsDatabaseHelper = mProfileDatabaseHelper;
            photoStore = mProfilePhotoStore;
        } else {
            contactsDatabaseHelper = mContactsDatabaseHelper;
            photoStore = mContactsPhotoStore;
        }
        // A new builder is made for each request, so no per-avatar state lives on this manager.
        final AvatarBuilder avatarBuilder = new AvatarBuilder(mContext, contactsDatabaseHelper,
                mDefaultAvatarHelper, photoStore, avatarConfig, mLowResolutionTexture);
        return this.getAvatar(avatarBuilder);
    }

    private byte[] getAvatar(final AvatarBuilder avatarBuilder) throws FileNotFoundException {
        final Bitmap output = avatarBuilder.build();
        // The uncompressed pixel byte count only sets the stream's starting capacity; it does not
        // limit the output.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(output.getByteCount());
        // JPEG has no alpha channel, so transparent pixels in the built bitmap lose their
        // transparency in the returned bytes.
        output.compress(Bitmap.CompressFormat.JPEG, DEFAULT_BITMAP_QUALITY, stream);
        return stream.toByteArray();
    }

}
