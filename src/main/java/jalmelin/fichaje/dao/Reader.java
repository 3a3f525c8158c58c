package jalmelin.fichaje.dao;

/**
 * An NFC reader at work. The tag id read from it, as upper-case hex, is its mac. Field names are
 * the JSON names of the server's reader list.
 */
public class Reader {

    private int id;
    private String mac;
    private String label;
    private int type;

    public Reader(int id, String mac, String label, int type) {
        this.id = id;
        this.mac = mac;
        this.label = label;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMac() {
        return mac;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }
}
