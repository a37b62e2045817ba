/*
 * Collects the test cases run for one service program, along with summary counters for runs, test
 * cases, assertions, failures and errors. Callers set the counters directly. Nothing here
 * recomputes them from the test case list, so the two are kept in step only by whoever fills this
 * object. Test cases are reachable both as the live list and as a snapshot array.
 */
package synetia.rpgunit.model;

import java.util.ArrayList;
import java.util.List;

import synetia.common.model.IRemoteObject;

public class UnitTestResult
{

	public final static int SUCCESS = 0;
	public final static int FAILURE = -1;

	private final IRemoteObject serviceProgram;

	private int runs;
	private int numberTestCases;
	private int numberAssertions;
	private int numberFailures;
	private int numberErrors;

	public int getNumberTestCases()
	{
		return numberTestCases;
	}

	public void setNumberTestCases(int numberTestCases)
	{
		this.numberTestCases = numberTestCases;
	}

	public int getNumberAssertions()
	{
		return numberAssertions;
	}

	public void setNumberAssertions(int numberAssertions)
	{
		this.numberAssertions = numberAssertions;
	}

	public int getNumberFailures()
	{
		return numberFailures;
	}

	public void setNumberFailures(int numberFailures)
	{
		this.numberFailures = numberFailures;
	}

	public int getNumberErrors()
	{
		return numberErrors;
	}

	public void setNumberErrors(int numberErrors)
	{
		this.numberErrors = numberErrors;
	}

	/**
	 * Starts empty; both add methods append in call order and keep duplicates.
	 */
	private List<UnitTestCase> testCases = new ArrayList<>();

	public UnitTestResult(IRemoteObject serviceProgram)
	{
		this.serviceProgram = serviceProgram;
	}

	public IRemoteObject getServiceProgram()
	{
		return this.serviceProgram;
	}

	public void addTestCase(UnitTestCase testCase)
	{
		this.testCases.add(testCase);
	}

	public void addTestCases(List<UnitTestCase> testCases)
	{
		this.testCases.addAll(testCases);
	}

	public void clearTestCases()
	{
		this.testCases.clear();
	}

	public List<UnitTestCase> listTestCases()
	{
		// Returns the live list, so changes made by the caller alter this result; getTestCases
		// gives a detached array instead.
		return this.testCases;
	}

	public UnitTestCase[] getTestCases()
	{
		// Snapshot array in insertion order; the view uses it as the children of a result row.
		return this.testCases.toArray(new UnitTestCase[this.testCases.size()]);
	}

	public int getNumberRuns()
	{
		return this.runs;
	}

	public void setNumberRuns(int runs)
	{
		this.runs = runs;
	}

	@Override
	public String toString()
	{
		// Embeds the toString of every test case, so the output grows with the number of cases.
		return "UnitTestResult [serviceProgram=" + serviceProgram + ", runs=" + runs + ", numberTestCases="
				+ numberTestCases + ", numberAssertions=" + numberAssertions + ", numberFailures=" + numberFailures
				+ ", numberErrors=" + numberErrors + ", testCases=" + testCases + "]";
	}
	

}
