package app.database;

import contract.Contract;
import state.PasskeyState;

public abstract class SharedValues implements Contract {
    /**
     * One instance, shared by every user of this default.
     */
    public static final PasskeyState defaultValue = new PasskeyState(6);
}
