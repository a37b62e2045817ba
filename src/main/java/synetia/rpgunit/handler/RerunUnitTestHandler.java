/*
 * Command handler that reruns the tests currently shown in the RPGUnit view. canExecute enables it
 * only while the view part exists and has input. execute takes the results from that input, builds
 * a RerunUnitTestJob with them under the name the job injects, and schedules it.
 */
package synetia.rpgunit.handler;

import jakarta.inject.Inject;

import java.util.Arrays;

import synetia.rpgunit.RerunUnitTestJob;
import synetia.rpgunit.model.UnitTestResult;
import synetia.rpgunit.model.UnitTestViewerRoot;
import synetia.rpgunit.ui.RpgUnitView;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;

public class RerunUnitTestHandler {

	@Inject
	private UISynchronize sync;
	@Inject
	private IEclipseContext context;
	@Inject
	private EPartService partService;
	@Inject
	@Preference(nodePath = "synetia.application")
	private IEclipsePreferences applicationPreferences;
	
	@CanExecute
	public boolean canExecute() {

		RpgUnitView view = getView("synetia.rpgunit.part"); //$NON-NLS-1$

		if (view != null && view.getViewerInput() != null) {
			return true;
		}

		return false;
	}

	@Execute
	public void execute() {
		
		RpgUnitView view = (RpgUnitView) partService.findPart("synetia.rpgunit.part").getObject();
		// Assumes the viewer input is a UnitTestViewerRoot; canExecute only checks that it is
		// non-null.
		UnitTestResult[] results = ((UnitTestViewerRoot)view.getViewerInput()).getTestResults();
		
		IEclipseContext additionalContext = EclipseContextFactory.create();
		// The key must match the @Named value on the job's results field.
		additionalContext.set("synetia.rpgunit.results", Arrays.asList(results));
		additionalContext.set(UISynchronize.class, sync); 
		// Values in additionalContext are looked up before the handler's context, so the job
		// receives these results and this UISynchronize.
		Job job = ContextInjectionFactory.make(RerunUnitTestJob.class, context, additionalContext);
		job.schedule();
	}

	private RpgUnitView getView(String partId) {

		// Looks up the fixed RPGUnit part id; a missing part disables the handler.
		MPart part = partService.findPart("synetia.rpgunit.part"); //$NON-NLS-1$
		if (part == null) {
			return null;
		} else {
			return (RpgUnitView) part.getObject();
		}
	}
	
}
