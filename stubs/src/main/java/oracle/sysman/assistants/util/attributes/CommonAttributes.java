/* Stand-in for the assistants utility library's common database attributes (outside library, not served by any registry). */
package oracle.sysman.assistants.util.attributes;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Attributes shared by the steps that work on one database of one software home.
 */
public class CommonAttributes {

    public static final String SYSDBA_USER_NAME = "SYS";

    public static final String FILE_SEPARATOR = File.separator;

    private String _oracleHome;
    private DBIdentificationAttributes _dbAttrs;
    private boolean _ops = false;
    private String _passwordFile = null;
    private Map _passwords = new HashMap();
    private OPSAttributes _opsAttrs = new OPSAttributes();

    public CommonAttributes(String oracleHome, DBIdentificationAttributes dbAttrs) {
        _oracleHome = oracleHome;
        _dbAttrs = dbAttrs;
    }

    /** Replaces %ORACLE_HOME% and %ORACLE_SID% (when the SID is known). */
    public String replaceVariables(String s) {
        if (s == null)
            return null;
        if (_oracleHome != null)
            s = replace(s, "%ORACLE_HOME%", _oracleHome);
        String sid = _dbAttrs == null ? null : _dbAttrs.getSid();
        if (sid != null)
            s = replace(s, "%ORACLE_SID%", sid);
        return s;
    }

    public void setOPS(boolean b) {
        _ops = b;
    }

    public void setPasswordFile(String f) {
        _passwordFile = f;
    }

    public String getPasswordFile() {
        return _passwordFile;
    }

    public void setPassword(String user, String password) {
        _passwords.put(user == null ? null : user.toUpperCase(), password);
    }

    public OPSAttributes getOPSAttributes() {
        return _opsAttrs;
    }

    private static String replace(String s, String what, String with) {
        StringBuffer b = new StringBuffer();
        int from = 0;
        int at;
        while ((at = s.indexOf(what, from)) >= 0) {
            b.append(s.substring(from, at)).append(with);
            from = at + what.length();
        }
        return b.append(s.substring(from)).toString();
    }
}
