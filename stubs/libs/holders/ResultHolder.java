// Stands in for ActivityResultContract.SynchronousResult (its private value), which TaskRunnable kind 0 delivers.
package holders;

public class ResultHolder {
    public Object value;
}
