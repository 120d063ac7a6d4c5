// Stand-in for the task library's success listener.
package c.a.a.a.e;

public interface d<T> {
    void a(T result);
}
