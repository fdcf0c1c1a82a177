/*
 * Uncaught-exception handler that first writes the throwable's stack trace to error.txt on
 * external storage, then passes the same thread and throwable to the handler given at
 * construction.
 */
package com.eldania.ishop.object;

import android.os.Environment;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private Thread.UncaughtExceptionHandler system;

    public CrashHandler(Thread.UncaughtExceptionHandler system)
    {
        this.system = system;
    }

    public void uncaughtException(Thread t, Throwable e)
    {
	try
	{
	    String filepath = Environment.getExternalStorageDirectory() + "/error.txt";
	    PrintStream ps = new PrintStream(new FileOutputStream(filepath));
	    e.printStackTrace(ps);
	    ps.close();
	}
	catch (Exception ee)
	{
	}

	// Delegation still runs when the file write failed, because the catch above swallows every
	// exception.
	system.uncaughtException(t, e);
    }
}
