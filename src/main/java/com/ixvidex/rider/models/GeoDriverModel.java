package com.ixvidex.rider.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * The driver's geolocation nested under assigned_driver. Nothing reads its keys yet, so they are
 * all skipped when it is mapped.
 */
@IgnoreExtraProperties
public class GeoDriverModel {

}
