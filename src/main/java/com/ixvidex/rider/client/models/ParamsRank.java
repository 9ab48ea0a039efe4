package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * Parameters (p) of a Rank queue message.
 * Nothing reads its keys yet, so they are all skipped when it is mapped.
 */
@IgnoreExtraProperties
public class ParamsRank {

}
