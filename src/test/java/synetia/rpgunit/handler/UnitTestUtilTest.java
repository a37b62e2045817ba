/*
 * Runs UnitTestUtil against HostServers, which answers JTOpen's sign-on and command requests on
 * loopback and reads its objects from the store folder, where MYLIB holds the test service
 * programs and RPGUNIT holds the runner. The servers and the one connection are built once for all
 * tests and closed after them. Each test builds its service program in MYLIB through
 * serviceProgram. The tests check the parsed counts, test cases and call stacks, the lookup of the
 * runner and of a job description, and the failure for an absent program.
 */
package synetia.rpgunit.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;

import ibmi.Connection;
import ibmi.HostServers;
import ibmi.ObjectStore;
import ibmi.RemoteObject;
import synetia.common.model.IRemoteObject;
import synetia.rpgunit.model.UnitTestCase;
import synetia.rpgunit.model.UnitTestResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UnitTestUtilTest {

	private static HostServers servers;
	private static Connection connection;

	@BeforeAll
	static void start() throws Exception {
		// Ports 0 let both server sockets take any free port, and Connection reads the ports back
		// from servers, so the tests need no fixed port.
		servers = new HostServers(new ObjectStore(Paths.get("stubs/store")), 0, 0);
		connection = new Connection(servers);
	}

	@AfterAll
	static void stop() throws Exception {
		servers.close();
	}

	private static IRemoteObject serviceProgram(String name) {
		return new RemoteObject("MYLIB", name, IRemoteObject.Type.serviceprogram, connection);
	}

	@Test
	void runsTheTestsAndReadsCountsCasesAndCallStacksCutAtTheRunner() throws Exception {
		// After the object come the runner's library, the runner program and the job description
		// as library/name.
		UnitTestResult result = UnitTestUtil.runRemoteUnitTest(serviceProgram("TESTSTR"), "RPGUNIT", "RUPGMRMT", "RPGUNIT/RPGUNIT");

		assertEquals(3, result.getNumberRuns());
		assertEquals(3, result.getNumberTestCases());
		assertEquals(5, result.getNumberAssertions());
		assertEquals(1, result.getNumberFailures());
		assertEquals(1, result.getNumberErrors());
		UnitTestCase[] cases = result.getTestCases();
		assertEquals("test_upper", cases[0].getName());
		assertEquals(UnitTestCase.Status.Success, cases[0].getStatus());
		assertTrue(cases[0].getCallStack().isEmpty());
		assertEquals(UnitTestCase.Status.Failure, cases[1].getStatus());
		assertEquals("Expected 'abc', but was ' abc'.", cases[1].getErrorMessage());
		assertEquals(2L, cases[1].getExecutionTime());
		assertEquals("aEqual(RPGUNIT/RUTESTCASE => RPGUNIT/RUTESTCASE : 2900)", cases[1].getCallStack().get(0).toString());
		// Runner adds one entry for the runner program after each non-passing case's own entries,
		// so a size of 2 shows that this entry was cut off.
		assertEquals(2, cases[1].getCallStack().size());
		assertEquals(UnitTestCase.Status.Error, cases[2].getStatus());
		assertEquals("pad(MYLIB/STRUTIL => MYLIB/STRUTIL : 1700)", cases[2].getCallStack().get(0).toString());
		assertEquals(2, cases[2].getCallStack().size());
	}

	@Test
	void findsAJobDescriptionWithoutLibraryThroughTheLibraryList() throws Exception {
		// The job description is given as a bare name with no library, so the run only succeeds if
		// it is found through the library list passed with the call.
		UnitTestResult result = UnitTestUtil.runRemoteUnitTest(serviceProgram("TESTCALC"), "RPGUNIT", "RUPGMRMT", "RPGUNIT");

		assertEquals(3, result.getNumberRuns());
		// Failures and errors are summed so that one assertion covers both; all three TESTCALC
		// cases pass.
		assertEquals(0, result.getNumberFailures() + result.getNumberErrors());
	}

	@Test
	void findsTheRunnerOnlyInItsLibrary() throws Exception {
		assertTrue(UnitTestUtil.isTestCaseRunnerAvailable(connection, "RPGUNIT", "RUPGMRMT"));
		// MYLIB exists but holds no RUPGMRMT, so the check answers false instead of throwing.
		assertFalse(UnitTestUtil.isTestCaseRunnerAvailable(connection, "MYLIB", "RUPGMRMT"));
	}

	@Test
	void failsForAMissingTestServiceProgram() {
		// The store has no GONE object, so looking up the service program fails; only that some
		// exception escapes is checked, not its type.
		assertThrows(Exception.class, () -> UnitTestUtil.runRemoteUnitTest(serviceProgram("GONE"), "RPGUNIT", "RUPGMRMT", "RPGUNIT/RPGUNIT"));
	}
}
