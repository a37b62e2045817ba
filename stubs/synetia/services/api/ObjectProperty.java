package synetia.services.api;

/**
 * Stand-in for the host IDE's API: the keys of an object's properties.
 */
public enum ObjectProperty {
	textdescription
}
