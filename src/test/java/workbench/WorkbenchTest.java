/*
 * Drives a Workbench window through SWT events as a user would, against HostServers serving a copy
 * of the sample store in a temporary folder, so tests may edit or delete object files. select and
 * press fire the Selection events that clicks would send, and press then pumps the display until
 * the Eclipse job manager is idle, so results are on screen before shown reads them. Each test
 * gets a new Workbench and has System.out redirected into notices, where the messages of failed
 * runs are checked; close restores System.out and disposes the shell.
 */
package workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import ibmi.HostServers;
import ibmi.ObjectStore;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferenceNode;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs as a user runs them from the start: objects of the sample store in list order. */
class WorkbenchTest {

	/**
	 * Positions in the object list, which follows the store's files sorted by path; they must
	 * change if an object is added before them.
	 */
	static final int CUSTOMER = 1, TESTCALC = 2, TESTSTR = 3;
	/**
	 * Kept so that close can put the real standard output back after open has redirected it.
	 */
	static final PrintStream out = System.out;

	@TempDir
	static Path store;
	static HostServers servers;
	static Display display;
	Workbench workbench;
	final ByteArrayOutputStream notices = new ByteArrayOutputStream();

	@BeforeAll
	static void start() throws Exception {
		// A root locale keeps formatted texts such as "1.000 s" the same on every machine,
		// whatever its decimal separator.
		Locale.setDefault(Locale.ROOT);
		// Copies two levels, library folders and their object files, which is the depth the store
		// reads.
		for (File library : new File("stubs/store").listFiles()) {
			Files.createDirectories(store.resolve(library.getName()));
			for (File object : library.listFiles()) {
				Files.copy(object.toPath(), store.resolve(library.getName()).resolve(object.getName()));
			}
		}
		servers = new HostServers(new ObjectStore(store), 0, 0);
		display = Display.getDefault();
	}

	@BeforeEach
	void open() throws Exception {
		workbench = new Workbench(display, servers);
		System.setOut(new PrintStream(notices, true));
	}

	@AfterEach
	void close() {
		System.setOut(out);
		// Only the shell is disposed; the Display stays open for the next test.
		workbench.shell.dispose();
	}

	@AfterAll
	static void stop() throws Exception {
		servers.close();
	}

	void select(int... indices) {
		// setSelection sends no Selection event in SWT, so the listeners are notified by hand, as
		// a click would do.
		workbench.objectList.setSelection(indices);
		workbench.objectList.notifyListeners(SWT.Selection, new Event());
	}

	void press(Button button) throws Exception {
		// notifyListeners reaches the listeners even of a disabled button, so this check keeps
		// press to buttons a user could actually click.
		assertTrue(button.getEnabled());
		button.notifyListeners(SWT.Selection, new Event());
		boolean idle;
		do {
			// idle is read before the sleep and the event pump, so at least one more round of
			// dispatching follows once the jobs have finished, and results that a finished job
			// posts to the UI thread are shown before the loop ends.
			idle = Job.getJobManager().isIdle();
			Thread.sleep(50);
			while (display.readAndDispatch()) {
			}
		} while (!idle);
	}

	/** The view's header labels and every tree item shown, one line each. */
	String shown() {
		StringBuilder text = new StringBuilder();
		collect(workbench.viewArea, text);
		return text.toString();
	}

	/**
	 * Walks the widgets depth first in child order; Tree is tested before Composite because a Tree
	 * is itself a Composite, and its items take the place of its children.
	 */
	static void collect(Control control, StringBuilder text) {
		if (control instanceof Label) {
			// The space after each label lets a check such as "Runs: 6 " match a whole number and
			// not the start of a longer one.
			text.append(((Label) control).getText()).append(' ');
		} else if (control instanceof Tree) {
			items(((Tree) control).getItems(), text);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, text);
			}
		}
	}

	static void items(TreeItem[] items, StringBuilder text) {
		for (TreeItem item : items) {
			// Each item starts a new line and its children follow it at once, so a parent and its
			// first child can be matched as consecutive lines.
			text.append('\n').append(item.getText());
			items(item.getItems(), text);
		}
	}

	@Test
	void runShowsTheResultsOfTheSelectedServicePrograms() throws Exception {
		select(TESTCALC, TESTSTR);
		press(workbench.run);

		String shown = shown();
		// Six runs are TESTCALC's 3 plus TESTSTR's 3; the one failure and the one error both come
		// from TESTSTR.
		assertTrue(shown.contains("Runs: 6 "), shown);
		assertTrue(shown.contains("Failures: 1 "), shown);
		assertTrue(shown.contains("Errors: 1 "), shown);
		assertTrue(shown.contains("\nTESTCALC (Tests for the calculator)\ntest_add (1.000 s)\n"), shown);
		assertTrue(shown.contains("\nTESTSTR (Tests for the string procedures)\n"), shown);
		assertTrue(workbench.rerun.getEnabled());
	}

	@Test
	void runTakesTheConnectionFromTheFirstRemoteObjectAfterOtherTreeNodes() throws Exception {
		select(TESTCALC);
		TreePath testcalc = ((ITreeSelection) workbench.context.get(IServiceConstants.ACTIVE_SELECTION)).getPaths()[0];
		// A plain string path for the library is put ahead of TESTCALC's path, so run must pass
		// over tree nodes that are not remote objects to find its connection.
		workbench.context.set(IServiceConstants.ACTIVE_SELECTION, new TreeSelection(new TreePath[] { new TreePath(new Object[] { "MYLIB" }), testcalc }));
		press(workbench.run);

		assertTrue(shown().contains("\nTESTCALC (Tests for the calculator)\n"), shown());
	}

	@Test
	void rerunReplacesTheResultsWithNewOnes() throws Exception {
		select(TESTCALC);
		press(workbench.run);
		Path testcalc = store.resolve("MYLIB/TESTCALC.SRVPGM");
		String lines = Files.readString(testcalc);
		// The edit makes test_add fail on the next run; a test line holds name, status,
		// assertions, time and then the message.
		Files.writeString(testcalc, lines.replace("test_add S 3 1", "test_add F 3 1 Expected 5, but was 4."));
		try {
			press(workbench.rerun);
		} finally {
			// Written back in finally, so later tests see the original file even if the rerun
			// fails.
			Files.writeString(testcalc, lines);
		}

		String shown = shown();
		assertTrue(shown.contains("Failures: 1 "), shown);
		assertTrue(shown.contains("\ntest_add (1.000 s) - Expected 5, but was 4.\n"), shown);
	}

	@Test
	void failuresOnlyHidesPassedTestsAndProgramsUntilPressedAgain() throws Exception {
		select(TESTCALC, TESTSTR);
		press(workbench.run);

		// The toggle hides passing tests and every program with no failing test: TESTCALC goes
		// away entirely, and TESTSTR stays with only test_trim.
		press(workbench.failuresOnly);
		String shown = shown();
		assertFalse(shown.contains("TESTCALC"), shown);
		assertFalse(shown.contains("test_upper"), shown);
		assertTrue(shown.contains("\ntest_trim"), shown);

		press(workbench.failuresOnly);
		assertTrue(shown().contains("\ntest_upper"));
		assertTrue(shown().contains("\nTESTCALC"));
	}

	@Test
	void theViewShowsTimeMessageAndCallStackCutAtTheRunnerPreference() throws Exception {
		select(TESTSTR);
		press(workbench.run);
		String shown = shown();
		assertTrue(shown.contains("\ntest_trim (2.000 s) - Expected 'abc', but was ' abc'.\n"
				+ "aEqual(RPGUNIT/RUTESTCASE => RPGUNIT/RUTESTCASE : 2900)\ntest_trim(MYLIB/TESTSTR => MYLIB/TESTSTR : 4200)\n"), shown);
		assertTrue(shown.contains("\ntest_pad (1.000 s) - Decimal data error (MCH1202).\npad("), shown);

		// Naming MYLIB/TESTSTR as the runner makes the test program itself the point where the
		// stack is cut. The view is rebuilt by toggling failuresOnly, not by a new run, so
		// test_trim's own frame disappears while aEqual, above it, stays.
		IEclipsePreferences preferences = workbench.context.get(IEclipsePreferences.class);
		preferences.put("synetia.rpgunit.library", "MYLIB");
		preferences.put("synetia.rpgunit.runner", "TESTSTR");
		press(workbench.failuresOnly);
		shown = shown();
		assertTrue(shown.contains("\naEqual("), shown);
		assertFalse(shown.contains("test_trim(MYLIB/TESTSTR"), shown);
	}

	@Test
	void runIsDisabledWithoutAServiceProgramAndRerunBeforeAResult() {
		assertFalse(workbench.rerun.getEnabled());
		assertFalse(workbench.run.getEnabled());
		// CUSTOMER is selected to show that an object which is not a service program leaves run
		// disabled.
		select(CUSTOMER);
		assertFalse(workbench.run.getEnabled());
	}

	@Test
	void aMissingTestProgramIsNotSuccessfulAndTheOthersStillShow() throws Exception {
		select(TESTCALC, TESTSTR);
		Path teststr = store.resolve("MYLIB/TESTSTR.SRVPGM");
		byte[] lines = Files.readAllBytes(teststr);
		// The bytes are kept so the finally block can restore the file; TESTSTR is absent only for
		// this one run.
		Files.delete(teststr);
		try {
			press(workbench.run);
		} finally {
			Files.write(teststr, lines);
		}

		// The absent program is reported on standard output and left out of the view, while
		// TESTCALC's results still show.
		assertTrue(notices.toString().contains("Unit test TESTSTR was not successful."), notices.toString());
		String shown = shown();
		assertTrue(shown.contains("\nTESTCALC (Tests for the calculator)"), shown);
		assertFalse(shown.contains("TESTSTR"), shown);
	}

	@Test
	void preferencesAreRegisteredWithDefaultsAndALibraryWithoutTheRunnerIsReported() throws Exception {
		PreferenceNode node = workbench.preferenceNodes.get(0);
		assertEquals("synetia.rpgunit", node.getId());
		// The three preferences are compared in their display order, each with its default value.
		assertEquals(List.of("synetia.rpgunit.library=RPGUNIT", "synetia.rpgunit.runner=RUPGMRMT", "synetia.rpgunit.jobd=RPGUNIT/RPGUNIT"),
				node.getPreferences().stream().sorted(Comparator.comparingInt(Preference::getOrder))
						.map(preference -> preference.getId() + "=" + preference.getValue()).collect(Collectors.toList()));
		IEclipsePreferences preferences = workbench.context.get(IEclipsePreferences.class);
		assertEquals("RPGUNIT/RPGUNIT", preferences.get("synetia.rpgunit.jobd", null));

		select(TESTCALC);
		press(workbench.run);
		// After a successful run, the library is switched to MYLIB, which has no RUPGMRMT. The
		// next run reports the missing runner, clears the shown results and disables rerun.
		preferences.put("synetia.rpgunit.library", "MYLIB");
		press(workbench.run);

		assertTrue(notices.toString().contains("The RPGUnit test case runner was not found."), notices.toString());
		assertFalse(shown().contains("TESTCALC"));
		assertFalse(workbench.rerun.getEnabled());
	}
}
