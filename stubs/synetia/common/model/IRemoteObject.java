package synetia.common.model;

/**
 * Stand-in for the host IDE's API: an object on an IBM i.
 */
public interface IRemoteObject {

	/** The object kinds, each with its IBM i type. */
	enum Type {
		serviceprogram("SRVPGM"), program("PGM"), jobdescription("JOBD"), file("FILE");

		public final String ibmiType;

		Type(String ibmiType) {
			this.ibmiType = ibmiType;
		}
	}

	String getName();

	/** IFS path, such as /QSYS.LIB/MYLIB.LIB/TESTCALC.SRVPGM */
	String getPath();

	Type getType();

	IConnection getConnection();
}
