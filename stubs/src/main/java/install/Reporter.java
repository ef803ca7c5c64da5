/*
 * Stand-in for the installer host, written from the callers in this project.
 */
package install;

import utils.log.Log;

/**
 * Reports an installer's progress and failures to the log.
 */
public class Reporter
{
	/**
	 * Reports a status line.
	 *
	 * @param status The status to report.
	 */
	public void reportStatus(String status)
	{
		Log.println(status);
	}

	/**
	 * Reports a failure.
	 *
	 * @param t The failure.
	 */
	public void reportException(Throwable t)
	{
		Log.println(String.valueOf(t));
	}
}
