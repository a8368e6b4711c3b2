/*
 * Reads an OUID from a bound OpenID service using raw Binder transactions. The ServiceConnection
 * stores an interface for the binder and notifies lock, so a thread waiting on lock wakes once
 * openIdService is set. getOuid sends this app's package name, the SHA1 hex of its first signing
 * certificate and the id type "OUID" as transaction 1, then returns the reply string. The package
 * name and hash are computed once and cached in fields.
 */
package openid;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class OpenIdClient {
    public OpenIdInterface openIdService = null;

    public String packageName = null;

    public String signatureHash = null;

    /**
     * In the code shown, this monitor is used only to notify waiters when the service connects.
     */
    public final Object lock = new Object();

    public static final class InstanceHolder {
        /**
         * Singleton built with the holder-class idiom: the JVM creates it on first access to
         * InstanceHolder.
         */
        public static final OpenIdClient instance = new OpenIdClient();
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
            if (serviceBinder == null) {
                openIdService = null;
            } else {
                IInterface localInterface = serviceBinder.queryLocalInterface("com.heytap.openid.IOpenID");
                // Uses the in-process interface when the binder is local and wraps it in a Proxy
                // otherwise; a null binder clears the service.
                openIdService = localInterface instanceof OpenIdInterface
                        ? (OpenIdInterface) localInterface
                        : new OpenIdInterface.Stub.Proxy(serviceBinder);
            }
            synchronized (lock) {
                lock.notify();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            openIdService = null;
        }
    };

    public final String getOuid(final Context context) throws RemoteException {
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getPackageName();
        }
        // Recomputed on each call while the hash stays empty, for example when no signature can be
        // read.
        if (TextUtils.isEmpty(signatureHash)) {
            byte[] signature = getSignature(context, packageName);

            signatureHash = null;
            if (signature != null) {
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA1");
                    if (digest != null) {
                        byte[] digestBytes = digest.digest(signature);
                        StringBuilder stringBuilder = new StringBuilder();
                        for (byte digestByte : digestBytes) {
                            // OR-ing with 0x100 forces three hex digits, so substring(1,3) keeps
                            // two. For example, byte 0x0a gives "10a" and then "0a", which keeps
                            // the leading zero.
                            stringBuilder.append(Integer.toHexString((digestByte & 0xFF) | 0x100).substring(1, 3));
                        }
                        signatureHash = stringBuilder.toString();
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        }
        // Precondition: the service must already be connected and held as a Proxy, because its
        // remote binder is used directly.
        OpenIdInterface.Stub.Proxy proxy = (OpenIdInterface.Stub.Proxy) openIdService;
        // Transaction 1 of the OpenID service returns the id of the requested type
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        String ouid;
        try {
            data.writeInterfaceToken("com.heytap.openid.IOpenID");
            data.writeString(packageName);
            data.writeString(signatureHash);
            data.writeString("OUID");
            proxy.remote.transact(1, data, reply, 0);
            // Rethrows any exception the service wrote into the reply, before the string is read.
            reply.readException();
            ouid = reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
        // A null or empty reply becomes an empty string.
        return TextUtils.isEmpty(ouid) ? "" : ouid;
    }

    private byte[] getSignature(final Context context, final String packageName) {
        PackageInfo packageInfo = null;
        Signature[] signatures = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            signatures = packageInfo.signatures;
        }

        // Returns null when the package is unknown or has no signatures, which leaves
        // signatureHash null.
        if (signatures == null || signatures.length <= 0) {
            return null;
        }
        return signatures[0].toByteArray();
    }
}
