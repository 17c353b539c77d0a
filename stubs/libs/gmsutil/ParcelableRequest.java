// Stands in for play-services-base's TelemetryData as com.getcapacitor.SharedHolder.callService writes it to a parcel; GMS is not on the class path.
package gmsutil;

import android.os.Parcel;

public interface ParcelableRequest {
    void writeToParcel(Parcel parcel, int flags);
}
