/* Stand-in for the assistants utility library's common database attributes (outside library, not served by any registry). */
package oracle.sysman.assistants.util.attributes;

import java.io.File;

/**
 * Attributes shared by the steps that work on one database of one software home.
 */
public class CommonAttributes {

    public static final String SYSDBA_USER_NAME = "SYS";

    public static final String FILE_SEPARATOR = File.separator;

    private String _oracleHome;
    private DBIdentificationAttributes _dbAttrs;
    private String _passwordFile = null;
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
            s = s.replace("%ORACLE_HOME%", _oracleHome);
        String sid = _dbAttrs == null ? null : _dbAttrs.getSid();
        if (sid != null)
            s = s.replace("%ORACLE_SID%", sid);
        return s;
    }

    /** Nothing in the stand-ins depends on the cluster flag. */
    public void setOPS(boolean b) {
    }

    public void setPasswordFile(String f) {
        _passwordFile = f;
    }

    public String getPasswordFile() {
        return _passwordFile;
    }

    /** The stand-in instances need no password. */
    public void setPassword(String user, String password) {
    }

    public OPSAttributes getOPSAttributes() {
        return _opsAttrs;
    }
}
