/*
 * Holds one object's library, name, type and connection, and builds its IFS path with
 * QSYSObjectPathName.
 */
package ibmi;

import com.ibm.as400.access.QSYSObjectPathName;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;

/**
 * Stand-in for the host IDE's remote object: one object of the stand-in IBM i's store.
 */
public class RemoteObject implements IRemoteObject {

	private final String library;
	private final String name;
	private final Type type;
	private final IConnection connection;

	public RemoteObject(String library, String name, Type type, IConnection connection) {
		this.library = library;
		this.name = name;
		this.type = type;
		this.connection = connection;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getPath() {
		return QSYSObjectPathName.toPath(library, name, type.ibmiType);
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public IConnection getConnection() {
		return connection;
	}

	@Override
	public String toString() {
		return library + "/" + name;
	}
}
