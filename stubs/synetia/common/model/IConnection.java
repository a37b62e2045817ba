package synetia.common.model;

import com.ibm.as400.access.AS400;

/**
 * Stand-in for the host IDE's API: a connection to an IBM i.
 */
public interface IConnection {

	AS400 getSystem();

	String getName();
}
