package workbench;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import ibmi.Connection;
import ibmi.HostServers;
import ibmi.ObjectStore;
import ibmi.RemoteObject;
import synetia.rpgunit.PreferenceProvider;
import synetia.rpgunit.handler.RerunUnitTestHandler;
import synetia.rpgunit.handler.RunUnitTestHandler;
import synetia.rpgunit.handler.ToggleShowFailuresHandler;
import synetia.rpgunit.ui.RpgUnitView;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;
import synetia.ui.pref.api.Preference;
import synetia.ui.pref.api.PreferenceNode;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.InjectionException;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.service.log.LogService;

/**
 * Stand-in for the host IDE's workbench, and the program's start: starts the stand-in IBM i, builds the
 * Eclipse context with the services that the plug-in injects, lists the IBM i's objects and calls the
 * plug-in's real handlers from the buttons Run, Rerun and Failures only, beside the real RPGUnit view.
 * It activates the plug-in's preference component and edits its preferences as the IDE's preference page.
 */
public class Workbench {

	final IEclipseContext context = EclipseContextFactory.create();
	final Shell shell;
	final org.eclipse.swt.widgets.List objectList;
	final Composite viewArea;
	final Button run;
	final Button rerun;
	final Button failuresOnly;
	private final List<RemoteObject> objects;
	private final Map<Button, Object> handlers = new HashMap<>();
	final List<PreferenceNode> preferenceNodes = new ArrayList<>();
	private final IEclipsePreferences preferences = new EclipsePreferences();
	private volatile MPart part;

	/** Settings: ibmi.store (the object store folder), ibmi.signon.port and ibmi.command.port. */
	public static void main(String[] args) throws Exception {
		Display display = new Display();
		try (HostServers servers = new HostServers(new ObjectStore(Paths.get(System.getProperty("ibmi.store", "stubs/store"))),
				Integer.getInteger("ibmi.signon.port", 0), Integer.getInteger("ibmi.command.port", 0))) {
			Shell shell = new Workbench(display, servers).shell;
			shell.open();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		display.dispose();
	}

	public Workbench(Display display, HostServers servers) throws Exception {
		ObjectStore store = servers.store();
		objects = store.objects(new Connection(servers));
		shell = new Shell(display);
		shell.setText("RPGUnit");
		shell.setLayout(new GridLayout(2, false));
		Composite left = new Composite(shell, SWT.NONE);
		left.setLayout(new GridLayout(1, false));
		left.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		objectList = new org.eclipse.swt.widgets.List(left, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
		objectList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (RemoteObject object : objects) {
			objectList.add(object + "  *" + object.getType().ibmiType + "  " + store.description(object));
		}
		objectList.addListener(SWT.Selection, event -> select());
		viewArea = new Composite(shell, SWT.NONE);
		viewArea.setLayout(new FillLayout());
		viewArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		context.set(UISynchronize.class, new UISynchronize() {
			@Override
			public void syncExec(Runnable runnable) {
				display.syncExec(runnable);
			}

			@Override
			public void asyncExec(Runnable runnable) {
				display.asyncExec(runnable);
			}

			@Override
			protected boolean isUIThread(Thread thread) {
				return display.getThread() == thread;
			}

			@Override
			protected void showBusyWhile(Runnable runnable) {
				// Runs the task directly, with no busy cursor, unlike the SWT workbench's
				// UISynchronize, which shows a busy indicator while the task runs.
				runnable.run();
			}

			@Override
			protected boolean dispatchEvents() {
				return display.readAndDispatch();
			}
		});
		context.set(EPartService.class, service(EPartService.class, this::partService));
		// Each log call, whatever its level, is only printed to standard output with its
		// arguments.
		context.set(LogService.class, service(LogService.class, (method, args) -> {
			System.out.println("[LOG] " + Arrays.toString(args));
			return null;
		}));
		Map<Object, Image> images = new HashMap<>();
		// Any call returns a blank 16x16 image kept per first argument, whatever the method, so no
		// image is ever loaded from a resource.
		context.set(IResourcePool.class, service(IResourcePool.class,
				(method, args) -> images.computeIfAbsent(args[0], key -> new Image(display, 16, 16))));
		context.set(IObjectPropertiesStore.class, object -> Map.of(ObjectProperty.textdescription, store.description(object)));
		context.set(IEclipsePreferences.class, preferences);
		context.set(IServiceConstants.ACTIVE_SELECTION, TreeSelection.EMPTY);

		Composite buttons = new Composite(left, SWT.NONE);
		buttons.setLayout(new RowLayout());
		run = button(buttons, "Run", RunUnitTestHandler.class);
		rerun = button(buttons, "Rerun", RerunUnitTestHandler.class);
		failuresOnly = button(buttons, "Failures only", ToggleShowFailuresHandler.class);
		Button preferencesButton = new Button(buttons, SWT.PUSH);
		preferencesButton.setText("Preferences");
		preferencesButton.addListener(SWT.Selection, event -> editPreferences());
		activatePreferenceProvider();
		Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (!display.isDisposed()) {
					display.asyncExec(() -> update());
				}
			}
		});
		update();
		shell.setSize(1100, 600);
	}

	/**
	 * The component runtime's part: binds the preference service, then activates the component. The
	 * service keeps each node and gives the synetia.application node each preference's value where it has
	 * none yet.
	 */
	private void activatePreferenceProvider() throws Exception {
		PreferenceProvider provider = new PreferenceProvider();
		// Each added node is kept in memory, and its preferences' default values are written only
		// where the key has no value yet.
		provider.bindPreferenceService(node -> {
			preferenceNodes.add(node);
			for (Preference preference : node.getPreferences()) {
				if (preferences.get(preference.getId(), null) == null) {
					preferences.put(preference.getId(), String.valueOf(preference.getValue()));
				}
			}
		});
		Method activate = PreferenceProvider.class.getDeclaredMethod("activate");
		activate.setAccessible(true);
		activate.invoke(provider);
	}

	/** The IDE's preference page: each node's preferences in their order, stored in synetia.application. */
	private void editPreferences() {
		Shell dialog = new Shell(shell, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText("Preferences");
		dialog.setLayout(new GridLayout(2, false));
		Map<Preference, Text> fields = new LinkedHashMap<>();
		for (PreferenceNode node : preferenceNodes) {
			Label title = new Label(dialog, SWT.NONE);
			title.setText(node.getName());
			title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
			node.getPreferences().stream().sorted(Comparator.comparingInt(Preference::getOrder)).forEach(preference -> {
				new Label(dialog, SWT.NONE).setText(preference.getName());
				Text field = new Text(dialog, SWT.BORDER);
				field.setText(preferences.get(preference.getId(), ""));
				field.setLayoutData(new GridData(200, SWT.DEFAULT));
				fields.put(preference, field);
			});
		}
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setText("OK");
		ok.addListener(SWT.Selection, event -> {
			fields.forEach((preference, field) -> preferences.put(preference.getId(), field.getText()));
			dialog.close();
		});
		dialog.setDefaultButton(ok);
		dialog.pack();
		dialog.open();
	}

	/** A button that executes its handler, enabled as the handler's CanExecute says. */
	private Button button(Composite parent, String text, Class<?> handlerClass) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		Object handler = ContextInjectionFactory.make(handlerClass, context);
		handlers.put(button, handler);
		button.addListener(SWT.Selection, event -> {
			invoke(handler, Execute.class, null);
			update();
		});
		return button;
	}

	private Object invoke(Object handler, Class<? extends Annotation> annotation, Object defaultValue) {
		try {
			return ContextInjectionFactory.invoke(handler, annotation, context, defaultValue);
		} catch (InjectionException e) {
			System.out.println("[LOG] " + e.getMessage());
			return defaultValue;
		}
	}

	private void update() {
		if (!shell.isDisposed()) {
			handlers.forEach((button, handler) -> button.setEnabled(Boolean.TRUE.equals(invoke(handler, CanExecute.class, true))));
		}
	}

	/** The list's selection becomes the active selection. */
	private void select() {
		TreePath[] paths = Arrays.stream(objectList.getSelectionIndices()).mapToObj(i -> new TreePath(new Object[] { objects.get(i) }))
				.toArray(TreePath[]::new);
		context.set(IServiceConstants.ACTIVE_SELECTION, new TreeSelection(paths));
		update();
	}

	/** The part service's members that the plug-in calls, for its one part. */
	private Object partService(Method method, Object[] args) {
		switch (method.getName()) {
			case "getParts":
				return part == null ? List.of() : List.of(part);
			case "findPart":
				return part != null && part.getElementId().equals(args[0]) ? part : null;
			// The created part is not added to any application model, and showPart builds a new
			// RpgUnitView in the view area each time it is called.
			case "createPart":
				MPart created = MBasicFactory.INSTANCE.createPart();
				created.setElementId((String) args[0]);
				return created;
			case "showPart":
				MPart shown = (MPart) args[0];
				IEclipseContext viewContext = context.createChild();
				viewContext.set(Composite.class, viewArea);
				shown.setObject(ContextInjectionFactory.make(RpgUnitView.class, viewContext));
				viewArea.layout();
				part = shown;
				return shown;
			case "activate":
				context.set(IServiceConstants.ACTIVE_PART, args[0]);
				return null;
			default:
				return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T service(Class<T> type, BiFunction<Method, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> method.getDeclaringClass() == Object.class ? method.invoke(answer, args) : answer.apply(method, args));
	}
}
