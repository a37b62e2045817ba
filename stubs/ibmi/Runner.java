package ibmi;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ibmi.HostServers.Escape;
import ibmi.HostServers.Job;

/**
 * Stand-in for the RPGUnit test case runner on an IBM i: runs a test service program of the object
 * store, whose lines after the description are its test procedures
 * (NAME STATUS ASSERTIONS TIME [MESSAGE...]), each followed by its indented call stack
 * (PROGRAM PROGRAM-LIBRARY MODULE MODULE-LIBRARY STATEMENT PROCEDURE), and writes the results into
 * the user space named by the caller. Parameters: return code, user space, service program,
 * procedures, state, level, output, library list, job description, RPGUnit tests.
 */
class Runner {

	private static final int HEADER = 52;
	private static final int TEST_CASE = 1168;

	private final ObjectStore store;
	private final Job job;

	Runner(ObjectStore store, Job job) {
		this.store = store;
		this.job = job;
	}

	void run(String library, String program, byte[][] values) {
		ByteBuffer space = ByteBuffer.wrap(job.space(HostServers.text(values[1], 0, 10)));
		String testName = HostServers.text(values[2], 0, 10);
		String testLibrary = HostServers.text(values[2], 10, 10);
		List<String> lines = store.lines(testLibrary, testName, "SRVPGM");
		if (lines == null) {
			throw new Escape("CPF9801", "Object " + testName + " in library " + testLibrary + " not found.");
		}
		checkJobDescription(values[7], values[8]);

		int runs = 0, assertions = 0, failures = 0, errors = 0, position = HEADER, testCase = 0;
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) {
				continue;
			}
			if (Character.isWhitespace(line.charAt(0))) {
				position = callStackEntry(space, testCase, position, line.trim().split("\\s+"));
				continue;
			}
			String[] words = line.trim().split("\\s+", 5);
			position = closeCallStack(space, testCase, library, program, position);
			testCase = position;
			runs++;
			assertions += Integer.parseInt(words[2]);
			failures += words[1].equals("F") ? 1 : 0;
			errors += words[1].equals("E") ? 1 : 0;
			byte[] name = words[0].getBytes(HostServers.EBCDIC);
			byte[] message = (words.length > 4 ? words[4] : "").getBytes(HostServers.EBCDIC);
			space.put(testCase + 4, words[1].getBytes(HostServers.EBCDIC)[0]).putInt(testCase + 16, Integer.parseInt(words[2]))
					.putShort(testCase + 32, (short) name.length).putShort(testCase + 34, (short) message.length)
					.put(testCase + 36, name).put(testCase + 136, message).putLong(testCase + 1160, Long.parseLong(words[3]))
					.putInt(testCase + 24, testCase + TEST_CASE);
			position = testCase + TEST_CASE;
		}
		position = closeCallStack(space, testCase, library, program, position);
		space.putInt(0, position).putInt(28, runs).putInt(32, assertions).putInt(36, failures).putInt(40, errors)
				.putInt(44, HEADER).putInt(48, runs);
		ByteBuffer.wrap(values[0]).putInt(failures + errors > 0 ? -1 : 0);
	}

	/** A job description qualified with *LIBL is looked up through the passed library list. */
	private void checkJobDescription(byte[] libraryList, byte[] jobDescription) {
		String name = HostServers.text(jobDescription, 0, 10);
		String library = HostServers.text(jobDescription, 10, 10);
		List<String> libraries = List.of(library);
		if (library.equals("*LIBL")) {
			libraries = new ArrayList<>();
			for (int i = 0; i < ByteBuffer.wrap(libraryList).getShort(); i++) {
				libraries.add(HostServers.text(libraryList, 2 + 10 * i, 10));
			}
		}
		for (String candidate : libraries) {
			if (store.exists(candidate, name, "JOBD")) {
				return;
			}
		}
		throw new Escape("CPF9801", "Object " + name + " in library " + library + " not found.");
	}

	/** Ends the test case's chain of call stack entries and its link to the next test case. */
	private int closeCallStack(ByteBuffer space, int testCase, String library, String program, int position) {
		if (testCase == 0) {
			return position;
		}
		if (space.get(testCase + 4) != "S".getBytes(HostServers.EBCDIC)[0]) {
			position = callStackEntry(space, testCase, position, program, library, program, library, "0", program);
		}
		space.putInt(testCase + 28, position);
		return position;
	}

	/** Fields: program, program library, module, module library, statement, procedure. */
	private int callStackEntry(ByteBuffer space, int testCase, int position, String... fields) {
		byte[] entry = new byte[68];
		for (int i = 0; i < 5; i++) {
			HostServers.put(entry, 10 * i, fields[i], 10);
		}
		byte[] procedure = fields[5].getBytes(HostServers.EBCDIC);
		int next = position + entry.length + procedure.length;
		space.put(position, entry).putInt(position + 54, next).putShort(position + 66, (short) procedure.length)
				.put(position + 68, procedure).putInt(testCase + 20, space.getInt(testCase + 20) + 1);
		return next;
	}
}
