package ibmi;

import com.ibm.as400.access.AS400;

import synetia.common.model.IConnection;

/**
 * Stand-in for the host IDE's connection: an AS400 on the stand-in IBM i's ports. The settings
 * ibmi.system, ibmi.user and ibmi.password give its system name, user and password.
 */
public class Connection implements IConnection {

	private final AS400 system;

	public Connection(HostServers servers) throws Exception {
		system = new AS400(System.getProperty("ibmi.system", "localhost"), System.getProperty("ibmi.user", "RPGDEV"),
				System.getProperty("ibmi.password", "rpgdev").toCharArray());
		system.setGuiAvailable(false);
		system.setServicePort(AS400.SIGNON, servers.signonPort());
		system.setServicePort(AS400.COMMAND, servers.commandPort());
	}

	@Override
	public AS400 getSystem() {
		return system;
	}

	@Override
	public String getName() {
		return system.getSystemName();
	}
}
