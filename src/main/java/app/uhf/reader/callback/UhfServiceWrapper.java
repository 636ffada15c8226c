package app.uhf.reader.callback;

import android.os.RemoteException;
import android.util.Log;
import app.uhf.reader.UhfService;

/**
 * Forwards each call to the service and logs RemoteException under the protocol tag instead of
 * rethrowing. Int methods then return -1; void methods return silently.
 */
public class UhfServiceWrapper {
    private UhfService service;
    // Used as the log tag
    String protocol = "ISO1800_6C";

    /**
     * A null service is rejected here, so no later method needs a null check.
     */
    public UhfServiceWrapper(UhfService service) {
        if (service == null) {
            throw new IllegalArgumentException("context not associated with any application (using a mock context?)");
        }

        this.service = service;
    }

    public void inventory(UhfCallback callback) {
        try {
            service.inventory(callback);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in inventory", e);
        }
    }

    public int killTag(byte[] password, int bank, byte[] code) {
        try {
            return service.kill(password, bank, code);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in kill", e);
        }
        return -1;
    }

    public int lockTag(byte[] password, int bank, byte[] code, int lockType) {
        try {
            return service.lock(password, bank, code, lockType);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in lock", e);
        }
        return -1;
    }

    /**
     * Arguments pass in exactly the order of UhfService.read. Several ints sit side by side, so a
     * swap still compiles.
     */
    public int readTag(byte[] epc, int rfu, byte[] password, byte memory,
                    int address, int dataLength, byte[] data, int rfuTwo, int rfuThree) {
        try {
            return service.read(epc, rfu, password, memory, address, dataLength, data, rfuTwo, rfuThree);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in read", e);
        }
        return -1;
    }

    /**
     * A failed registration is only logged, so the caller gets no sign that callbacks will never
     * arrive.
     */
    public void readTid(UhfCallback mCallback, int clientNum) {
        try {
            service.registerCallback(mCallback, clientNum);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in inventory", e);
        }
    }

    public int writeTag(byte[] epc, int bank, byte[] hexPassword, byte memory, int startAddress, int dataLength, byte[] hexData) {
        try {
            return service.write(epc, bank, hexPassword, memory, startAddress, dataLength, hexData);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in write", e);
        }
        return -1;
    }

}
