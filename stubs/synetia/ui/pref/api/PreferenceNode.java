package synetia.ui.pref.api;

import java.util.Set;

/**
 * Stand-in for the host IDE's API: a named group of preferences.
 */
public class PreferenceNode extends PreferenceElement {

	private Set<Preference> preferences;

	public void setPreferences(Set<Preference> preferences) {
		this.preferences = preferences;
	}

	public Set<Preference> getPreferences() {
		return preferences;
	}
}
