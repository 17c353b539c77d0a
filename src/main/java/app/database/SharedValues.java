/*
 * Creates one static default instance when the class loads and shares it through this abstract
 * base.
 */
package app.database;

import contract.Contract;
import merged.MergedFieldlessClass;

public abstract class SharedValues implements Contract {
    public static final MergedFieldlessClass defaultValue = new MergedFieldlessClass(6);
}
