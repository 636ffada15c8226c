/*
 * Forwards tag operations to the UhfService it was given and turns each RemoteException into a
 * logged error. Calls that return a status give -1 on that failure, while inventory and readTid
 * just log. Exceptions other than RemoteException, such as those rethrown from the service's
 * reply, still reach the caller.
 */
package app.uhf.reader.callback;

import android.os.RemoteException;
import android.util.Log;
import app.uhf.reader.UhfService;

public class UhfServiceWrapper {
    private UhfService service;
    // Used as the log tag
    String protocol = "ISO1800_6C";

    public UhfServiceWrapper(UhfService service) {
        // Fails at construction rather than on first use, so a wrapper never holds a null service.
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

    public int killTag(byte[] password, int epcLength, byte[] epc) {
        try {
            return service.kill(password, epcLength, epc);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in kill", e);
        }
        // This -1 cannot be told apart from a -1 returned by the service itself.
        return -1;
    }

    public int lockTag(byte[] password, int epcLength, byte[] epc, int mask) {
        try {
            return service.lock(password, epcLength, epc, mask);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in lock", e);
        }
        return -1;
    }

    public int readTag(byte[] password, int epcLength, byte[] epc, byte memory,
                    int address, int dataLength, byte[] data, int offset, int length) {
        try {
            return service.read(password, epcLength, epc, memory, address, dataLength, data, offset, length);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in read", e);
        }
        return -1;
    }

    public void readTid(UhfCallback callback, int clientNum) {
        try {
            // Passes callback and clientNum to the service's registerCallback, so any results
            // arrive through the callback.
            service.registerCallback(callback, clientNum);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in inventory", e);
        }
    }

    public int writeTag(byte[] password, int epcLength, byte[] epc, byte memory, int startAddress, int dataLength, byte[] hexData) {
        try {
            return service.write(password, epcLength, epc, memory, startAddress, dataLength, hexData);
        } catch (RemoteException e) {
            Log.e(protocol, "RemoteException in write", e);
        }
        return -1;
    }

}
