package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Coordinates (c) of an OrderJob.
 * Nothing reads its keys yet, so they are all skipped when it is mapped.
 */
@IgnoreExtraProperties
public class Coords {

}
