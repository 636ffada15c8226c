package app.uhf.reader;

import android.content.Context;
import android.content.Intent;

/**
 * Binds the reader's service and hands back the manager that the connection fills.
 */
public final class RfidManagerFactory {

    public static final String SERVICE_ACTION = "com.olc.uhf.tech.IUhfService";

    public static final String SERVICE_PACKAGE = "com.olc.uhf";

    private RfidManagerFactory() {
    }

    /**
     * Returns null where bindService refuses, so the plugin answers onInit with false.
     */
    public static UhfManager create(Context context) {
        UhfManager manager = new UhfManager(context);
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        return context.bindService(intent, manager, Context.BIND_AUTO_CREATE) ? manager : null;
    }
}
