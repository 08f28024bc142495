package com.velnenor.home.resourceproviders;

import android.net.Uri;

/**
 * The contract for the HOME badge provider. Contains the content URI.
 */
public final class BadgeProviderContract {

    /** The univeral resource identifier for the badge provider. */
    private static final Uri BASE_URI = Uri.parse("content://com.velnenor.home.resourceproviders");

    /**
     * The content:// style URL for this provider.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, "badge");

}
