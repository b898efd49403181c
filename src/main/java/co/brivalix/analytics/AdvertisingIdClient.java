/*
 * Fetches the device advertising ID and limit-ad-tracking flag by binding to the Google Play
 * services identifier service and calling it over raw Binder transactions. getAdvertisingIdInfo
 * binds with an AdvertisingConnection and blocks on its queue until the service binder arrives. It
 * then wraps the binder in AdvertisingInterface for the two queries and unbinds afterwards. It
 * must run off the main thread.
 */
package co.brivalix.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdvertisingIdClient {
    /**
     * Each call binds and unbinds once. Every failure, including a missing Play Store package
     * (getPackageInfo throws NameNotFoundException), reaches the caller as an exception rather
     * than as fallback info.
     */
    public static AdvertisingIdClient.AdInfo getAdvertisingIdInfo(Context context) throws Exception {
        // Blocking here would deadlock: getBinder waits for onServiceConnected, which Android
        // delivers on the main thread.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        } else {
            try {
                context.getPackageManager().getPackageInfo("com.android.vending", 0);
            } catch (Exception e) {
                throw e;
            }

            AdvertisingConnection connection = new AdvertisingConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");

            try {
                // A false return means the bind did not happen, so only the IOException is thrown
                // and no unbind is attempted.
                if(context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    try {
                        // Blocks with no timeout until onServiceConnected hands over the binder,
                        // or until the thread is interrupted.
                        AdvertisingInterface advertisingInterface = new AdvertisingInterface(connection.getBinder());
                        AdvertisingIdClient.AdInfo info = new AdvertisingIdClient.AdInfo(advertisingInterface.getId(), advertisingInterface.isLimitAdTrackingEnabled(true));
                        return info;
                    } catch (Exception e) {
                        throw e;
                    } finally {
                        // Runs whether the queries succeed or throw, so a failed query still
                        // unbinds the service.
                        context.unbindService(connection);
                    }
                } else {
                    throw new IOException("Google Play connection failed");
                }
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Hand-written client for the identifier service. Each method writes the interface token and
     * its arguments into a Parcel, transacts, rethrows any remote exception, then reads the reply.
     */
    private static final class AdvertisingInterface implements IInterface {
        private IBinder binder;


        public AdvertisingInterface(IBinder pBinder) {
            binder = pBinder;
        }

        public IBinder asBinder() {
            return binder;
        }

        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            String id;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Flags 0 makes this a synchronous call, so reply is filled once transact returns.
                binder.transact(1, data, reply, 0);
                // readException rethrows any exception the service wrote into the reply, before
                // the result is read.
                reply.readException();
                id = reply.readString();
            } finally {
                // Recycled in finally so both pooled parcels are returned even when transact or
                // readException throws.
                reply.recycle();
                data.recycle();
            }

            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean limitAdTrack) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean limitAdTracking;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // The boolean is sent as an int, 1 or 0. The reply is decoded the same way, with
                // any nonzero value meaning tracking is limited.
                data.writeInt(limitAdTrack?1:0);
                binder.transact(2, data, reply, 0);
                reply.readException();
                limitAdTracking = 0 != reply.readInt();
            } finally {
                reply.recycle();
                data.recycle();
            }

            return limitAdTracking;
        }
    }

    /**
     * Bridges the asynchronous bind callback to the blocking caller: onServiceConnected puts the
     * binder into a one-slot queue, and getBinder takes it out.
     */
    private static final class AdvertisingConnection implements ServiceConnection {
        boolean binderTaken;
        private final LinkedBlockingQueue<IBinder> binderQueue;

        private AdvertisingConnection() {

            this.binderTaken = false;
            this.binderQueue = new LinkedBlockingQueue<>(1);
        }

        /**
         * Single use: a second call throws IllegalStateException instead of waiting on a queue
         * that will stay empty.
         */
        public IBinder getBinder() throws InterruptedException {
            if(this.binderTaken) {
                throw new IllegalStateException();
            } else {
                this.binderTaken = true;
                return this.binderQueue.take();
            }
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
            }

        }

        public void onServiceDisconnected(ComponentName name) {
        }
    }

    public static final class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        /**
         * Builds info with the literal ID string "NULL" and tracking not limited, without
         * contacting any service.
         */
        public static AdInfo GetFallbackInfo() {
            return new AdInfo("NULL", false);
        }

        public String getId() {
            return this.id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return this.limitAdTrackingEnabled;
        }
    }
}
