/*
 * Maps each colour definition to a fixed SWT system colour of the default display.
 */
package synetia.ui.themes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the host IDE's theme colours: returns the display's system colours.
 */
public class Colors {

	public enum ColorDefinition {
		String(SWT.COLOR_DARK_BLUE), Alert(SWT.COLOR_RED), DefaultFont(SWT.COLOR_DARK_GRAY);

		private final int systemColor;

		ColorDefinition(int systemColor) {
			this.systemColor = systemColor;
		}
	}

	private static final Colors INSTANCE = new Colors();

	public static Colors instance() {
		return INSTANCE;
	}

	public Color get(ColorDefinition definition) {
		return Display.getDefault().getSystemColor(definition.systemColor);
	}
}
