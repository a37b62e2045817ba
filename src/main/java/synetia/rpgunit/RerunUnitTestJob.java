/*
 * Background job that reruns the tests of the service programs behind an earlier result list and
 * shows the new results in the RPGUnit view. postConstruct names the job after the first result
 * and takes that result's connection, which belongsTo then matches against a job family by name.
 * run reads the library, runner and job description preferences and reruns each program. It
 * reports failures as notifications and hands the collected results to the view on the UI thread.
 */
package synetia.rpgunit;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.ArrayList;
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

/**
 * Reruns the service programs behind an earlier result list injected as
 * "synetia.rpgunit.results"; that list must be non-empty, since postConstruct reads element 0.
 */
public class RerunUnitTestJob extends Job {

	@Inject
	private UISynchronize sync;
	@Inject
	private EPartService partService;
	@Inject
	@Preference(nodePath="synetia.application")
	private IEclipsePreferences applicationPreferences;
	@Inject
	@Named("synetia.rpgunit.results")
	private List<UnitTestResult> results;
	
	/**
	 * Set in postConstruct from the first result; belongsTo needs it.
	 */
	private IConnection connection;
	
	public RerunUnitTestJob() {
		super(Messages.rpgunit_job_title);
		setPriority(Job.SHORT);
	}

	@PostConstruct
	public void postConstruct()
	{
		String name = getFirstUnitTestName();
		setName(Messages.rpgunit_job_title + " (" + name + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		connection = results.get(0).getServiceProgram().getConnection();
	}
	
	private String getFirstUnitTestName() {
		
		return results.get(0).getServiceProgram().getName();
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		// Holds only the last failure's message, and any failure makes the final status ERROR with
		// that text. Example: with three programs where the second throws UnitTestException, two
		// results are shown and the status is ERROR with the no-test-cases message for the second
		// program.
		String errorMessage = null;
		RpgUnitView view = (RpgUnitView)partService.findPart("synetia.rpgunit.part").getObject(); //$NON-NLS-1$
		final List<UnitTestResult> newResults = new ArrayList<UnitTestResult>();

		// The preferences are read again on every pass, so each program uses the values current
		// when it is reached.
		for (UnitTestResult unitTestResult : results) {
			
			String rpgunitLibrary = applicationPreferences.get("synetia.rpgunit.library", "RPGUNIT");
			String rpgunitRunner = applicationPreferences.get("synetia.rpgunit.runner", "RUPGMRMT");
			String rpgunitJobd = applicationPreferences.get("synetia.rpgunit.jobd", "RPGUNIT/RPGUNIT");
			IRemoteObject serviceProgram = unitTestResult.getServiceProgram();
			try {
				UnitTestResult testResult = UnitTestUtil.runRemoteUnitTest(serviceProgram, rpgunitLibrary,
						rpgunitRunner, rpgunitJobd);
				// A null result adds nothing: it neither fails the job nor shows in the view.
				if (testResult != null) {
					newResults.add(testResult);
				}

			} catch (UnitTestException e) {
				errorMessage = String.format(Messages.rpgunit_error_notestcases, serviceProgram.getName());
				Notifier.info(Messages.rpgunit_job_title, errorMessage);
			} catch (Exception e) {
				errorMessage = String.format(Messages.rpgunit_error_nosuccess, serviceProgram.getName());
				Notifier.warn(Messages.rpgunit_job_title, errorMessage);
			}
		}
		
		// The view is only touched on the UI thread, and when no program produced a result it gets
		// null rather than an empty array.
		sync.asyncExec(new Runnable() {

			@Override
			public void run() {
				if (newResults.size() > 0) {
					view.setInput(newResults.toArray(new UnitTestResult[newResults.size()]));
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
		return connection.getName().equals(family);
	}
}
