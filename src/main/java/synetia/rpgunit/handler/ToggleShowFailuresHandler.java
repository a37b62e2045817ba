/*
 * Toggles the failures-only display of the RPGUnit view when that view is the active part.
 */
package synetia.rpgunit.handler;

import jakarta.inject.Named;

import synetia.rpgunit.ui.RpgUnitView;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;

public class ToggleShowFailuresHandler {

	@Execute
	public void execute(@Named(IServiceConstants.ACTIVE_PART) MPart part) {

		Object object = part.getObject();
		// Any other active part is left unchanged.
		if (object instanceof RpgUnitView) {
			RpgUnitView view = (RpgUnitView) object;
			view.toggleShowFailuresOnly();
		}
	}

}
