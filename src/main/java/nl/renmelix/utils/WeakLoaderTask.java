/*
 * An AsyncTask that holds its context (an activity or fragment) weakly and hands it to onStart,
 * onReady and onAbort only while it is still alive.
 */
package nl.renmelix.utils;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public abstract class WeakLoaderTask<Params, C, Result> extends AsyncTask<Params, Void, Result> {
	private final WeakReference<C> contextReference;

	public WeakLoaderTask(C context) {
		contextReference = new WeakReference<>(context);
	}

	protected C getContext() {
		return contextReference.get();
	}

	public void onStart(C context) {
	}

	public void onReady(C context, Result result) {
	}

	public void onAbort(C context) {
	}

	@Override
	protected void onPreExecute() {
		C context = getContext();
		if (context != null) {
			onStart(context);
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		C context = getContext();
		if (context != null) {
			onReady(context, result);
		}
	}

	@Override
	protected void onCancelled(Result result) {
		C context = getContext();
		if (context != null) {
			onAbort(context);
		}
	}
}
