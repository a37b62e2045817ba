package ibmi;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import com.ibm.as400.access.QSYSObjectPathName;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;

/**
 * Stand-in for an IBM i's libraries: a folder with one sub-folder per library and one file per object,
 * named OBJECT.TYPE, whose first line is the object's text description.
 */
public class ObjectStore {

	private final Path root;

	public ObjectStore(Path root) {
		this.root = root;
	}

	public boolean hasLibrary(String library) {
		return Files.isDirectory(root.resolve(library));
	}

	public boolean exists(String library, String name, String type) {
		return Files.isRegularFile(path(library, name, type));
	}

	private Path path(String library, String name, String type) {
		return root.resolve(library).resolve(name + "." + type);
	}

	/** The object's lines, or null when it does not exist. */
	public List<String> lines(String library, String name, String type) {
		try {
			return exists(library, name, type) ? Files.readAllLines(path(library, name, type)) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String description(IRemoteObject object) {
		QSYSObjectPathName path = new QSYSObjectPathName(object.getPath());
		List<String> lines = lines(path.getLibraryName(), path.getObjectName(), path.getObjectType());
		return lines == null || lines.isEmpty() ? "" : lines.get(0);
	}

	/** Every object of a known type, by library and name. */
	public List<RemoteObject> objects(IConnection connection) throws IOException {
		List<RemoteObject> objects = new ArrayList<>();
		try (Stream<Path> files = Files.walk(root, 2)) {
			files.filter(Files::isRegularFile).sorted().forEach(file -> {
				String[] name = file.getFileName().toString().split("\\.");
				for (IRemoteObject.Type type : IRemoteObject.Type.values()) {
					if (type.ibmiType.equals(name[name.length - 1])) {
						objects.add(new RemoteObject(file.getParent().getFileName().toString(), name[0], type, connection));
					}
				}
			});
		}
		return objects;
	}
}
