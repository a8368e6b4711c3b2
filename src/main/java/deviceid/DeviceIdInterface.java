/*
 * Binder client contract for a remote service that returns a device identifier string and reports
 * whether the identifier is supported. Proxy wraps the service's IBinder and turns each call into
 * one blocking transaction: it writes the interface token, sends a transaction code, rethrows any
 * remote exception carried in the reply, then reads the result.
 */
package deviceid;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceIdInterface extends IInterface {
    String getId() throws RemoteException;

    boolean isSupported() throws RemoteException;

    public static abstract class Stub extends Binder implements DeviceIdInterface {

        public static final int DEFAULT_VALUE = 0;

        /**
         * These codes must match the ones the service side dispatches on; getId sends 1 and
         * isSupported sends 3.
         */
        private static final int TRANSACTION_CODE = 1;
        private static final int TRANSACTION_IS_SUPPORTED = 3;

        public static final class Proxy implements DeviceIdInterface {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final String getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    this.remote.transact(TRANSACTION_CODE, data, reply, 0);
                    // The reply starts with an exception header, so this must run before the
                    // result is read; a remote failure is thrown here and no result is read.
                    reply.readException();
                    return reply.readString();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final boolean isSupported() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    this.remote.transact(TRANSACTION_IS_SUPPORTED, data, reply, 0);
                    reply.readException();
                    // The boolean travels as an int, and any nonzero value counts as true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
