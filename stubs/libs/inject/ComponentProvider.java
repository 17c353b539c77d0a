// Stands in for Firebase's inject.Provider; Firebase is not on the class path.
package inject;

public interface ComponentProvider {
	Object get();
}
