/*
 * Binds each public static String field, by its exact name, to the same key of the messages bundle
 * when the class is first loaded.
 */
package synetia.i18n;

import org.eclipse.osgi.util.NLS;

/**
 * The plug-in's own texts, read from messages.properties beside this class.
 */
public class Messages extends NLS {

	private static final String BUNDLE_NAME = "synetia.i18n.messages"; //$NON-NLS-1$

	public static String rpgunit_job_title;
	public static String rpgunit_error_notestcases;
	public static String rpgunit_error_nosuccess;
	public static String rpgunit_error_norunner;
	public static String rpgunit_pref_lib;
	public static String rpgunit_pref_runner;
	public static String rpgunit_pref_jobd;
	public static String rpgunit_runs;
	public static String rpgunit_failures;
	public static String rpgunit_errors;

	static {
		// A key that is missing from the bundle does not leave its field null: NLS fills that
		// field with a missing-message text instead.
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	private Messages() {
	}
}
