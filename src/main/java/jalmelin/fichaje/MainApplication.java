/*
 * Holds process-wide static state: the Application instance used for context lookups, the flag
 * that lets readings through, the credentials typed in the login dialog, that dialog, and a
 * one-permit semaphore. onCreate creates the semaphore and installs an uncaught-exception handler
 * that logs the throwable, then passes it to the handler that was installed before.
 */
package jalmelin.fichaje;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;

import jalmelin.fichaje.util.CommonUtils;

import java.util.concurrent.Semaphore;

/** Stores in a static way some data to be common to all application */
public class MainApplication extends Application
{
	private static Application application;
	private static boolean enabled = true;
	private static String IDEmpleado = null;
	private static String password = null;
	private static Dialog loginDialog = null;
	private static Semaphore semaphore;

	/**
	 * Read when the class initializes, before onCreate installs its own handler, so delegation
	 * reaches the earlier handler rather than calling back into this one.
	 */
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		semaphore = new Semaphore(1);

		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable e) {
				handleUncaughtException(thread, e);
			}
		});
	}

	public static Application getApplication()
	{
		return application;
	}

	public static Context getContext()
	{
		return getApplication().getApplicationContext();
	}

	public static boolean isEnabled()
	{
		return enabled;
	}

	public static void setEnabled(boolean enabled)
	{
		MainApplication.enabled = enabled;
	}

	public static String getIDEmpleado()
	{
		return IDEmpleado;
	}

	public static void setIDEmpleado(String IDEmpleado)
	{
		MainApplication.IDEmpleado = IDEmpleado;
	}

	public static String getPassword()
	{
		return password;
	}

	public static void setPassword(String password)
	{
		MainApplication.password = password;
	}

	public static Dialog getLoginDialog()
	{
		return loginDialog;
	}

	public static void setLoginDialog(Dialog dialog)
	{
		MainApplication.loginDialog = dialog;
	}

	public static void acquireSemaphore()
	{
		try {
			if (semaphore.availablePermits() == 0)
				CommonUtils.Log("Bloqueo por semáforo");
			// Blocks until the single permit is free; if the thread is interrupted, the error is
			// logged and the call returns without holding a permit.
			semaphore.acquire();
		} catch (InterruptedException e) {
			CommonUtils.Log(e);
			e.printStackTrace();
		}
	}

	public static void releaseSemaphore()
	{
		// Releases only when the count is zero, so repeated calls cap it at one: after a release
		// the count is 1, and a second call does nothing.
		if (semaphore.availablePermits() <= 0)
			semaphore.release();
	}

	public void handleUncaughtException (Thread thread, Throwable e)
	{
		CommonUtils.Log(e);
		defaultHandler.uncaughtException(thread, e);
	}
}
