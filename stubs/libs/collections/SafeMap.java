// Stands in for androidx.arch.core's SafeIterableMap (restricted; its iterator registry), which com.getcapacitor.SharedHolder.performSave walks.
package collections;

import java.util.Map;
import java.util.WeakHashMap;

public class SafeMap {
    public final Map iterators = new WeakHashMap();
}
