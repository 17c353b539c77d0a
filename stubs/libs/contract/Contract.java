// Stands in for an unidentified library interface that app.database.SharedValues implements.
package contract;

public interface Contract {
}
