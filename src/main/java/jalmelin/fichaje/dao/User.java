package jalmelin.fichaje.dao;

/**
 * Credentials sent to the server: the employee id with either the password (login) or the token
 * of a stored employee. Field names are the JSON names.
 */
public class User {

    private String IDEmpleado;
    private String password;
    private String token;

    public User(String IDEmpleado, String password, String token) {
        this.IDEmpleado = IDEmpleado;
        this.password = password;
        this.token = token;
    }
}
