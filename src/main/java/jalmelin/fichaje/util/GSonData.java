package jalmelin.fichaje.util;

import jalmelin.fichaje.dao.Reader;

import java.util.List;

/**
 * The server's JSON answer: the command it answers, an error or a warning, and the reader list of
 * getReaders.
 */
public class GSonData {

    private String cmd;
    private String error;
    private String warning;
    private List<Reader> readers;

    public String getCmd() {
        return cmd;
    }

    public String getError() {
        return error;
    }

    public String getWarning() {
        return warning;
    }

    public List<Reader> getReaders() {
        return readers;
    }
}
