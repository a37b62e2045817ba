package synetia.ui.pref.api;

/**
 * Stand-in for the host IDE's API: the service that keeps the registered preference nodes.
 */
public interface IPreferencesService {

	void add(PreferenceNode node);
}
