package synetia.ui.pref.api;

/**
 * Stand-in for the host IDE's API: marks a component that contributes preferences.
 */
public interface IPreferenceProvider {
}
