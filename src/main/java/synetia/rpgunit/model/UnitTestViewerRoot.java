/*
 * Wraps one or more test results as the single input object of the tree viewer, which asks it for
 * the top-level rows.
 */
package synetia.rpgunit.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UnitTestViewerRoot
{
	private List<UnitTestResult> testResults = new ArrayList<>();

	public UnitTestViewerRoot()
	{
	}

	public UnitTestViewerRoot(UnitTestResult testResult)
	{
		this.testResults.add(testResult);
	}

	public UnitTestViewerRoot(UnitTestResult[] testResults)
	{
		// Copies the array's elements, so later changes to the caller's array are not seen here.
		this.testResults.addAll(Arrays.asList(testResults));
	}

	public void addTestResult(UnitTestResult testResult)
	{
		this.testResults.add(testResult);
	}

	public UnitTestResult[] getTestResults()
	{
		return this.testResults.toArray(new UnitTestResult[this.testResults.size()]);
	}

}
