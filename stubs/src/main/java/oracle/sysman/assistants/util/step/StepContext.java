/* Stand-in for the assistants utility library's step context (outside library, not served by any registry). */
package oracle.sysman.assistants.util.step;

import oracle.sysman.assistants.util.attributes.CommonAttributes;

/**
 * What a step works on: an instance (SID) of an software home, the nodes, and the common attributes.
 */
public class StepContext {

    private String _sid;
    private String _oracleHome;
    private String[] _nodeList;
    private CommonAttributes _attrs;

    public StepContext(String sid, String oracleHome, String[] nodeList, CommonAttributes attrs) {
        _sid = sid;
        _oracleHome = oracleHome;
        _nodeList = nodeList;
        _attrs = attrs;
    }

    public String getSid() {
        return _sid;
    }

    public String getOracleHome() {
        return _oracleHome;
    }

    public String[] getNodeList() {
        return _nodeList;
    }

    public CommonAttributes getCommonAttributes() {
        return _attrs;
    }
}
