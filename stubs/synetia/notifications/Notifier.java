package synetia.notifications;

/**
 * Stand-in for the host IDE's notification service: prints each notice to standard output.
 */
public class Notifier {

	public static void info(String title, String message) {
		notify("INFO", title, message);
	}

	public static void warn(String title, String message) {
		notify("WARN", title, message);
	}

	public static void error(String title, String message) {
		notify("ERROR", title, message);
	}

	private static void notify(String level, String title, String message) {
		System.out.println("[" + level + "] " + title + ": " + message);
	}
}
