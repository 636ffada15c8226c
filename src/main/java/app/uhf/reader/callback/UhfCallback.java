/*
 * Declares the listener the reader service calls with lists of tag strings, and a Stub that
 * receives those calls over binder. A client subclasses UhfCallbackStub, implements both methods,
 * and passes the instance to inventory or registerCallback. The Stub's onTransact checks the
 * interface token, unpacks the string list and calls the matching method.
 */
package app.uhf.reader.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface UhfCallback extends IInterface {

    public abstract static class UhfCallbackStub extends Binder implements UhfCallback {

        private static final String _DESCRIPTOR = "com.olc.uhf.tech.IUhfCallback";

        // Binder transaction codes
        private static final int ON_TAGS_READ = 1;
        private static final int ON_TAGS_DETECTED = 2;

        public UhfCallbackStub() {
            // Lets queryLocalInterface return this object directly when caller and callback share
            // a process.
            attachInterface(this, _DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(_DESCRIPTOR);
                    return true;
                case ON_TAGS_READ:
                    data.enforceInterface(_DESCRIPTOR);
                    // Null if the sender wrote a null list; the list is passed on as received.
                    List<String> tagList = data.createStringArrayList();
                    this.onTagsRead(tagList);
                    reply.writeNoException();
                    return true;
                case ON_TAGS_DETECTED:
                    data.enforceInterface(_DESCRIPTOR);
                    List<String> listEpc = data.createStringArrayList();
                    this.onTagsDetected(listEpc);
                    reply.writeNoException();
                    return true;
            }
            // Any other code goes to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }

    /**
     * Calls from another process arrive on a binder thread, not the main thread.
     */
    void onTagsRead(List<String> tagsList);

    void onTagsDetected(List<String> tagsListEpc);

}
