// Stand-in for the handheld's UHF reader device and its service, which are not rebuilt here: a
// Binder that answers the reader service's protocol from the tags put in its field.
package app.uhf.device;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UhfReaderStandIn extends Binder {

    private static final String SERVICE_DESCRIPTOR = "com.olc.uhf.tech.IUhfService";
    private static final String CALLBACK_DESCRIPTOR = "com.olc.uhf.tech.IUhfCallback";

    private static final int INVENTORY = 1;
    private static final int KILL = 2;
    private static final int LOCK = 3;
    private static final int READ = 4;
    private static final int WRITE = 5;
    private static final int SET_POWER = 6;
    private static final int SET_FREQUENCY = 7;
    private static final int IS_CONNECTED = 8;
    private static final int GET_POWER = 9;
    private static final int GET_VERSION = 10;
    private static final int REGISTER_CALLBACK = 11;

    private static final int ON_TAGS_READ = 1;
    private static final int ON_TAGS_DETECTED = 2;

    private static final int RESERVED = 0;
    private static final int EPC = 1;
    private static final int TID = 2;

    private static final int OK = 0;
    private static final int NO_TAG = 1;
    private static final int WRONG_PASSWORD = 2;
    private static final int OUT_OF_RANGE = 3;

    /** Every tag of the stand-in answers at this signal strength, in two hex digits. */
    private static final String SIGNAL = "40";

    private static final class Tag {
        final byte[][] banks;
        int lockMask;

        Tag(byte[][] banks) {
            this.banks = banks;
        }

        /** The EPC follows the bank's first two words. */
        byte[] epc() {
            return Arrays.copyOfRange(banks[EPC], 4, banks[EPC].length);
        }

        byte[] killPassword() {
            return Arrays.copyOfRange(banks[RESERVED], 0, 4);
        }

        byte[] accessPassword() {
            return Arrays.copyOfRange(banks[RESERVED], 4, 8);
        }
    }

    private final List<Tag> field = new ArrayList<>();
    private int power;
    private byte region;
    private final int version;

    public UhfReaderStandIn(int power, byte region, int version) {
        this.power = power;
        this.region = region;
        this.version = version;
    }

    /**
     * Puts a tag in the field, one array a bank: reserved (kill password, then access password),
     * EPC (two words, then the EPC), TID and user.
     */
    public void putTag(byte[] reserved, byte[] epc, byte[] tid, byte[] user) {
        field.add(new Tag(new byte[][] {reserved, epc, tid, user}));
    }

    public byte getRegion() {
        return region;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < INVENTORY || code > REGISTER_CALLBACK) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(SERVICE_DESCRIPTOR);
        switch (code) {
            case INVENTORY: {
                IBinder callback = data.readStrongBinder();
                reply.writeNoException();
                for (Tag tag : field) {
                    send(callback, ON_TAGS_READ, SIGNAL + hex(tag.epc()));
                }
                return true;
            }
            case REGISTER_CALLBACK: {
                IBinder callback = data.readStrongBinder();
                int length = data.readInt();
                reply.writeNoException();
                for (Tag tag : field) {
                    byte[] tid = Arrays.copyOf(tag.banks[TID], Math.min(length, tag.banks[TID].length));
                    send(callback, ON_TAGS_DETECTED, hex(tid) + SIGNAL);
                }
                return true;
            }
            case READ: {
                byte[] password = data.createByteArray();
                data.readInt();
                byte[] epc = data.createByteArray();
                Tag tag = find(epc);
                byte bank = data.readByte();
                int wordAddress = data.readInt();
                int wordCount = data.readInt();
                byte[] buffer = new byte[data.readInt()];
                int result = check(tag, password, bank, wordAddress * 2, wordCount * 2);
                if (result == OK) {
                    buffer[0] = (byte) epc.length;
                    System.arraycopy(epc, 0, buffer, 1, epc.length);
                    System.arraycopy(tag.banks[bank], wordAddress * 2, buffer, 1 + epc.length, wordCount * 2);
                }
                reply.writeNoException();
                reply.writeInt(result);
                reply.writeByteArray(buffer);
                return true;
            }
            case WRITE: {
                byte[] password = data.createByteArray();
                data.readInt();
                Tag tag = find(data.createByteArray());
                byte bank = data.readByte();
                int wordAddress = data.readInt();
                int byteCount = data.readInt();
                byte[] bytes = data.createByteArray();
                int result = check(tag, password, bank, wordAddress * 2, byteCount);
                if (result == OK) {
                    System.arraycopy(bytes, 0, tag.banks[bank], wordAddress * 2, byteCount);
                }
                return answer(reply, result);
            }
            case KILL: {
                byte[] password = data.createByteArray();
                data.readInt();
                Tag tag = find(data.createByteArray());
                int result = tag == null ? NO_TAG
                        : Arrays.equals(password, tag.killPassword()) ? OK : WRONG_PASSWORD;
                if (result == OK) {
                    field.remove(tag);
                }
                return answer(reply, result);
            }
            case LOCK: {
                byte[] password = data.createByteArray();
                data.readInt();
                Tag tag = find(data.createByteArray());
                int mask = data.readInt();
                int result = check(tag, password, RESERVED, 0, 0);
                if (result == OK) {
                    tag.lockMask = mask;
                }
                return answer(reply, result);
            }
            case SET_POWER:
                power = data.readInt();
                return answer(reply, OK);
            case SET_FREQUENCY:
                region = data.readByte();
                return answer(reply, OK);
            case IS_CONNECTED:
                return answer(reply, 1);
            case GET_POWER:
                return answer(reply, power);
            case GET_VERSION:
            default:
                return answer(reply, version);
        }
    }

    private Tag find(byte[] epc) {
        for (Tag tag : field) {
            if (Arrays.equals(tag.epc(), epc)) {
                return tag;
            }
        }
        return null;
    }

    /** The tag must be in the field, the access password must match and the range must lie in the bank. */
    private static int check(Tag tag, byte[] password, int bank, int offset, int length) {
        if (tag == null) {
            return NO_TAG;
        }
        if (!Arrays.equals(password, tag.accessPassword())) {
            return WRONG_PASSWORD;
        }
        return bank < 0 || bank >= tag.banks.length || offset + length > tag.banks[bank].length ? OUT_OF_RANGE : OK;
    }

    private static boolean answer(Parcel reply, int result) {
        reply.writeNoException();
        reply.writeInt(result);
        return true;
    }

    private static void send(IBinder callback, int code, String tag) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(CALLBACK_DESCRIPTOR);
            data.writeStringList(Collections.singletonList(tag));
            callback.transact(code, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
