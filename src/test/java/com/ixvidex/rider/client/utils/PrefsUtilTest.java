/*
 * Robolectric tests of PrefsUtil on the test application's context, checking the defaults that
 * unset values read back as and how a stored global notice is overwritten.
 */
package com.ixvidex.rider.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvidex.rider.client.models.GlobalNotificationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsUtilTest {

    @Test
    public void unsetValuesGiveTheirDefaultsAndANullTitleIsRemoved() {
        PrefsUtil prefs = new PrefsUtil(RuntimeEnvironment.getApplication());
        // An unset interval reads as 30 and unset strings read as "".
        assertEquals(30, prefs.getSeconds());
        assertEquals("", prefs.getTrip());
        GlobalNotificationModel unset = prefs.getGlobalNotification();
        assertFalse(unset.isNotification());
        assertEquals("", unset.getMessage());
        assertEquals("", unset.getTitle());

        // The constructor takes (flag, message, title), going by the assertions below.
        prefs.updateGlobalNotification(new GlobalNotificationModel(true, "Aviso", "Titulo"));
        // A null title does not keep the earlier "Titulo": the title reads back as "" while the
        // message becomes "Otro".
        prefs.updateGlobalNotification(new GlobalNotificationModel(true, "Otro", null));
        GlobalNotificationModel stored = prefs.getGlobalNotification();
        assertTrue(stored.isNotification());
        assertEquals("Otro", stored.getMessage());
        assertEquals("", stored.getTitle());
    }

    @Test
    public void latitudeAndLongitudeKeepTheirOwnValues() {
        PrefsUtil prefs = new PrefsUtil(RuntimeEnvironment.getApplication());
        // The two keys are written in turn, so if they shared a stored value the longitude write
        // would overwrite the latitude.
        prefs.putString(ConstantsUtil.PREFS_LATITUDE, "-31.53");
        prefs.putString(ConstantsUtil.PREFS_LONGITUDE, "-68.53");
        assertEquals("-31.53", prefs.getString(ConstantsUtil.PREFS_LATITUDE));
        assertEquals("-68.53", prefs.getString(ConstantsUtil.PREFS_LONGITUDE));
    }
}
