// Stands in for androidx.core's ActivityRecreator (restricted: main handler, relaunch method, thread and token fields), which DispatchRunnable kind 19 uses.
package compat;

import android.os.Handler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class RecreateCompat {
    public static Handler handler;
    public static Method transactMethod;
    public static Field clientField;
    public static Field instanceField;
    public static Field tokenField;
    public static Field recordField;
}
