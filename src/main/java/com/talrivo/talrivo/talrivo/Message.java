/*
 * Holds one message's fields; InboxActivity fills it from the server's JSON, and the three flags
 * start false.
 */
package com.talrivo.talrivo.talrivo;

public class Message {

    public String id;
    public String originator;
    public String recipient;
    public String messageText;
    public boolean sent_deleted = false;
    public boolean deleted = false;
    public boolean opened = false;
    public String date_time;
}
