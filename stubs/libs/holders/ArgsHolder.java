// Stands in for the play-services-base call-arguments holder that com.getcapacitor.SharedHolder.callService unwraps; GMS is not on the class path.
package holders;

public class ArgsHolder {
    public Object payload;
}
