package com.cyvevo.bookland.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A task whose doInBackground runs on an executor while onPreExecute, onPostExecute and
 * onCancelled run on the main thread. execute() uses one serial background thread on every API
 * level; executeOnExecutor takes the caller's executor. A task runs once.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	private final AtomicBoolean mCancelled = new AtomicBoolean();
	private final AtomicBoolean mPosted = new AtomicBoolean();
	private FutureTask<Result> mFuture;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	/**
	 * Before the start only marks the task; a running doInBackground is interrupted only when
	 * mayInterruptIfRunning is set. onPostExecute is then replaced by onCancelled.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled.set(true);
		return mFuture == null || mFuture.cancel(mayInterruptIfRunning);
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(SERIAL_EXECUTOR, params);
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
		if (mFuture != null)
			throw new IllegalStateException("Cannot execute task: the task has already been executed");
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() {
				Result result = null;
				try {
					if (!isCancelled())
						result = doInBackground(params);
				} finally {
					postResult(result);
				}
				return result;
			}
		}) {
			@Override
			protected void done() {
				// A task cancelled before it ran never calls the callable.
				if (isCancelled())
					postResult(null);
			}
		};
		onPreExecute();
		exec.execute(mFuture);
		return this;
	}

	private void postResult(final Result result) {
		if (!mPosted.compareAndSet(false, true))
			return;
		HANDLER.post(new Runnable() {
			@Override
			public void run() {
				if (isCancelled())
					onCancelled();
				else
					onPostExecute(result);
			}
		});
	}
}
