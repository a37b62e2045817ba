/*
 * Registers an RPGUnit preference node with the injected preferences service. The service must be
 * bound before activate runs, because activate adds the node to it. The node holds three string
 * preferences: library, runner and job description. Their ids and default values match the keys
 * and fallbacks that the test jobs read.
 */
package synetia.rpgunit;

import java.util.HashSet;
import java.util.Set;

import synetia.i18n.Messages;
import synetia.ui.pref.api.IPreferenceProvider;
import synetia.ui.pref.api.IPreferencesService;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferenceNode;

public class PreferenceProvider implements IPreferenceProvider {

	private IPreferencesService service;
	
	void activate() {
		
		PreferenceNode node = (PreferenceNode) new PreferenceNode()
			.setId("synetia.rpgunit")
			.setName("RPGUnit"); //$NON-NLS-1$
		node.setPreferences(buildPreferences());
		service.add(node);
		
	}
	
	/**
	 * HashSet keeps no order, so the order values 10, 20 and 30 are what place library, runner and
	 * job description in that sequence.
	 */
	private Set<Preference> buildPreferences()
	{
		Set<Preference> preferences = new HashSet<>();

		Preference preference = new Preference();
		preference.setId("synetia.rpgunit.library");
		preference.setOrder(10);
		preference.setType(String.class);
		preference.setName(Messages.rpgunit_pref_lib);
		preference.setValue("RPGUNIT"); //$NON-NLS-1$
		preferences.add(preference);
		
		preference = new Preference();
		preference.setId("synetia.rpgunit.runner");
		preference.setOrder(20);
		preference.setType(String.class);
		preference.setName(Messages.rpgunit_pref_runner);
		preference.setValue("RUPGMRMT"); //$NON-NLS-1$
		preferences.add(preference);

		preference = new Preference();
		preference.setId("synetia.rpgunit.jobd");
		preference.setOrder(30);
		preference.setType(String.class);
		preference.setName(Messages.rpgunit_pref_jobd);
		preference.setValue("RPGUNIT/RPGUNIT"); //$NON-NLS-1$
		preferences.add(preference);
		
		return preferences;
	
	}	
	
	public void bindPreferenceService(IPreferencesService service)
	{
		this.service = service;
	}
	
	/**
	 * Clears the field whatever instance is passed in.
	 */
	public void unbindPreferenceService(IPreferencesService service)
	{
		this.service = null;
	}
	
}
