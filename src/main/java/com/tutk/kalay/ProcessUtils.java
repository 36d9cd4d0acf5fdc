/*
 * Runs a command with a time limit. A helper thread blocks in waitFor while the caller joins it
 * for at most timeoutMillis, then returns the exit code or throws TimeoutException. The process is
 * destroyed on every path.
 */
package com.tutk.kalay;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public class ProcessUtils {

	public static int executeCommand(String command, long timeoutMillis) throws IOException,
    InterruptedException, TimeoutException
    {
      Process process = Runtime.getRuntime().exec(command);
      final ExitWaiter exitWaiter = new ExitWaiter(process);
      exitWaiter.start();
      try {
    	  exitWaiter.join(timeoutMillis);
          // exitCode stays null until waitFor returns, so null after join means the time ran out.
          if (exitWaiter.exitCode == null) {
            throw new TimeoutException();
          }
          return exitWaiter.exitCode;
      } catch (InterruptedException ie)
      {
    	  exitWaiter.interrupt();
          // The interrupt status is restored before rethrowing, so callers further up still see
          // it.
          Thread.currentThread().interrupt();
          throw ie;
      }
      finally {
    	  process.destroy();
      }
     
    }

	private static class ExitWaiter extends Thread {
		private final Process process;
		private Integer exitCode;

		private ExitWaiter(Process process) {
			this.process = process;
		}

		@Override
		public void run() {
			try {
				this.exitCode = this.process.waitFor();
			} catch (InterruptedException e) {
			}
		}
	}
}
