/* Stand-in for the clusterware database library's credentials holder (outside library, not served by any registry).
 * The engine keeps the user, password and role that the request gives in it. */
package oracle.ops.mgmt.database;

public class Credentials {

    private String _user;
    private String _password;
    private String _role;

    public Credentials() {
    }

    public Credentials(String user, String password, String role) {
        _user = user;
        _password = password;
        _role = role;
    }

    public String getUser() {
        return _user;
    }

    public String getPassword() {
        return _password;
    }

    public String getRole() {
        return _role;
    }
}
