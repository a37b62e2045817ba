package synetia.ui.pref.api;

/**
 * Stand-in for the host IDE's API: one preference with its type, order and default value.
 */
public class Preference extends PreferenceElement {

	private int order;
	private Class<?> type;
	private Object value;

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
