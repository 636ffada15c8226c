package app.uhf.reader;

import android.os.RemoteException;
import app.uhf.reader.callback.UhfServiceWrapper;

/**
 * Facade over an optional service. When the service is absent or the remote call throws, each
 * method returns -1 (false for isConnected), so a genuine -1 from the service looks the same.
 */
public final class UhfManager {

    UhfServiceWrapper wrapper;

    private UhfService service;


    /**
     * Builds the wrapper once and reuses it. With a null service the wrapper constructor throws
     * IllegalArgumentException and nothing is cached.
     */
    public UhfServiceWrapper getWrapper() {
        if (wrapper == null) {
            wrapper = new UhfServiceWrapper(service);
        }
        return wrapper;
    }

    public int getVersion() {
        try {
            return service != null ? service.getVersion() : -1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int getCount() {
        try {
            return service != null ? service.getCount() : -1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public boolean isConnected() {
        try {
            return service != null && service.isConnected();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int setBank(byte channel) {
        try {
            return service != null ? service.setBank(channel) : -1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int setPower(int power) {
        try {
            return service != null ? service.setPower(power) : -1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
