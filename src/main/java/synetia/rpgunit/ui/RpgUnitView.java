/*
 * Shows unit test results in a tree below a header with run, failure and error counts. setInput
 * wraps the results in a UnitTestViewerRoot. The content provider walks down from that root to
 * results, test cases and their trimmed call stacks, and the label provider draws icons, names,
 * timings and messages. A shared showFailuresOnly flag, flipped by toggleShowFailuresOnly, is read
 * by FailureFilter on each refresh. createPartControl must run before the other methods, because
 * it creates the viewer and header they use.
 */
package synetia.rpgunit.ui;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import synetia.common.model.IRemoteObject;
import synetia.i18n.Messages;
import synetia.rpgunit.model.CallStackEntry;
import synetia.rpgunit.model.UnitTestCase;
import synetia.rpgunit.model.UnitTestResult;
import synetia.rpgunit.model.UnitTestViewerRoot;
import synetia.services.api.IObjectPropertiesStore;
import synetia.services.api.ObjectProperty;
import synetia.ui.themes.Colors;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.tools.services.IResourcePool;
import org.eclipse.e4.ui.di.Focus;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class RpgUnitView
{
	public static final String PART_ID = "synetia.rpgunit.part";

	@Inject
	private IResourcePool imagePool;

	@Inject
	private IObjectPropertiesStore propertiesStore;

	/**
	 * Supplies the runner library and program name that filterCallStack uses to cut call stacks.
	 */
	@Inject
	@Preference(nodePath = "synetia.application")
	protected IEclipsePreferences applicationPreferences;

	private TreeViewer viewer;

	private HeaderControl header;

	/**
	 * Read by FailureFilter on every refresh; false shows every row.
	 */
	private boolean showFailuresOnly = false;

	@PostConstruct
	public void createPartControl(Composite parent)
	{
		Composite mainPanel = new Composite(parent, SWT.NONE);
		// One column, so the header sits above the tree and both span the full width.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		mainPanel.setLayout(layout);

		header = new HeaderControl(mainPanel);
		header.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		viewer = new TreeViewer(mainPanel);
		viewer.getTree().setHeaderVisible(false);
		viewer.getTree().setLinesVisible(true);
		// The tree takes all remaining space, while the header keeps its natural height.
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new UnitTestContentProvider());
		viewer.setLabelProvider(new UnitTestTreeLabelProvider(this.imagePool));
		// The filter is installed once; what it passes depends on showFailuresOnly at each
		// refresh.
		viewer.setFilters(new FailureFilter());
	}

	@Focus
	public void setFocus()
	{
		viewer.getControl().setFocus();
	}

	public void setInput(UnitTestResult[] testResults)
	{
		// A null input clears the tree and resets all three header counts to 0.
		if (testResults == null)
		{
			viewer.setInput(null);
			
			header.clear();
		}
		else
		{
			viewer.setInput(new UnitTestViewerRoot(testResults));
			// refresh(true) also relabels elements the viewer already holds; expandAll then opens
			// every level down to the call stack entries.
			viewer.refresh(true);
			viewer.expandAll();

			header.update(testResults);
		}
	}

	public void toggleShowFailuresOnly()
	{
		this.showFailuresOnly = !this.showFailuresOnly;

		// The flag alone changes nothing on screen; the refresh re-runs the filter, and expandAll
		// re-expands rows that come back into view.
		viewer.refresh(true);
		viewer.expandAll();
	}

	public Object getViewerInput()
	{
		return this.viewer.getInput();
	}

	class UnitTestTreeLabelProvider extends StyledCellLabelProvider
	{
		private final NumberFormat formatter;

		private final IResourcePool imagePool;

		public UnitTestTreeLabelProvider(IResourcePool imagePool)
		{
			this.imagePool = imagePool;

			// Uses the default locale, no grouping and at least three decimals, so an execution
			// time of 2 prints as 2.000, and 12345 as 12345.000.
			this.formatter = NumberFormat.getInstance();
			this.formatter.setGroupingUsed(false);
			this.formatter.setMinimumIntegerDigits(1);
			this.formatter.setMinimumFractionDigits(3);
		}

		/**
		 * For results, errors win over failures, so a result with both shows the error icon. Test
		 * cases with a null status, and elements such as call stack entries, get no image.
		 */
		public Image getImage(Object element)
		{
			if (element instanceof UnitTestCase)
			{
				UnitTestCase test = (UnitTestCase) element;
				if (UnitTestCase.Status.Success.equals(test.getStatus()))
				{
					return this.imagePool.getImageUnchecked("IMAGE_RPGUNIT_TEST_SUCCESS");
				}
				else if (UnitTestCase.Status.Error.equals(test.getStatus()))
				{
					return this.imagePool.getImageUnchecked("IMAGE_RPGUNIT_ERROR");
				}
				else if (UnitTestCase.Status.Failure.equals(test.getStatus()))
				{
					return this.imagePool.getImageUnchecked("IMAGE_RPGUNIT_TEST_FAILED");
				}
			}
			else if (element instanceof UnitTestResult)
			{
				if (((UnitTestResult) element).getNumberErrors() > 0)
				{
					return this.imagePool.getImageUnchecked("IMAGE_RPGUNIT_ERROR");
				}
				else if (((UnitTestResult) element).getNumberFailures() > 0)
				{
					return this.imagePool.getImageUnchecked("IMAGE_RPGUNIT_TEST_FAILED");
				}
				else
				{
					return this.imagePool.getImageUnchecked("IMAGE_RPGUNIT_TEST_SUCCESS");
				}
			}
			return null;
		}

		@Override
		public void update(ViewerCell cell)
		{
			// Text is built piece by piece, and each styled range starts at the current length
			// before its piece is appended, so every range lines up with the final string.
			StringBuilder text = new StringBuilder();
			List<StyleRange> styleRanges = new LinkedList<StyleRange>();

			Object element = cell.getElement();
			if (element instanceof UnitTestCase)
			{
				UnitTestCase testcase = (UnitTestCase) element;
				text.append(testcase.getName());

				if (testcase.getExecutionTime() != null)
				{
					// Example: name t1 and time 2 give t1 (2.000 s), with a range starting at 2
					// and running 10 characters.
					String time = " (" + this.formatter.format(testcase.getExecutionTime()) + " s)";
					StyleRange range = new StyleRange();
					range.start = text.length();
					range.length = time.length();
					range.foreground = Colors.instance().get(Colors.ColorDefinition.String);
					styleRanges.add(range);
					text.append(time);
				}

				// Error and failure cases get their message appended in the alert colour; a null
				// message prints as null.
				if (!testcase.isSuccessful())
				{
					String styledText = " - " + testcase.getErrorMessage();
					StyleRange range = new StyleRange();
					range.start = text.length();
					range.length = styledText.length();
					range.foreground = Colors.instance().get(Colors.ColorDefinition.Alert);
					styleRanges.add(range);
					text.append(styledText);
				}
			}
			else if (element instanceof CallStackEntry)
			{
				text.append(element.toString());
			}
			else if (element instanceof UnitTestResult)
			{
				IRemoteObject object = ((UnitTestResult) element).getServiceProgram();
				// The description is shown only when present and non-blank after trimming;
				// otherwise the row shows just the object name.
				Map<ObjectProperty, Object> properties = propertiesStore.get(object);
				if (properties != null && (properties.get(ObjectProperty.textdescription) != null)
						&& properties.get(ObjectProperty.textdescription).toString().trim().length() > 0)
				{
					text.append(object.getName());

					String styledText = " (" + properties.get(ObjectProperty.textdescription).toString().trim() + ")";
					StyleRange range = new StyleRange();
					range.start = text.length();
					range.length = styledText.length();
					range.foreground = Colors.instance().get(Colors.ColorDefinition.DefaultFont);
					styleRanges.add(range);
					text.append(styledText);
				}
				else
				{
					text.append(object.getName());
				}
			}
			cell.setImage(getImage(element));
			cell.setText(text.toString());
			cell.setStyleRanges(styleRanges.toArray(new StyleRange[styleRanges.size()]));

			// Image, text and ranges are set on the cell first, so the styled rendering in the
			// superclass uses them.
			super.update(cell);
		}
	}

	class UnitTestContentProvider implements ITreeContentProvider
	{
		/**
		 * A single shared empty array is returned for every leaf.
		 */
		private Object[] noElements = new Object[0];

		@Override
		public Object[] getChildren(Object parentElement)
		{
			// Hierarchy: root, then results, then test cases, then call stack entries; call stack
			// entries and any other element have no children.
			if (parentElement instanceof UnitTestViewerRoot)
			{
				return ((UnitTestViewerRoot) parentElement).getTestResults();
			}
			else if (parentElement instanceof UnitTestResult)
			{
				return ((UnitTestResult) parentElement).getTestCases();
			}
			else if (parentElement instanceof UnitTestCase)
			{
				UnitTestCase testcase = (UnitTestCase) parentElement;
				List<CallStackEntry> callStack = testcase.getCallStack();
				if (callStack != null && !callStack.isEmpty())
				{
					List<CallStackEntry> filteredCallStack = filterCallStack(callStack);

					return filteredCallStack.toArray(new CallStackEntry[filteredCallStack.size()]);
				}
				else
				{
					return noElements;
				}
			}

			return noElements;
		}

		// Cuts the call stack at the first entry that belongs to the RPGUnit runner program
		private List<CallStackEntry> filterCallStack(List<CallStackEntry> callStack)
		{
			// Both preferences fall back to defaults when unset, and matching ignores case.
			String rpgunitLibrary = applicationPreferences.get("synetia.rpgunit.library", "RPGUNIT");
			String rpgunitRunner = applicationPreferences.get("synetia.rpgunit.runner", "RUPGMRMT");

			List<CallStackEntry> filteredCallStack = new ArrayList<>();

			// Frames are kept in order up to the first one whose program library and name both
			// match the runner; that frame and all after it are dropped. For example, [TESTPROC,
			// helper, RPGUNIT/RUPGMRMT, caller] keeps only the first two. If no frame matches, the
			// whole stack is kept, and a frame with a null library never matches.
			for (CallStackEntry entry : callStack)
			{
				if (rpgunitLibrary.equalsIgnoreCase(entry.senderProgramLibrary)
						&& rpgunitRunner.equalsIgnoreCase(entry.senderProgramName))
				{
					break;
				}

				filteredCallStack.add(entry);
			}

			return filteredCallStack;
		}

		@Override
		public Object getParent(Object element)
		{
			// Results point to the current viewer input, and test cases to their stored result;
			// call stack entries and the root have no parent.
			if (element instanceof UnitTestResult)
			{
				return viewer.getInput();
			}
			else if (element instanceof UnitTestCase)
			{
				return ((UnitTestCase) element).getTestResult();
			}
			return null;
		}

		@Override
		public boolean hasChildren(Object element)
		{
			// Builds the full child array just to test for children, so for a test case this
			// re-reads the preferences and re-filters its call stack each time.
			if (getChildren(element).length > 0)
			{
				return true;
			}
			return false;
		}

		@Override
		public Object[] getElements(Object inputElement)
		{
			// The input is expected to be a UnitTestViewerRoot, so its results form the top-level
			// rows.
			return getChildren(inputElement);
		}

		@Override
		public void dispose()
		{
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}
	}

	class HeaderControl extends Composite
	{
		private Label runs;
		private Label errors;
		private Label failures;

		public HeaderControl(Composite parent)
		{
			super(parent, SWT.NONE);
			init();
		}
		
		public void clear()
		{
			// The inherited no-argument update repaints the reset labels at once.
			runs.setText("0");
			errors.setText("0");
			failures.setText("0");

			update();
		}

		private void init()
		{
			// FillLayout gives three equal-width columns: runs, failures with an icon, and errors
			// with an icon. Each count label starts at 0.
			FillLayout layout = new FillLayout(SWT.HORIZONTAL);
			layout.marginWidth = 10;
			layout.marginHeight = 10;
			setLayout(layout);

			Composite col1 = new Composite(this, SWT.NONE);
			col1.setLayout(new RowLayout(SWT.HORIZONTAL));
			Label label = new Label(col1, SWT.NONE);
			label.setText(Messages.rpgunit_runs + ":");
			runs = new Label(col1, SWT.NONE);
			runs.setText("0");

			Composite col2 = new Composite(this, SWT.NONE);
			col2.setLayout(new RowLayout(SWT.HORIZONTAL));
			label = new Label(col2, SWT.NONE);
			label.setImage(imagePool.getImageUnchecked("IMAGE_RPGUNIT_TEST_FAILED"));
			label = new Label(col2, SWT.NONE);
			label.setText(Messages.rpgunit_failures + ":");
			failures = new Label(col2, SWT.NONE);
			failures.setText("0");

			Composite col3 = new Composite(this, SWT.NONE);
			col3.setLayout(new RowLayout(SWT.HORIZONTAL));
			label = new Label(col3, SWT.NONE);
			label.setImage(imagePool.getImageUnchecked("IMAGE_RPGUNIT_ERROR"));
			label = new Label(col3, SWT.NONE);
			label.setText(Messages.rpgunit_errors + ":");
			errors = new Label(col3, SWT.NONE);
			errors.setText("0");
		}

		public void update(UnitTestResult[] results)
		{
			// The runs figure sums numberTestCases, not numberRuns. For example, two results with
			// 3 and 4 test cases show 7. Callers must not pass a null array here.
			int numberRuns = 0, numberErrors = 0, numberFailures = 0;
			for (UnitTestResult unitTestResult : results)
			{
				numberRuns += unitTestResult.getNumberTestCases();
				numberErrors += unitTestResult.getNumberErrors();
				numberFailures += unitTestResult.getNumberFailures();
			}

			this.runs.setText(String.valueOf(numberRuns));
			this.errors.setText(String.valueOf(numberErrors));
			this.failures.setText(String.valueOf(numberFailures));

			// This calls the inherited no-argument Control.update, not this overload, to flush
			// pending repaints.
			this.update();
		}
	}

	class FailureFilter extends ViewerFilter
	{

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element)
		{
			// When the flag is on, a test case passes only if it did not succeed, and a result
			// only if its counters show a failure or error. Other elements, such as call stack
			// entries, always pass. A result is judged by its counters, not by the cases it holds.
			if (showFailuresOnly)
			{
				if (element instanceof UnitTestCase)
				{
					if (((UnitTestCase) element).isSuccessful())
					{
						return false;
					}
					return true;
				}
				else if (element instanceof UnitTestResult)
				{
					if (((UnitTestResult) element).getNumberFailures() > 0)
					{
						return true;
					}
					else if (((UnitTestResult) element).getNumberErrors() > 0)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				return true;
			}
		}
	}
}
