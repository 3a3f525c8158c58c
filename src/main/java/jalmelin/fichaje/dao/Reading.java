package jalmelin.fichaje.dao;

/**
 * One clock-in of an employee on a reader. The date is CET time as "dd-MM-yyyy HH:mm:ss"; a
 * pending reading is not yet sent to the server. Field names are the JSON names sent on sync.
 */
public class Reading {

    private int id;
    private String user;
    private int readerId;
    private String date;
    private boolean pending;

    public Reading(String user, int readerId, String date, boolean pending) {
        this.user = user;
        this.readerId = readerId;
        this.date = date;
        this.pending = pending;
    }

    public Reading(int id, String user, int readerId, String date, boolean pending) {
        this(user, readerId, date, pending);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUser() {
        return user;
    }

    public int getReaderId() {
        return readerId;
    }

    public String getDate() {
        return date;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /** The reading's day as "yyyyMMdd", taken from its date */
    public String getDay() {
        return date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2);
    }
}
