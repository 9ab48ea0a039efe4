/*
 * Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (Firebase Dynamic Links; see
 * DynamicLink.Builder.buildShortDynamicLink): the short link.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
