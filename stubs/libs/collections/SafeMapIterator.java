// Stands in for SafeIterableMap's IteratorWithAdditions (restricted), which com.getcapacitor.SharedHolder.performSave uses.
package collections;

import java.util.Iterator;

public class SafeMapIterator implements Iterator {
    public SafeMapIterator(SafeMap map) {
    }

    public boolean hasNext() {
        return false;
    }

    public Object next() {
        throw new java.util.NoSuchElementException();
    }
}
