/*
 * Command handler that runs RPGUnit tests for the active tree selection. canExecute enables it
 * when the selection holds at least one service program. execute first makes sure the RPGUnit view
 * is open and active. It then builds a RunUnitTestJob from a child context carrying the selection
 * and the connection of the first remote object, and schedules it.
 */
package synetia.rpgunit.handler;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Collection;
import java.util.Iterator;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.rpgunit.RunUnitTestJob;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.ITreeSelection;

public class RunUnitTestHandler {
	
	@Inject
	private IEclipseContext context;
	@Inject
	private EPartService partService;
	@Inject
	@Preference(nodePath="synetia.application")
	private IEclipsePreferences applicationPreferences;
		
	@CanExecute
    public boolean canExecute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection ) {

		boolean canExecute = false;
		
        // check that selection contains a service program 
		Iterator iterator = selection.iterator();
        // Stops at the first service program found and passes over other element types, so a
        // selection without any service program leaves the command disabled.
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof IRemoteObject) {
            	IRemoteObject remoteObject = (IRemoteObject)object;
                if (IRemoteObject.Type.serviceprogram.equals(remoteObject.getType())) {
                    canExecute = true;
                	break;
                }
            }
        }
        
        return canExecute;
	}

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_SELECTION) ITreeSelection selection) {
		
		showView("synetia.rpgunit.part");	 //$NON-NLS-1$
	
		IEclipseContext additionalContext = EclipseContextFactory.create();
		
		// Stored under the ITreeSelection class key, which is what the job's injected
		// ITreeSelection field resolves.
		additionalContext.set(ITreeSelection.class, selection);
		// The connection comes from the first IRemoteObject; other tree nodes may come before it.
		// An empty selection leaves IConnection unset for the job.
		if(!selection.isEmpty()) {
			for (Object object : selection.toList()) {
				if (object instanceof IRemoteObject) {
					IConnection connection = ((IRemoteObject)object).getConnection();
					additionalContext.set(IConnection.class, connection);
					break;
				}
			}
		}
		
		// The child context's values take precedence over the handler's context while the job is
		// injected.
		Job job = ContextInjectionFactory.make(RunUnitTestJob.class, context, additionalContext);
		job.schedule();
	}

	/**
	 * Finds an existing part by element id among those the part service knows, and creates and
	 * shows one only when none exists. Either way the part is activated, so the view is open
	 * before the job looks it up.
	 */
	private void showView(String partId) {

		MPart rpgunitPart = null;
		Collection<MPart> parts = partService.getParts();
		Iterator<MPart> i = parts.iterator();

		while (i.hasNext()) {
			MPart part = i.next();

			if (part.getElementId().equals("synetia.rpgunit.part")) { //$NON-NLS-1$
				rpgunitPart = part;
				break;
			}
		}

		if (rpgunitPart == null) {
			rpgunitPart = partService.createPart("synetia.rpgunit.part"); //$NON-NLS-1$
			partService.showPart(rpgunitPart, EPartService.PartState.ACTIVATE);
		}

		partService.activate(rpgunitPart);
	}
}
