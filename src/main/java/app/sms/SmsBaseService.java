/*
 * Abstract Android Service with no members of its own, so subclasses supply all behavior.
 */
package app.sms;

import android.app.Service;

public abstract class SmsBaseService extends Service {
}
