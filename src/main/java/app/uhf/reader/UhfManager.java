/*
 * Tracks the binder connection to the reader's service and exposes its version, power, frequency
 * and connection queries. When the connection comes up, the binder is wrapped in a
 * UhfService.Proxy held in service. Each query checks service first and returns -1 or false when
 * it is null or when the binder call throws RemoteException. Tag operations go through a
 * UhfServiceWrapper that is created on first request, so the connection must be up by then.
 */
package app.uhf.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import app.uhf.reader.callback.UhfServiceWrapper;

public final class UhfManager implements ServiceConnection {

    /**
     * Built once by getReader and kept after that, even after release or onServiceDisconnected
     * sets service to null.
     */
    UhfServiceWrapper wrapper;

    private UhfService service;

    private final Context context;

    public UhfManager(Context context) {
        this.context = context;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new UhfService.Proxy(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /**
     * Ends the binding to the reader's service.
     */
    public void release() {
        // Android throws IllegalArgumentException here if this connection is not currently bound.
        context.unbindService(this);
        service = null;
    }

    public UhfServiceWrapper getReader() {
        // Before onServiceConnected, service is null and the wrapper constructor throws
        // IllegalArgumentException.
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

    public int getTransmissionPower() {
        try {
            return service != null ? service.getPower() : -1;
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

    public int setFrequency(byte area) {
        try {
            return service != null ? service.setFrequency(area) : -1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public int setTransmissionPower(int power) {
        try {
            return service != null ? service.setPower(power) : -1;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
