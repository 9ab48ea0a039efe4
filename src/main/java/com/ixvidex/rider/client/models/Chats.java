/*
 * Describes one conversation between two parties as ten bean properties: a name, id, token and
 * photo for each side, plus the last message text and a numeric time stamp. The mapper fills it
 * through the setters and reads it through the getters. Because it is Serializable, any field type
 * added later must also be serializable, or Java serialization of a Chats fails.
 */
package com.ixvidex.rider.client.models;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

/**
 * Stored keys with no matching property are skipped during mapping, so extra fields on the server
 * do not stop a read.
 */
@IgnoreExtraProperties
public class Chats implements Serializable
{
    private String nameUser;
    private String nameDriver;
    private String idUser;
    private String idDriver;
    private String lastMessage;
    /**
     * A primitive double, so it reads 0.0 when the snapshot has no such key, because it cannot be
     * null.
     */
    private double timeStamp;
    /**
     * The user token and the driver token are independent strings, and each is null until set, so
     * a reader must handle a missing one.
     */
    private String tokenUser;
    private String tokenDriver;
    private String photoUser;
    private String photoDriver;

    public String getNameUser()
    {
        return nameUser;
    }

    public void setNameUser(String nameUser)
    {
        this.nameUser = nameUser;
    }

    public String getNameDriver()
    {
        return nameDriver;
    }

    public void setNameDriver(String nameDriver)
    {
        this.nameDriver = nameDriver;
    }

    public String getIdUser()
    {
        return idUser;
    }

    public void setIdUser(String idUser)
    {
        this.idUser = idUser;
    }

    public String getIdDriver()
    {
        return idDriver;
    }

    public void setIdDriver(String idDriver)
    {
        this.idDriver = idDriver;
    }

    public String getLastMessage()
    {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage)
    {
        this.lastMessage = lastMessage;
    }

    public double getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(double timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public String getTokenUser()
    {
        return tokenUser;
    }

    public void setTokenUser(String tokenUser)
    {
        this.tokenUser = tokenUser;
    }

    public String getTokenDriver()
    {
        return tokenDriver;
    }

    public void setTokenDriver(String tokenDriver)
    {
        this.tokenDriver = tokenDriver;
    }

    public String getPhotoUser()
    {
        return photoUser;
    }

    public void setPhotoUser(String photoUser)
    {
        this.photoUser = photoUser;
    }

    public String getPhotoDriver()
    {
        return photoDriver;
    }

    public void setPhotoDriver(String photoDriver)
    {
        this.photoDriver = photoDriver;
    }
}
