package app.uhf.reader;

import android.os.IInterface;
import android.os.RemoteException;
import app.uhf.reader.callback.UhfCallback;

/**
 * Remote reader interface. Every call crosses a binder and may throw RemoteException, which the
 * manager and wrapper turn into -1, false or a log entry.
 */
public interface UhfService extends IInterface {

    void inventory(UhfCallback callback) throws RemoteException;

    int kill(byte[] password, int bank, byte[] code) throws RemoteException;

    int lock(byte[] password, int bank, byte[] code, int lockType) throws RemoteException;

    int read(byte[] epc, int rfu, byte[] password, byte memory, int address, int dataLength, byte[] data, int rfuTwo, int rfuThree) throws RemoteException;

    int write(byte[] epc, int bank, byte[] hexPassword, byte memory, int startAddress, int dataLength, byte[] hexData) throws RemoteException;

    int setPower(int power) throws RemoteException;

    int setBank(byte channel) throws RemoteException;

    boolean isConnected() throws RemoteException;

    int getCount() throws RemoteException;

    int getVersion() throws RemoteException;

    void registerCallback(UhfCallback mCallback, int clientNum) throws RemoteException;

}
