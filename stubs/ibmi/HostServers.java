/*
 * The servers answer only the request ids listed in their switches; a connection that sends any
 * other id is closed without a reply. The command server runs only ADDLIBLE, so every other CL
 * command ends with CPD0030, where the real host server would run it.
 */
package ibmi;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an IBM i: its sign-on and remote command host servers on loopback, answering what the
 * real JTOpen sends for the plug-in. Each command connection is one job with its own QTEMP and library
 * list; the objects come from an {@link ObjectStore}; any password is accepted.
 */
public class HostServers implements Closeable {

	static final Charset EBCDIC = Charset.forName("IBM037");

	private final ObjectStore store;
	private final ServerSocket signon;
	private final ServerSocket command;
	private final AtomicInteger jobNumbers = new AtomicInteger(123456);

	/** Port 0 takes any free port. */
	public HostServers(ObjectStore store, int signonPort, int commandPort) throws IOException {
		this.store = store;
		InetAddress localhost = InetAddress.getByName("localhost");
		signon = new ServerSocket(signonPort, 50, localhost);
		command = new ServerSocket(commandPort, 50, localhost);
		accept(signon, false);
		accept(command, true);
	}

	public int signonPort() {
		return signon.getLocalPort();
	}

	public int commandPort() {
		return command.getLocalPort();
	}

	public ObjectStore store() {
		return store;
	}

	@Override
	public void close() throws IOException {
		signon.close();
		command.close();
	}

	private void accept(ServerSocket server, boolean isCommand) {
		daemon(() -> {
			while (!server.isClosed()) {
				Socket socket = server.accept();
				daemon(() -> serve(socket, isCommand ? new Job(jobNumbers.getAndIncrement()) : null));
			}
			return null;
		});
	}

	private static void daemon(Callable<Void> body) {
		Thread thread = new Thread(() -> {
			try {
				body.call();
			} catch (Exception e) {
				// a closed socket ends the thread
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/** Answers one connection's frames in arrival order; a null answer (end job) closes it. */
	private Void serve(Socket socket, Job job) throws IOException {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			while (true) {
				int length = in.readInt();
				ByteBuffer request = ByteBuffer.allocate(length).putInt(length);
				in.readFully(request.array(), 4, length - 4);
				int id = request.getShort(18) & 0xFFFF;
				byte[] body = job == null ? signon(id) : job.answer(id, request);
				if (body == null) {
					return null;
				}
				ByteBuffer reply = ByteBuffer.allocate(20 + body.length).putInt(20 + body.length).putShort((short) 0)
						.putShort(request.getShort(6)).putInt(0).putInt(request.getInt(12)).putShort((short) 0)
						.putShort((short) (id + (id < 0x7000 ? 0x7000 : 0x8000))).put(body);
				out.write(reply.array());
				out.flush();
			}
		}
	}

	private static byte[] signon(int id) throws IOException {
		Body body = new Body();
		switch (id) {
			case 0x7003: // exchange attributes: VRM, level, seed, password level 2 (SHA-1)
				body.writeInt(0);
				body.item(0x1101, ByteBuffer.allocate(4).putInt(0x00070500).array());
				body.item(0x1102, new byte[] { 0, 10 });
				// This seed is fixed, whereas the real server sends a new random seed on each
				// connection.
				body.item(0x1103, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
				body.item(0x1119, new byte[] { 2 });
				return body.bytes();
			case 0x7004: // sign-on information: the server CCSID
				body.writeInt(0);
				body.item(0x1114, ByteBuffer.allocate(4).putInt(37).array());
				return body.bytes();
			default:
				return null;
		}
	}

	/** A reply body with LL/CP items. */
	static class Body extends DataOutputStream {

		Body() {
			super(new ByteArrayOutputStream());
		}

		void item(int codePoint, byte[] data) throws IOException {
			writeInt(6 + data.length);
			writeShort(codePoint);
			write(data);
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	/** An escape message that ends a command or a program call. */
	static class Escape extends RuntimeException {

		private static final long serialVersionUID = 1L;

		final String id;

		Escape(String id, String text) {
			super(text);
			this.id = id;
		}
	}

	static String text(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, EBCDIC).trim();
	}

	static void put(byte[] bytes, int offset, String text, int length) {
		byte[] value = String.format("%-" + length + "s", text).getBytes(EBCDIC);
		System.arraycopy(value, 0, bytes, offset, length);
	}

	/** One server job: its QTEMP user spaces and its user library list. */
	class Job {

		final int number;
		final List<String> libraryList = new ArrayList<>(Arrays.asList("QGPL", "QTEMP"));
		final Map<String, byte[]> qtemp = new HashMap<>();

		Job(int number) {
			this.number = number;
		}

		byte[] answer(int id, ByteBuffer request) throws IOException {
			Body body = new Body();
			switch (id) {
				case 0x7001: // exchange random seeds
					body.writeInt(0);
					// This seed is fixed as well, where the real server answers with a random one.
					body.writeLong(0x0102030405060708L);
					return body.bytes();
				case 0x7002: // start server: the job name, number/user/name
					body.writeInt(0);
					body.item(0x111F, concat(37, number + "/QUSER/QZRCSRVS"));
					return body.bytes();
				case 0x1001: // exchange attributes: CCSID 37, NLV 2924, V7R5M0, datastream level 10
					body.writeShort(0);
					body.writeInt(37);
					body.write("2924".getBytes(EBCDIC));
					body.writeInt(0x00070500);
					body.writeShort(10);
					return body.bytes();
				case 0x1002:
					return runCommand(request);
				case 0x1003:
					return callProgram(request);
				default:
					return null;
			}
		}

		private byte[] concat(int ccsid, String text) {
			byte[] chars = text.getBytes(EBCDIC);
			return ByteBuffer.allocate(4 + chars.length).putInt(ccsid).put(chars).array();
		}

		private byte[] runCommand(ByteBuffer request) throws IOException {
			int length = request.getInt(21);
			String command = new String(request.array(), 31, length - 10, StandardCharsets.UTF_16BE).trim();
			String[] words = command.split("\\s+");
			try {
				if (!words[0].equalsIgnoreCase("ADDLIBLE") || words.length < 2) {
					throw new Escape("CPD0030", "Command " + words[0] + " in library *LIBL not found.");
				}
				String library = words[1].toUpperCase();
				if (!store.hasLibrary(library)) {
					throw new Escape("CPF2110", "Library " + library + " not found.");
				}
				if (!libraryList.contains(library)) {
					libraryList.add(library);
				}
				return new byte[4];
			} catch (Escape e) {
				return failure(0x0400, e);
			}
		}

		private byte[] callProgram(ByteBuffer request) throws IOException {
			byte[] frame = request.array();
			String program = text(frame, 20, 10);
			String library = text(frame, 30, 10);
			int count = request.getShort(41);
			byte[][] values = new byte[count][];
			int[] usages = new int[count];
			for (int i = 0, position = 43; i < count; i++) {
				int length = request.getInt(position);
				values[i] = new byte[request.getInt(position + 6)];
				usages[i] = request.getShort(position + 10);
				if (usages[i] == 21 || usages[i] == 23) {
					decompress(frame, position + 12, position + length, values[i]);
				} else {
					System.arraycopy(frame, position + 12, values[i], 0, length - 12);
				}
				position += length;
			}
			try {
				call(library, program, values);
			} catch (RuntimeException e) {
				return failure(0x0501, e instanceof Escape ? (Escape) e : new Escape("CPF9999", "Function check. " + e));
			}
			Body body = new Body();
			body.writeInt(0);
			for (int i = 0; i < count; i++) {
				if (usages[i] == 22 || usages[i] == 13 || usages[i] == 33 || usages[i] == 23) {
					body.writeInt(12 + values[i].length);
					body.writeShort(0x1103);
					body.writeInt(values[i].length);
					body.writeShort(2);
					body.write(values[i]);
				}
			}
			return body.bytes();
		}

		/** RLE: 1B 1B is one 1B byte, 1B b1 b2 hi lo is the pair b1 b2 repeated hi*256+lo times. */
		private void decompress(byte[] data, int from, int to, byte[] value) {
			int out = 0;
			for (int i = from; i < to;) {
				if (data[i] != 0x1B) {
					value[out++] = data[i++];
				} else if (data[i + 1] == 0x1B) {
					value[out++] = 0x1B;
					i += 2;
				} else {
					int times = ((data[i + 3] & 0xFF) << 8) | (data[i + 4] & 0xFF);
					for (int n = 0; n < times; n++) {
						value[out++] = data[i + 1];
						value[out++] = data[i + 2];
					}
					i += 5;
				}
			}
		}

		private void call(String library, String program, byte[][] values) {
			String name = values.length > 0 && values[0].length >= 10 ? text(values[0], 0, 10) : "";
			switch (library + "/" + program) {
				case "QSYS/QUSCRTUS":
					// Only the size parameter is used: the new space starts zero-filled instead of
					// filled with the initial value byte the real API takes.
					qtemp.put(name, new byte[ByteBuffer.wrap(values[2]).getInt()]);
					return;
				case "QSYS/QUSRTVUS":
					byte[] space = space(name);
					int start = ByteBuffer.wrap(values[1]).getInt() - 1;
					System.arraycopy(space, start, values[3], 0, Math.min(values[3].length, space.length - start));
					return;
				case "QSYS/QUSDLTUS":
					space(name);
					qtemp.remove(name);
					return;
				case "QSYS/QUSRJOBI":
					jobInformation(values[0]);
					return;
				case "QSYS/QGYOLOBJ":
					listObjects(values);
					return;
				// Closing a list does nothing here, since listObjects keeps no open list to close.
				case "QSYS/QGYCLST":
					return;
				default:
					if (!store.exists(library, program, "PGM")) {
						throw new Escape("CPF9811", "Program " + program + " in library " + library + " not found.");
					}
					// Any other program that exists in the store runs as the RPGUnit runner,
					// whatever its name, where the real system would run that program.
					new Runner(store, this).run(library, program, values);
			}
		}

		byte[] space(String name) {
			byte[] space = qtemp.get(name);
			if (space == null) {
				throw new Escape("CPF9801", "Object " + name + " in library QTEMP not found.");
			}
			return space;
		}

		/** JOBI0700: the job's name, user and number, then its user library list. */
		private void jobInformation(byte[] receiver) {
			put(receiver, 8, "QZRCSRVS", 10);
			put(receiver, 18, "QUSER", 10);
			put(receiver, 28, String.valueOf(number), 6);
			put(receiver, 50, "*ACTIVE", 10);
			put(receiver, 60, "B", 1);
			ByteBuffer.wrap(receiver).putInt(76, libraryList.size());
			for (int i = 0; i < libraryList.size(); i++) {
				put(receiver, 80 + 11 * i, libraryList.get(i), 11);
			}
		}

		/** Opens a list of the one object named, complete at once: 1 record when it exists, else 0. */
		private void listObjects(byte[][] values) {
			String object = text(values[5], 0, 10);
			String library = text(values[5], 10, 10);
			String type = text(values[6], 1, 9);
			byte[] info = values[2];
			// The list is always reported complete at once, and only the list information is
			// filled; no record data is written for the found object.
			ByteBuffer.wrap(info).putInt(0, store.exists(library, object, type) ? 1 : 0).putInt(8, 1).putInt(12, 36);
			put(info, 16, "C1250101120000", 14);
			put(info, 30, "2", 1);
		}

		private byte[] failure(int returnCode, Escape escape) throws IOException {
			byte[] text = escape.getMessage().getBytes(EBCDIC);
			Body body = new Body();
			body.writeShort(returnCode);
			body.writeShort(1);
			body.writeInt(41 + text.length);
			body.writeShort(0x1102);
			body.write(escape.id.getBytes(EBCDIC));
			body.write("15".getBytes(EBCDIC));
			body.writeShort(40);
			body.write(String.format("%-10s%-10s", "QCPFMSG", "QSYS").getBytes(EBCDIC));
			body.writeShort(0);
			body.writeShort(text.length);
			body.write(text);
			return body.bytes();
		}
	}
}
