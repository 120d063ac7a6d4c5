// Stand-in for the task library's task: it is complete from the start, and each success listener
// runs on the main thread after the caller returns.
package c.a.a.a.e;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public Task<T> c(Activity activity, d<T> listener) {
        return d(listener);
    }

    public Task<T> d(final d<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(result);
            }
        });
        return this;
    }
}
