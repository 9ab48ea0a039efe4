/*
 * Holds one chat message in public fields, which the mapper reads and writes directly without
 * accessors.
 */
package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class Messages implements Serializable
{
    public String message;
    public String name;
    public String token;
    public double timeStamp;

    public Messages()
    {

    }

    public Messages(String message, String name, String token)
    {
        this.message = message;
        this.name = name;
        this.token = token;
        // Stamps the current epoch milliseconds as a double. For example, 1500 ms becomes 1500.0,
        // and such values stay exact in a double.
        this.timeStamp = System.currentTimeMillis();
    }

}
