/*
 * Stand-in for com.google.firebase.dynamiclinks.DynamicLink (Firebase Dynamic Links). The long
 * link is made locally from its parts, as the real client does:
 *     https://<domain>/?link=<deep link>&apn=<package>&amv=<minimum version>   (URL-encoded)
 * The shortening server can't be had: buildShortDynamicLink answers a link on the long link's
 * domain whose path is the first 16 characters of the URL-safe Base64 SHA-256 of the long link,
 * so the same long link always gives the same short one.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DynamicLink {

    private final Uri mUri;

    private DynamicLink(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    public static class AndroidParameters {
        private final String mPackageName;
        private final Integer mMinimumVersion;

        private AndroidParameters(String packageName, Integer minimumVersion) {
            mPackageName = packageName;
            mMinimumVersion = minimumVersion;
        }

        public static class Builder {
            private final String mPackageName;
            private Integer mMinimumVersion;

            public Builder(String packageName) {
                mPackageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                mMinimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(mPackageName, mMinimumVersion);
            }
        }
    }

    public static class Builder {
        private String mDomain;
        private Uri mLink;
        private AndroidParameters mAndroidParameters;
        private Uri mLongLink;

        Builder() {
        }

        public Builder setDynamicLinkDomain(String domain) {
            mDomain = domain;
            return this;
        }

        public Builder setLink(Uri link) {
            mLink = link;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            mAndroidParameters = androidParameters;
            return this;
        }

        /** A long link made elsewhere, to be shortened. */
        public Builder setLongLink(Uri longLink) {
            mLongLink = longLink;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            if (mDomain == null || mDomain.isEmpty()) {
                throw new IllegalArgumentException("FDL domain is missing. Set with setDynamicLinkDomain().");
            }
            Uri.Builder uri = new Uri.Builder().scheme("https").authority(mDomain).path("/");
            if (mLink != null) {
                uri.appendQueryParameter("link", mLink.toString());
            }
            if (mAndroidParameters != null) {
                uri.appendQueryParameter("apn", mAndroidParameters.mPackageName);
                if (mAndroidParameters.mMinimumVersion != null) {
                    uri.appendQueryParameter("amv", String.valueOf(mAndroidParameters.mMinimumVersion));
                }
            }
            return new DynamicLink(uri.build());
        }

        /**
         * Only the link given to setLongLink is shortened here; the domain, deep link and Android
         * parameters from the other setters are ignored, unlike the real builder, which shortens a
         * link built from those parts when no long link is set.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            final TaskCompletionSource<ShortDynamicLink> source = new TaskCompletionSource<>();
            final Uri finalLongLink = mLongLink;
            final Exception finalError = finalLongLink.getAuthority() == null
                    ? new IllegalArgumentException("The long link has no domain: " + finalLongLink) : null;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (finalError != null) {
                        source.setException(finalError);
                        return;
                    }
                    final Uri shortLink = new Uri.Builder().scheme("https")
                            .authority(finalLongLink.getAuthority())
                            .path("/" + hash(finalLongLink.toString()))
                            .build();
                    source.setResult(new ShortDynamicLink() {
                        @Override
                        public Uri getShortLink() {
                            return shortLink;
                        }
                    });
                }
            });
            return source.getTask();
        }

        private static String hash(String text) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
                return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 16);
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
