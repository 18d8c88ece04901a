/*
 * Base class for a named request that owns an ordered list of steps and drives them together.
 * execute runs the steps one after another, toXML and toText join each step's output in list
 * order, and setCaller pushes the requester name into every step. The static strings name the
 * request kinds and installation options.
 */
package oracle.sysman.assistants.rconfig.engine;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.ops.mgmt.trace.Trace;
import oracle.sysman.assistants.rconfig.RConfigException;
import oracle.sysman.assistants.rconfig.util.XMLHelper;

/*
  The Request object holds one or more steps. If a single step fails, the rest are aborted
*/
public abstract class Request
{

  /**
   * List order is both the execution order and the order of the XML and text output.
   */
  protected List _steps = new LinkedList();
  protected Step _step = null;
  private   String _requestName = null;
  /**
   * Copied into each step by setCaller.
   */
  private   String _requester = null;

  public Request( String name ) {
     _requestName = name;
  }



  public List getSteps()
  {
    return _steps;
  }


  //Runs the steps in order, stopping at the first one that does not succeed
  public boolean execute(boolean bThrowException) throws RConfigException
  {
    List steps = getSteps();

    for( Iterator iter = steps.iterator(); iter.hasNext(); ) {

      Step step = (Step)iter.next();

      // bThrowException is passed through unchanged; what it does is decided by each Step.
      String result = step.execute( bThrowException );

      // The comparison ignores case, so "success" in any casing counts. An empty step list returns
      // true.
      if( !result.equalsIgnoreCase(Step.SUCCESS) )
        return false;

    }

    return true;
  }

  public String toXML()
  {
    StringBuffer buf = new StringBuffer( 8192 );

    buf = buf.append( "  " + XMLHelper.createStartNode( _requestName )  );

    List steps = getSteps();

    if( steps != null ) {

      for( Iterator iter = steps.iterator(); iter.hasNext(); ) {

        Step step = (Step)iter.next();

        buf.append( step.toXML() );

      }

    }

    buf = buf.append( "  " + XMLHelper.createEndNode( _requestName )  );

    // Trimming drops the two leading spaces added before the opening tag and any trailing
    // whitespace.
    return buf.toString().trim();

  }

  public String toText()
  {
    StringBuffer buf = new StringBuffer( 8192 );

    Trace.out("Appending toText for each step" );
    List steps = getSteps();

    Trace.out("steps.size="+steps.size());

    if( steps != null ) {

      for( Iterator iter = steps.iterator(); iter.hasNext(); ) {

        Step step = (Step)iter.next();

	// toText is called twice per step, once for the trace and once for the buffer.
	Trace.out( "Step.toText()="+step.toText() );
	
        buf.append( step.toText() );

      }

    }

    return buf.toString().trim();
  }

  public String  getName()
  {
    return _requestName;
  }

  /**
   * Only steps already in the list receive the requester; steps added afterwards do not.
   */
  public void setCaller( String requester )
  {
    _requester = requester;

    List steps = getSteps();

    for( Iterator iter = steps.iterator(); iter.hasNext(); ) {

       Step step = (Step)iter.next();

      step.setRequester( _requester );
    }
  }


  /**
   * Request names; toXML uses the request's name as its enclosing element.
   */
  public static final String RAC_CONVERSION = "ConvertToRAC";
  public static final String ADD_INSTANCE = "AddInstanceToRAC";
  public static final String DELETE_INSTANCE = "DeleteInstanceFromRAC";
  public static final String ASMRAC_CONVERSION = "ConvertToClusteredASM";

  public static final String ASM = "ASM";
  public static final String GRIDCONTROL = "GRIDCONTROL";
  public static final String DBCONTROL = "DBCONTROL";

  public static final String STANDALONE = "STANDALONE";  // Standalone installation
}
