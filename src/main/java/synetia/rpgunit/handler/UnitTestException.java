package synetia.rpgunit.handler;

/**
 * Signals that a unit test could not be run; the jobs report it as a service program without test
 * cases.
 */
public class UnitTestException extends Exception
{
    private static final long serialVersionUID = 1L;
}
