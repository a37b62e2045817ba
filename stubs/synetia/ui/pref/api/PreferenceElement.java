package synetia.ui.pref.api;

/**
 * Stand-in for the host IDE's API: what preferences and preference nodes have in common.
 */
public abstract class PreferenceElement {

	private String id;
	private String name;

	public PreferenceElement setId(String id) {
		this.id = id;
		return this;
	}

	public String getId() {
		return id;
	}

	public PreferenceElement setName(String name) {
		this.name = name;
		return this;
	}

	public String getName() {
		return name;
	}
}
