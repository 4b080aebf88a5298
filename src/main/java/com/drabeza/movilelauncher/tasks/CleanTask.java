/*
 * Kills each running process that ProcessCleaner reports, on a background thread. Then, on the
 * main thread, it sends a clean-finished message to the reply messenger. If the task is cancelled,
 * the loop stops before the next process and AsyncTask skips onPostExecute, so no message is sent.
 */
package com.drabeza.movilelauncher.tasks;

import android.app.ActivityManager;
import android.os.AsyncTask;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.drabeza.android.memorycleaner.ProcessCleaner;
import com.drabeza.android.memorycleaner.models.AndroidAppProcess;
import com.drabeza.movilelauncher.activities.MemoryCleanerActivity;
import com.drabeza.movilelauncher.util.Log2;

public class CleanTask extends AsyncTask<Void, Void, Void>
{
	private Messenger replyTo;
	private ActivityManager activityManager;

	public CleanTask(final ActivityManager activityManager, Messenger replyTo)
	{
		this.activityManager = activityManager;
		this.replyTo = replyTo;
	}

	@Override
	protected Void doInBackground(Void...params)
	{
		return cleanProcesses(params);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		notifyDone(result);
	}

	protected Void cleanProcesses(Void...params)
	{
		// The process list is read once, and cancellation is checked before each kill.
		for (AndroidAppProcess p : ProcessCleaner.getRunningProcesses())
		{
			if (isCancelled())
				break;
			ProcessCleaner.killProcess(p, activityManager);
		}

		return null;
	}

	protected void notifyDone(Void result)
	{
		// A null messenger means nothing is sent.
		if (replyTo != null)
		{
			Message message = Message.obtain();
			// The reply carries only the message code and no payload; a failed send is just logged.
			message.what = MemoryCleanerActivity.MSG_CLEAN_FINISHED;
			try
			{
				replyTo.send(message);
			}
			catch (RemoteException e)
			{
				Log2.logError("Could not send message.");
			}
		}
	}
}
