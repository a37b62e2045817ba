/*
 * Holds one frame of a test's call stack as public string fields and renders it as a single line
 * of text for the tree view.
 */
package synetia.rpgunit.model;

import org.apache.commons.lang3.StringUtils;

public class CallStackEntry
{

	public String senderProgramName;
	public String senderProgramLibrary;
	public String senderModuleName;
	public String senderModuleLibrary;
	public String statementNumber;
	public String procedureName;

	/**
	 * Produces for example PROC(LIB/PGM => MODLIB/MOD : 120); each library and its slash are left
	 * out when null or empty, but a null procedure, program, module or statement prints as null.
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(this.procedureName + "(");
		if (StringUtils.isNotEmpty(this.senderProgramLibrary))
		{
			sb.append(this.senderProgramLibrary);
			sb.append("/");
		}
		sb.append(this.senderProgramName);
		sb.append(" => ");
		if (StringUtils.isNotEmpty(this.senderModuleLibrary))
		{
			sb.append(this.senderModuleLibrary);
			sb.append("/");
		}
		sb.append(this.senderModuleName);

		sb.append(" : ");
		sb.append(this.statementNumber);

		sb.append(")");

		return sb.toString();
	}
}
