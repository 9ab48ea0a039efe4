package com.ixvidex.rider.client.models;

/**
 * A message of the legacy driver chat under message/<owner>/<other>/<key>. The getter names fix the
 * keys: id (the sender's uid), m (the text), to (the recipient's uid), name (the sender's display
 * name), type (the sender's kind of conversation) and read.
 */
public class Mensaje {

    private String id;
    private String m;
    private String to;
    private String name;
    private String type;
    private boolean read;

    /**
     * Needed for mapping alongside the other constructors.
     */
    public Mensaje()
    {

    }

    /**
     * The sender's own copy: only the uid, the text and the read flag.
     */
    public Mensaje(String id, String m, boolean read)
    {
        this.id = id;
        this.m = m;
        this.read = read;
    }

    /**
     * The recipient's copy, which also names the recipient, the sender and the conversation type.
     */
    public Mensaje(String id, String m, String to, String name, String type, boolean read)
    {
        this.id = id;
        this.m = m;
        this.to = to;
        this.name = name;
        this.type = type;
        this.read = read;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
