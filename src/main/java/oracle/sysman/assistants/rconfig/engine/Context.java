/*
 * Builds the step context the utility library needs to reach an instance: its SID and home, and
 * for the database form also the node list and the SYSDBA password.
 */
package oracle.sysman.assistants.rconfig.engine;

import oracle.sysman.assistants.util.attributes.CommonAttributes;
import oracle.sysman.assistants.util.step.StepContext;

/**
 * What the utility library needs to reach an instance: its SID, home, nodes and attributes.
 */
public class Context extends StepContext
{
  public Context(ASMInstance asminstance)
  {
    super(asminstance.getName(), asminstance.getOraHome().getHome(), null,
          new CommonAttributes(asminstance.getOraHome().getHome(), null));
  }

  public Context(Instance instance, String[] nodeList) throws InvalidConfigurationException
  {
    super(instance.getName(), instance.getOraHome().getHome(), nodeList,
          new CommonAttributes(instance.getOraHome().getHome(), null));
    // getCredentials throws InvalidConfigurationException when the instance has no credentials, so
    // this form fails instead of building a context without a password.
    getCommonAttributes().setPassword(CommonAttributes.SYSDBA_USER_NAME,
                                      instance.getCredentials().getPassword());
  }
}
