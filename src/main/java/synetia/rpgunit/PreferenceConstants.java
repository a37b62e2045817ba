/*
 * Holds the preference keys for the RPGUnit library, job description and runner program.
 */
package synetia.rpgunit;

public class PreferenceConstants {

	public static final String RPGUNIT_LIBRARY = "synetia.rpgunit.library"; //$NON-NLS-1$
	public static final String RPGUNIT_JOBD = "synetia.rpgunit.jobd"; //$NON-NLS-1$
	public static final String RPGUNIT_RUNNER = "synetia.rpgunit.runner"; //$NON-NLS-1$
	
}
