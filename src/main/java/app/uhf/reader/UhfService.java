/*
 * Declares the reader service's remote API, plus a client-side Proxy that turns each method into
 * one synchronous binder transaction. Each Proxy method builds a request Parcel headed by the
 * interface token and writes its arguments in a fixed order. It then hands the Parcel to call,
 * which sends it, rethrows any exception the service reported, and reads an int result. For read,
 * call also copies the returned bytes into the caller's buffer. Transaction codes and argument
 * order together form the wire contract with the service, so both must stay matched with the
 * service side.
 */
package app.uhf.reader;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import app.uhf.reader.callback.UhfCallback;

public interface UhfService extends IInterface {

    void inventory(UhfCallback callback) throws RemoteException;

    int kill(byte[] password, int epcLength, byte[] epc) throws RemoteException;

    int lock(byte[] password, int epcLength, byte[] epc, int mask) throws RemoteException;

    /**
     * Returns the service's int status; data receives the bytes sent back in the reply.
     */
    int read(byte[] password, int epcLength, byte[] epc, byte memory, int address, int dataLength, byte[] data, int offset, int length) throws RemoteException;

    int write(byte[] password, int epcLength, byte[] epc, byte memory, int startAddress, int dataLength, byte[] hexData) throws RemoteException;

    int setPower(int power) throws RemoteException;

    int setFrequency(byte area) throws RemoteException;

    boolean isConnected() throws RemoteException;

    int getPower() throws RemoteException;

    int getVersion() throws RemoteException;

    void registerCallback(UhfCallback callback, int clientNum) throws RemoteException;

    /**
     * Client side of the reader's service: each call is one binder transaction, numbered by the
     * method's place in this interface.
     */
    class Proxy implements UhfService {

        /**
         * Written by request() at the head of every request, ahead of the arguments.
         */
        private static final String _DESCRIPTOR = "com.olc.uhf.tech.IUhfService";

        /**
         * Codes run from FIRST_CALL_TRANSACTION (1) for INVENTORY to 11 for REGISTER_CALLBACK.
         * Binder dispatches on these numbers, so inserting or reordering one moves every later
         * call onto a different service method.
         */
        private static final int INVENTORY = IBinder.FIRST_CALL_TRANSACTION;
        private static final int KILL = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int LOCK = IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int READ = IBinder.FIRST_CALL_TRANSACTION + 3;
        private static final int WRITE = IBinder.FIRST_CALL_TRANSACTION + 4;
        private static final int SET_POWER = IBinder.FIRST_CALL_TRANSACTION + 5;
        private static final int SET_FREQUENCY = IBinder.FIRST_CALL_TRANSACTION + 6;
        private static final int IS_CONNECTED = IBinder.FIRST_CALL_TRANSACTION + 7;
        private static final int GET_POWER = IBinder.FIRST_CALL_TRANSACTION + 8;
        private static final int GET_VERSION = IBinder.FIRST_CALL_TRANSACTION + 9;
        private static final int REGISTER_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 10;

        private final IBinder remote;

        public Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        /**
         * Returns a pooled Parcel with the token already written. call recycles it, so each
         * request serves exactly one transaction.
         */
        private static Parcel request() {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(_DESCRIPTOR);
            return data;
        }

        /**
         * Sends the call and reads its reply: the int result where there is one, then the buffer
         * into out where out is given.
         */
        private int call(int code, Parcel data, boolean hasResult, byte[] out) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                // Flags 0 make transact block until the service replies, even for calls that
                // return nothing.
                remote.transact(code, data, reply, 0);
                // If the service wrote an exception into the reply, it is thrown here, before any
                // result is read.
                reply.readException();
                // Calls without a result get 0, which inventory and registerCallback ignore.
                int result = hasResult ? reply.readInt() : 0;
                if (out != null) {
                    // Parcel.readByteArray fills out in place and throws if the array length in
                    // the reply differs from out.length.
                    reply.readByteArray(out);
                }
                return result;
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void inventory(UhfCallback callback) throws RemoteException {
            Parcel data = request();
            // Sends the callback as a binder so the service can call back into this process; a
            // null callback throws NullPointerException here.
            data.writeStrongBinder(callback.asBinder());
            call(INVENTORY, data, false, null);
        }

        @Override
        public int kill(byte[] password, int epcLength, byte[] epc) throws RemoteException {
            Parcel data = request();
            data.writeByteArray(password);
            data.writeInt(epcLength);
            data.writeByteArray(epc);
            return call(KILL, data, true, null);
        }

        @Override
        public int lock(byte[] password, int epcLength, byte[] epc, int mask) throws RemoteException {
            Parcel data = request();
            data.writeByteArray(password);
            data.writeInt(epcLength);
            data.writeByteArray(epc);
            data.writeInt(mask);
            return call(LOCK, data, true, null);
        }

        @Override
        public int read(byte[] password, int epcLength, byte[] epc, byte memory, int address, int dataLength, byte[] data, int offset, int length) throws RemoteException {
            Parcel request = request();
            request.writeByteArray(password);
            request.writeInt(epcLength);
            request.writeByteArray(epc);
            request.writeByte(memory);
            request.writeInt(address);
            request.writeInt(dataLength);
            // Only the buffer's length is sent, not its contents; the reply then fills data
            // through call. With a 12-byte buffer, 12 is written here and the reply must carry a
            // 12-byte array.
            request.writeInt(data.length);
            request.writeInt(offset);
            request.writeInt(length);
            return call(READ, request, true, data);
        }

        @Override
        public int write(byte[] password, int epcLength, byte[] epc, byte memory, int startAddress, int dataLength, byte[] hexData) throws RemoteException {
            Parcel data = request();
            data.writeByteArray(password);
            data.writeInt(epcLength);
            data.writeByteArray(epc);
            data.writeByte(memory);
            data.writeInt(startAddress);
            data.writeInt(dataLength);
            data.writeByteArray(hexData);
            return call(WRITE, data, true, null);
        }

        @Override
        public int setPower(int power) throws RemoteException {
            Parcel data = request();
            data.writeInt(power);
            return call(SET_POWER, data, true, null);
        }

        @Override
        public int setFrequency(byte area) throws RemoteException {
            Parcel data = request();
            data.writeByte(area);
            return call(SET_FREQUENCY, data, true, null);
        }

        @Override
        public boolean isConnected() throws RemoteException {
            // The service reports connection as an int. Only 1 means connected, so 0, -1 or any
            // other value reads as false.
            return call(IS_CONNECTED, request(), true, null) == 1;
        }

        @Override
        public int getPower() throws RemoteException {
            return call(GET_POWER, request(), true, null);
        }

        @Override
        public int getVersion() throws RemoteException {
            return call(GET_VERSION, request(), true, null);
        }

        @Override
        public void registerCallback(UhfCallback callback, int clientNum) throws RemoteException {
            Parcel data = request();
            // Same binder handoff as inventory, followed by the client number.
            data.writeStrongBinder(callback.asBinder());
            data.writeInt(clientNum);
            call(REGISTER_CALLBACK, data, false, null);
        }
    }

}
