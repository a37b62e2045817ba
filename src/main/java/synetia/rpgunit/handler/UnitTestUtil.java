package synetia.rpgunit.handler;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Bin2;
import com.ibm.as400.access.AS400Bin4;
import com.ibm.as400.access.AS400Bin8;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.ObjectList;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.UserSpace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import synetia.common.model.IConnection;
import synetia.common.model.IRemoteObject;
import synetia.rpgunit.model.CallStackEntry;
import synetia.rpgunit.model.UnitTestCase;
import synetia.rpgunit.model.UnitTestResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class providing several methods to work with a service program / unit test.
 *
 */
public class UnitTestUtil
{
    /**
     * Executes a remote unit test and returns the test result
     *
     * @param serviceprogram unit test
     * @param rpgunitLibrary library to which rpgunit has been installed
     * @param rpgunitRunner name test case runner (takes care of the interface between the IDE and the test case runner)
     * @param rpgunitJobd job description
     * @return UnitTestResult with all unit test details
     * @throws Exception
     */
    public static UnitTestResult runRemoteUnitTest(IRemoteObject serviceprogram, String rpgunitLibrary, String rpgunitRunner,
        String rpgunitJobd) throws Exception
    {
        UnitTestResult testResult = null;
        /** Retrieve AS400 connection object */
        AS400 system = serviceprogram.getConnection().getSystem();

        /** Add rpgunit library to library list */
        addLibrary(system, rpgunitLibrary);

        /** Build fully qualified path to job description (JOBD), if only an object name is provided use *LIBL as library */
        QSYSObjectPathName jobd = buildJobDescription(rpgunitJobd);

        QSYSObjectPathName testRunner = new QSYSObjectPathName(rpgunitLibrary, rpgunitRunner, "PGM");

        /** Create userspace in QTEMP library used by test runner to store data */
        UserSpace us = createUserspace(serviceprogram.getConnection());

        try
        {
            /** Execute unit test and check exit value */
            int rc = executeTest(system, us, new QSYSObjectPathName(serviceprogram.getPath()), testRunner, jobd, rpgunitLibrary);

            // Only return codes 0 and -1 lead to reading the user space; any other value from the
            // runner aborts the run with an exception naming the test and the code.
            switch (rc)
            {
                case UnitTestResult.SUCCESS:
                case UnitTestResult.FAILURE:
                    /** Retrieve unit test result from userspace */
                    testResult = retrieveUnitTestResult(system, us, serviceprogram, rpgunitLibrary);
                    break;
                default:
                    throw new Exception("Unit test " + serviceprogram.getName() + " exited with return code " + rc + ".");
            }
        }
        finally
        {
            // The space is deleted after every run, failed ones too. A failed delete is ignored so
            // that the result already read is still returned.
            try
            {
                /** Try to delete userspace */
                us.delete();
            }
            catch (Exception e)
            {
            }
        }

        /** Return unit test result */
        return testResult;
    }

    /**
     * Build fully qualified path to job description (JOBD), if only an object name is provided use *LIBL as library.
     *
     * @param rpgunitJobd job description
     * @return QSYSObjectPathName object
     * @throws Exception
     */
    private static QSYSObjectPathName buildJobDescription(String rpgunitJobd) throws Exception
    {
        QSYSObjectPathName jobd = new QSYSObjectPathName();
        jobd.setObjectType("JOBD");
        // The limit of 2 splits only at the first slash: "LIB/JOBD" gives library LIB and object
        // JOBD, while "A/B/C" gives library A and object "B/C". A value without a slash, including
        // an empty one, becomes a single name in the library list.
        String[] parts = rpgunitJobd.split("/", 2);
        if (parts.length == 1)
        {
            // The runner looks up a job description qualified with *LIBL through the library list.
            jobd.setLibraryName("*LIBL");
            jobd.setObjectName(parts[0]);
        }
        else
        {
            jobd.setLibraryName(parts[0]);
            jobd.setObjectName(parts[1]);
        }
        return jobd;
    }

    /**
     * Add rpgunit library to the end of the library list.
     *
     * @param system AS400 Object
     * @param rpgunitLibrary library to which rpgunit has been installed
     */
    private static void addLibrary(AS400 system, String rpgunitLibrary)
    {
        try
        {
            // Only exceptions from run() stop the test. Its boolean result is not checked, so a
            // command that ends with error messages, for example because the library is already
            // listed, lets the run continue.
            new CommandCall(system, "ADDLIBLE " + rpgunitLibrary + " *LAST").run();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Retrieve unit test result.
     *
     * @param system AS400 object
     * @param us used userspace
     * @param serviceprogram unit test object
     * @param rpgunitLibrary library to which rpgunit has been installed
     * @return UnitTestResult object
     * @throws Exception
     */
    private static UnitTestResult retrieveUnitTestResult(AS400 system, UserSpace us, IRemoteObject serviceprogram,
        String rpgunitLibrary) throws
        Exception
    {
        AS400Bin4 intConv = new AS400Bin4();
        UnitTestResult result = new UnitTestResult(serviceprogram);

        /** Reads total bytes of userspace */
        byte[] bytes = getUserspaceBytes(us);

        // Header layout, all 4-byte binary values: 0 holds the used byte count, 28/32/36/40 hold
        // runs, assertions, failures and errors, 44 holds the offset of the first test case entry
        // and 48 the number of entries.
        int offsetTestcases = intConv.toInt(bytes, 44);

        result.setNumberRuns(intConv.toInt(bytes, 28));
        result.setNumberAssertions(intConv.toInt(bytes, 32));
        result.setNumberFailures(intConv.toInt(bytes, 36));
        result.setNumberErrors(intConv.toInt(bytes, 40));
        result.setNumberTestCases(intConv.toInt(bytes, 48));

        /** Retrieve test case entries from userspace */
        result.addTestCases(retrieveTestCases(system, bytes, result, serviceprogram, offsetTestcases, rpgunitLibrary));

        return result;
    }

    /**
     * Return userspace bytes
     *
     * @param us used userspace
     * @return byte array of userspace
     * @throws Exception
     */
    private static byte[] getUserspaceBytes(UserSpace us) throws Exception
    {
        AS400Bin4 intConv = new AS400Bin4();

        /** Reads total bytes of userspace */
        byte[] bytes = new byte[4];
        // The first 4 bytes hold the number of bytes the runner filled, header included. The space
        // is then read again with exactly that length. A count below 52 leaves the header reads
        // past the end of the array.
        us.read(bytes, 0);
        int usedUserspaceBytes = intConv.toInt(bytes);
        bytes = new byte[usedUserspaceBytes];
        us.read(bytes, 0);

        return bytes;
    }

    /**
     * Retrieve test case entries from userspace.
     *
     * @param system AS400 object
     * @param bytes byte array from userspace
     * @param result UnitTestResult object
     * @param serviceprogram unit test object
     * @param offsetTestcases offset entry from userspace
     * @param rpgunitLibrary library to which rpgunit has been installed
     * @return List of all test cases
     * @throws Exception
     */
    private static List<UnitTestCase> retrieveTestCases(AS400 system, byte[] bytes, UnitTestResult result,
        IRemoteObject serviceprogram, int offsetTestcases, String rpgunitLibrary) throws Exception
    {
        List<UnitTestCase> testCases = new ArrayList<UnitTestCase>();

        /** Loop through all test cases */
        for (int i = 0; i < result.getNumberTestCases(); i++)
        {
            // Entries form a chain. Each entry holds the absolute offset of the next one at +28,
            // and the header count, not the chain, decides how many are read.
            Object[] returnValue = buildTestCase(result, serviceprogram, bytes, offsetTestcases, rpgunitLibrary);
            testCases.add((UnitTestCase) returnValue[0]);
            offsetTestcases = (Integer) returnValue[1];
        }

        return testCases;
    }

    /**
     * Build test case entry from userspace.
     *
     * @param result UnitTestResult object
     * @param serviceprogram unit test object
     * @param bytes byte array from userspace
     * @param offset offset position
     * @param rpgunitLibrary library to which rpgunit has been installed
     * @return object array with test case and offset next test case
     * @throws Exception
     */
    private static Object[] buildTestCase(UnitTestResult result, IRemoteObject serviceprogram, byte[] bytes, int offset,
        String rpgunitLibrary)
        throws Exception
    {
        UnitTestCase testcase = new UnitTestCase(result, serviceprogram);
        AS400 system = serviceprogram.getConnection().getSystem();
        CharConverter charConv = new CharConverter(system.getCcsid(), system);
        AS400Bin2 shortConv = new AS400Bin2();
        AS400Bin4 intConv = new AS400Bin4();
        AS400Bin8 longConv = new AS400Bin8();
        String statusCode = null;

        // One status character at +4, converted with the job CCSID. S, F and E map to a status;
        // any other value leaves the status null.
        statusCode = charConv.byteArrayToString(bytes, offset + 4, 1);
        testcase.setStatus(getStatus(statusCode));

        testcase.setAssertions(intConv.toInt(bytes, offset + 16));
        // The name length is at +32 and the name text starts at +36. The message text starts at
        // +136, so the name field holds at most 100 bytes.
        short nameLength = shortConv.toShort(bytes, offset + 32);
        testcase.setName(charConv.byteArrayToString(bytes, offset + 36, nameLength).trim());

        // The message length is at +34 and the text starts at +136. Execution time starts at
        // +1160, so the message field is 1160 - 136 = 1024 bytes.
        short exceptionLength = shortConv.toShort(bytes, offset + 34);
        String errorMessage = charConv.byteArrayToString(bytes, offset + 136, exceptionLength);

        // The call stack is read only when a message exists. The message is not trimmed, so a
        // length above zero made only of blanks still counts.
        if (!StringUtils.isEmpty(errorMessage))
        {
            testcase.setErrorMessage(errorMessage);
            // The entry count is at +20 and the offset of the first call stack entry at +24. Stack
            // entries are chained like test cases.
            int numberCallStackEntries = intConv.toInt(bytes, offset + 20);
            int offsetCallStack = intConv.toInt(bytes, offset + 24);

            for (int i = 0; i < numberCallStackEntries; i++)
            {
                Object[] returnValue = buildCallStackEntry(bytes, offsetCallStack, system);
                CallStackEntry callStackEntry = (CallStackEntry) returnValue[0];

                /** Remove all call stack entries related to test case runner program RPG-Unit/RUPGMRMT */
                if (callStackEntry.senderProgramLibrary.equals(rpgunitLibrary) && callStackEntry.senderProgramName.equals("RUPGMRMT"))
                {
                    break;
                }

                testcase.addCallStackEntry(callStackEntry);
                // Advanced only after the entry is kept; after the break the offset is no longer
                // used.
                offsetCallStack = (Integer) returnValue[1];
            }
        }
        // Execution time is an 8-byte binary value at +1160.
        testcase.setExecutionTime(longConv.toLong(bytes, offset + 1160));
        int offsetNextEntry = intConv.toInt(bytes, offset + 28);

        return new Object[] { testcase, offsetNextEntry };
    }

    /**
     * Return status object based on status code from test case result.
     *
     * @param statusCode status code string from test case result
     * @return UnitTestCase status object
     */
    private static UnitTestCase.Status getStatus(String statusCode)
    {
        switch (statusCode)
        {
            case "S":

                return UnitTestCase.Status.Success;

            case "F":

                return UnitTestCase.Status.Failure;

            case "E":

                return UnitTestCase.Status.Error;
        }
        // Unknown status codes give null, which callers of setStatus must tolerate.
        return null;
    }

    /**
     * Build Call stack entry of test case result.
     *
     * @param bytes byte array from userspace
     * @param offset offset position
     * @param system AS400 object
     * @return object array with call stack entry and offset next call stack entry
     * @throws Exception
     */
    private static Object[] buildCallStackEntry(byte[] bytes, int offset, AS400 system) throws Exception
    {
        CharConverter charConv = new CharConverter(system.getCcsid(), system);
        AS400Bin2 shortConv = new AS400Bin2();
        AS400Bin4 intConv = new AS400Bin4();

        CallStackEntry entry = new CallStackEntry();
        // Offset of the next call stack entry, 4 bytes at +54.
        int offsetNext = intConv.toInt(bytes, offset + 54);

        // Fixed 10-character fields: program 0-9, program library 10-19, module 20-29, module
        // library 30-39, statement 40-49.
        entry.senderProgramName = charConv.byteArrayToString(bytes, offset, 10).trim();
        entry.senderProgramLibrary = charConv.byteArrayToString(bytes, offset + 10, 10).trim();

        // "*N" marks a library that is not available and is stored as an empty string instead.
        if (entry.senderProgramLibrary.equals("*N"))
        {
            entry.senderProgramLibrary = "";
        }

        entry.senderModuleName = charConv.byteArrayToString(bytes, offset + 20, 10).trim();
        entry.senderModuleLibrary = charConv.byteArrayToString(bytes, offset + 30, 10).trim();

        if (entry.senderModuleLibrary.equals("*N"))
        {
            entry.senderModuleLibrary = "";
        }

        entry.statementNumber = charConv.byteArrayToString(bytes, offset + 40, 10).trim();
        // The procedure name length is a 2-byte value at +66 and the text follows at +68.
        short procedureNameLength = shortConv.toShort(bytes, offset + 66);
        entry.procedureName = charConv.byteArrayToString(bytes, offset + 68, procedureNameLength).trim();

        return new Object[] { entry, offsetNext };
    }

    /**
     * Execute unit test.
     *
     * @param system AS400 object
     * @param us used userspace
     * @param test unit test object
     * @param testRunner test case runner (takes care of the interface between the IDE and the test case runner)
     * @param jobd RPG-Unit job description
     * @param rpgunitLibrary library to which rpgunit has been installed
     * @return int value exit value of test execution
     * @throws Exception
     */
    private static int executeTest(AS400 system, UserSpace us, QSYSObjectPathName test, QSYSObjectPathName testRunner,
        QSYSObjectPathName jobd, String rpgunitLibrary) throws
        Exception
    {
        int returnValue = 0;
        AS400Bin4 intConv = new AS400Bin4();

        /** build user space path */
        QSYSObjectPathName usPath = new QSYSObjectPathName(us.getPath());

        /** compose test execution parameter */
        ProgramParameter[] parameter = composeProgramParameter(system, usPath, jobd, test, rpgunitLibrary);

        /** Compose program call */
        ProgramCall program = new ProgramCall(system);
        program.setProgram(testRunner.getPath());
        program.setParameterList(parameter);

        /** Run unit test */
        if (program.run())
        {
            // The first parameter is the 4-byte output buffer for the runner's return code; it is
            // read only after a successful call.
            returnValue = intConv.toInt(program.getParameterList()[0].getOutputData());
        }
        else
        {
            AS400Message[] msgList = program.getMessageList();
            StringBuilder as400ErrorMsg = new StringBuilder();
            // Every message is appended as "ID - text " so that the exception carries the full
            // message list from the call.
            for (int j = 0; j < msgList.length; j++)
            {
                as400ErrorMsg.append(msgList[j].getID() + " - " + msgList[j].getText() + " ");
            }
            throw new Exception("Error during test execution. " + as400ErrorMsg.toString());
        }

        /** Return return code of test */
        return returnValue;
    }

    /**
     * Adds rpgunit library and current job library list to library list which is passed to the test case runner.
     *
     * @param system AS400 object
     * @param rpgunitLibrary library to which rpgunit has been installed
     * @return ProgramParameter with byte array which contains all libraries to be added
     * @throws Exception
     */
    private static ProgramParameter composeLibraryList(AS400 system, String rpgunitLibrary) throws Exception
    {
        CharConverter conv = new CharConverter(system.getCcsid(), system);

        /** Get current job library list */
        List<String> libraryList = new ArrayList<String>(Arrays.asList(system.getJobs(2)[0].getUserLibraryList()));

        /** Add rpgunit library to library list, if it is not already in the library list */
        if (!libraryList.contains(rpgunitLibrary))
        {
            // The contains check keeps the library from being listed twice when ADDLIBLE has
            // already put it in the job's list.
            libraryList.add(rpgunitLibrary);
        }

        /** Compose library list string */
        StringBuilder sb = new StringBuilder();
        for (String library : libraryList)
        {
            // Each name is padded to 10 characters and the whole string to 2500, room for 250
            // entries. For example, 3 libraries give 30 characters followed by 2470 blanks.
            // rightPad never truncates, so longer names or more than 250 libraries make the field
            // longer.
            sb.append(StringUtils.rightPad(library, 10));
        }
        String allLibrariesString = StringUtils.rightPad(sb.toString(), 2500);

        /** Convert library list string to byte array */
        byte[] content = conv.stringToByteArray(allLibrariesString);
        AS400Bin2 shortConv = new AS400Bin2();
        byte[] numberEntries = shortConv.toBytes((short) libraryList.size());

        /** Concatenate number of libraries and all libraries */
        byte[] bytes = new byte[numberEntries.length + content.length];
        System.arraycopy(numberEntries, 0, bytes, 0, numberEntries.length);
        // Layout: 2-byte entry count, then the padded names starting at byte 2.
        System.arraycopy(content, 0, bytes, 2, content.length);

        ProgramParameter parameter = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, bytes);

        return parameter;
    }

    /**
     * Compose test cases parameter
     *
     * @param system AS400 object
     * @return ProgramParameter object with byte array
     * @throws Exception
     */
    private static ProgramParameter composeTestProcedureList(AS400 system) throws Exception
    {
        CharConverter conv = new CharConverter(system.getCcsid(), system);
        AS400Bin2 shortConv = new AS400Bin2();

        /** Number of test cases */
        byte[] numberEntries = shortConv.toBytes((short) 1);

        /** Length of procedure name parameter */
        byte[] procLen = shortConv.toBytes((short) 4);

        /** Content of procedure name parameter (*ALL, means run all test cases) */
        byte[] content = conv.stringToByteArray(StringUtils.rightPad("*ALL", 256));

        /** Concatenates parameter as byte array */
        byte[] bytes = new byte[numberEntries.length + procLen.length + content.length];
        // Layout is count (2) + name length (2) + name (256) = 260 bytes. Copying 256 bytes
        // assumes the CCSID converts one character to one byte.
        System.arraycopy(numberEntries, 0, bytes, 0, 2);
        System.arraycopy(procLen, 0, bytes, 2, 2);
        System.arraycopy(content, 0, bytes, 4, 256);

        ProgramParameter parameter = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, bytes);

        return parameter;
    }

    /**
     * Compose test execution parameter
     *
     * @param system AS400 object
     * @param usPath userspace path
     * @param jobdPath job description path
     * @param test unit test object
     * @param rpgunitLibrary library to which rpgunit has been installed
     * @return Array of ProgramParameter
     * @throws Exception
     */
    private static ProgramParameter[] composeProgramParameter(AS400 system, QSYSObjectPathName usPath,
        QSYSObjectPathName jobdPath, QSYSObjectPathName test, String rpgunitLibrary) throws
        Exception
    {
        CharConverter conv = new CharConverter(system.getCcsid(), system);
        // The runner reads its parameters by position, so the index of each entry below must not
        // change.
        ProgramParameter[] parameter = new ProgramParameter[10];

        /** Return parameter used to return test execution result at end of test run */
        parameter[0] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, 4);

        /** Path to used userspace */
        parameter[1] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, conv.stringToByteArray(usPath.toQualifiedObjectName()));

        /** Path to test service program */
        parameter[2] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, conv.stringToByteArray(test.toQualifiedObjectName()));

        /** List of test case procedure(s) to be executed */
        parameter[3] = composeTestProcedureList(system);

        /** Test case state (*API - only use function TestCase, *UI - Unit Interface: call testcase procedures interactively, *AUTO - Unit Interface:
         * call test case procedures automatically) */
        parameter[4] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, conv.stringToByteArray(StringUtils.rightPad("*API", 10)));

        /** Test case level (if messages shall be written into output (*DUMMY) or joblog (*ALL)) */
        parameter[5] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, conv.stringToByteArray(StringUtils.rightPad("*ALL", 10)));

        /** Defines in which case test case result shall be written into userspace (*ALLWAYS - always, *ERROR - only if error appeared) */
        parameter[6] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, conv.stringToByteArray(StringUtils.rightPad("*ALLWAYS", 10)));

        /** Add current job library list to library list, which is passed to the test case runner */
        parameter[7] = composeLibraryList(system, rpgunitLibrary);

        /** Path to job description which shall be used for the test case execution */
        parameter[8] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, conv.stringToByteArray(jobdPath.toQualifiedObjectName()));

        /** Defines if only test case procedures (*NO) shall be run or if test cases of the RPGUnit service program shall be run too (*YES). */
        parameter[9] = new ProgramParameter(ProgramParameter.PASS_BY_REFERENCE, conv.stringToByteArray(StringUtils.rightPad("*NO", 10)));

        return parameter;
    }

    /**
     * Create new userspace in QTEMP library
     *
     * @param conn IConnection related to a local based on the used AS400 object and work directory
     * @return UserSpace object
     * @throws Exception
     */
    private static UserSpace createUserspace(IConnection conn) throws Exception
    {
        // "RU" plus the last 8 digits of the epoch seconds gives a 10-character object name. For
        // example, 1700000123 gives RU00000123.
        String secs = String.valueOf(System.currentTimeMillis() / 1000);
        String usName = "RU" + secs.substring(secs.length() - 8);
        UserSpace us = new UserSpace(conn.getSystem(), QSYSObjectPathName.toPath("QTEMP", usName, "USRSPC"));
        // QTEMP is private to each job, so the space must be created and read through the same
        // server job that runs the program call.
        us.setMustUseProgramCall(true);
        // 65535 bytes, initial value 0. Replace is true, so a second run in the same second
        // replaces the first run's space.
        us.create(65535, true, "MIWORKPLAC", (byte) 0, "Userspace for Unit Test", "*ALL");

        return us;
    }

    /**
     * Checks if test case runner exists in provided rpgunit library
     *
     * @param conn IConnection related to a local based on the used AS400 object and work directory
     * @param rpgunitLibrary library to which rpgunit has been installed
     * @param rpgunitRunner name test case runner
     * @return true if test case runner could be found, otherwise false
     * @throws Exception
     */
    public static boolean isTestCaseRunnerAvailable(IConnection conn, String rpgunitLibrary, String rpgunitRunner) throws Exception
    {
        boolean available = false;
        ObjectList objects = new ObjectList(conn.getSystem(), rpgunitLibrary, rpgunitRunner, "*PGM");
        objects.load();
        // True as soon as at least one *PGM object matches the library and name.
        available = objects.getObjects().hasMoreElements();
        objects.close();

        return available;
    }
}
