/*
 * Background job that runs the tests of every selected service program and shows the collected
 * results in the RPGUnit view. postConstruct names the job after the first selected element,
 * whether or not it is a service program. The injected connection lets belongsTo match a job
 * family by connection name. run reads the three RPGUnit preferences per program, sorts each
 * failure into a notification of the right level and passes the results to the view on the UI
 * thread.
 */
package synetia.rpgunit;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.rpgunit.handler.UnitTestException;
import synetia.rpgunit.handler.UnitTestUtil;
import synetia.rpgunit.model.UnitTestResult;
import synetia.rpgunit.ui.RpgUnitView;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.ITreeSelection;
import org.osgi.service.log.LogService;

/**
 * Runs tests for each service program in the injected selection and skips other elements.
 * IConnection must be in the context, and the handler only sets it for a non-empty selection.
 */
public class RunUnitTestJob extends Job {

	@Inject
	private UISynchronize sync;
	@Inject
	private LogService logger;
	@Inject
	private EPartService partService;
	@Inject
	private ITreeSelection selection;
	@Inject
	@Preference(nodePath = "synetia.application")
    private IEclipsePreferences applicationPreferences;
		
	@Inject
	private IConnection connection;
	
	public RunUnitTestJob() {
		super(Messages.rpgunit_job_title);
		setPriority(Job.SHORT);
	}

	@PostConstruct
	public void postConstruct() {
		String name = getFirstUnitTestName();
		setName(Messages.rpgunit_job_title + " (" + name + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	private String getFirstUnitTestName() {
		// Uses the toString of the first element, which need not be a service program.
		return selection.getFirstElement().toString();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Keeps only the most recent failure's text; if any program fails, the job ends with ERROR
		// status carrying that message.
		String errorMessage = null;
		RpgUnitView view = (RpgUnitView) partService.findPart("synetia.rpgunit.part").getObject(); //$NON-NLS-1$

		final List<UnitTestResult> results = new ArrayList<>();
		// Raw iterator: elements arrive as Object and are type-checked before any cast.
		Iterator iter = selection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();

			// Only service programs are sent to the runner.
			if (object instanceof IRemoteObject && IRemoteObject.Type.serviceprogram.equals(((IRemoteObject) object).getType())) {

				String rpgunitLibrary = applicationPreferences.get("synetia.rpgunit.library", "RPGUNIT");
				String rpgunitRunner = applicationPreferences.get("synetia.rpgunit.runner", "RUPGMRMT");
				String rpgunitJobd = applicationPreferences.get("synetia.rpgunit.jobd", "RPGUNIT/RPGUNIT");
				IRemoteObject selectedObject = (IRemoteObject) object;
				try {
					UnitTestResult result = UnitTestUtil.runRemoteUnitTest(selectedObject, rpgunitLibrary, rpgunitRunner, rpgunitJobd);
					if (result != null) {
						results.add(result);
					}

				} catch (UnitTestException e) {
					errorMessage = String.format(Messages.rpgunit_error_notestcases, selectedObject.getName());
					Notifier.info(Messages.rpgunit_job_title, errorMessage);
				} catch (Exception e) {
					// A general failure is told apart by probing whether the runner program exists
					// in the configured library. If it does, the failure is reported as a warning
					// for that program; if not, an error says the runner is missing.
					try {
						if (UnitTestUtil.isTestCaseRunnerAvailable(selectedObject.getConnection(), rpgunitLibrary, rpgunitRunner)) {
							errorMessage = String.format(Messages.rpgunit_error_nosuccess, selectedObject.getName());
							Notifier.warn(Messages.rpgunit_job_title, errorMessage);
						} else {
							errorMessage = Messages.rpgunit_error_norunner;
							Notifier.error(Messages.rpgunit_job_title, errorMessage);
						}
					} catch (Exception e1) {
						// log original error; an exception without a message is named by its class
						errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
						// The probe's own exception e1 is not recorded, and this path notifies no
						// one and only writes the log.
						logger.log(LogService.LOG_ERROR, errorMessage);
					}
				}
			}

		}
		
		// Results reach the view on the UI thread; when no program produced one, null is set
		// instead of an empty array.
		sync.asyncExec(new Runnable() {

			@Override
			public void run() {
				if (results.size() > 0) {
					view.setInput(results.toArray(new UnitTestResult[results.size()]));
				} else {
					view.setInput(null);
				}
			}
		});
		
		if (errorMessage == null)
			return Status.OK_STATUS;
		else
			return new Status(IStatus.ERROR, "synetia.rpgunit", errorMessage); //$NON-NLS-1$
	}

	@Override
	public boolean belongsTo(Object family) {
		// The connection comes from the first selected remote object and is the family for the
		// whole selection.
		return connection.getName().equals(family);
	}
}
