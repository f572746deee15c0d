package com.welrotec.pcb.democenter.media.loaders;

import android.os.AsyncTask;

/**
 * Same callbacks as AsyncTask, but execute() runs on AsyncTask's thread pool instead of its
 * serial queue, so loaders and per-cell thumbnail tasks do not wait behind one another.
 * Callbacks other than doInBackground run on the main thread.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

    private final Task task = new Task();

    private class Task extends AsyncTask<Params, Progress, Result> {
        @Override
        protected void onPreExecute() {
            AsyncTaskEx.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return AsyncTaskEx.this.doInBackground(params);
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            AsyncTaskEx.this.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncTaskEx.this.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            AsyncTaskEx.this.onCancelled();
        }

        void publish(Progress... values) {
            publishProgress(values);
        }
    }

    public final AsyncTaskEx<Params, Progress, Result> execute(Params... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return this;
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        return task.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return task.isCancelled();
    }

    protected final void publishProgress(Progress... values) {
        task.publish(values);
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    public void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }
}
