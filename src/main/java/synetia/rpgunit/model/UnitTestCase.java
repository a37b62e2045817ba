/*
 * Models one executed test procedure: its status, assertion count, error message, execution time
 * and captured call stack, linked to its owning result and service program. Call stack entries are
 * appended one at a time and handed out only as a read-only view.
 */
package synetia.rpgunit.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import synetia.common.model.IRemoteObject;

public class UnitTestCase
{
	/**
	 * Each status maps to a one-letter code: S, E or F; isSuccess compares that code rather than
	 * the constant itself.
	 */
	public static enum Status
	{
		Success("S"), Error("E"), Failure("F");

		String s;

		Status(String s)
		{
			this.s = s;
		}

		public String getStatusCode()
		{
			return s;
		}
		
		public boolean isSuccess()
		{
			return this.s.equals("S");
		}
	}

	private IRemoteObject serviceprogram;

	private UnitTestResult testResult;

	private String name;
	private Status status;
	private int assertions;
	private String errorMessage;
	private Long executionTime;
	/**
	 * Starts empty rather than null, so getCallStack always returns a list.
	 */
	private List<CallStackEntry> callStack = new ArrayList<>();

	public UnitTestCase(UnitTestResult testResult, IRemoteObject serviceProgram)
	{
		this.testResult = testResult;
		this.serviceprogram = serviceProgram;
	}

	public IRemoteObject getServiceprogram()
	{
		return this.serviceprogram;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Requires a status to have been set; while status is still null this throws
	 * NullPointerException.
	 */
	public boolean isSuccessful()
	{
		return this.status.equals(Status.Success);
	}

	public void setSuccessful()
	{
		this.status = Status.Success;
	}

	public void setStatus(Status status)
	{
		this.status = status;
	}

	public Status getStatus()
	{
		return this.status;
	}

	public void setAssertions(int assertions)
	{
		this.assertions = assertions;
	}

	public int getAssertions()
	{
		return assertions;
	}

	public void setTestResult(UnitTestResult testResult)
	{
		this.testResult = testResult;
	}

	public UnitTestResult getTestResult()
	{
		return testResult;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public Long getExecutionTime()
	{
		return executionTime;
	}

	public void setExecutionTime(Long executionTime)
	{
		this.executionTime = executionTime;
	}

	public void addCallStackEntry(CallStackEntry entry)
	{
		this.callStack.add(entry);
	}

	public List<CallStackEntry> getCallStack()
	{
		// Callers cannot modify the returned list, but it is a view, so entries added later still
		// show through it.
		return Collections.unmodifiableList(this.callStack);
	}

	@Override
	public String toString()
	{
		// Leaves out the call stack and the back-reference to the test result.
		return "UnitTestCase [serviceprogram=" + serviceprogram + ", name=" + name + ", status=" + status
				+ ", assertions=" + assertions + ", errorMessage=" + errorMessage + ", executionTime=" + executionTime
				+ "]";
	}

}
