/*
 * A background service that acts on command intents: it either opens a store page or records a
 * dismissal, and sends an analytics event in both cases. onStartCommand maps the command extra to
 * an EServiceCommand and dispatches on it. Each handler stops the service while its worker threads
 * keep running. The event is built on a new thread from the intent's parcelable header, settings
 * and transaction extras, and is handed to NotificationEventDispatcher.
 */
package co.brivalix.sdk;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import co.brivalix.ads.AdTransactionDetails;
import co.brivalix.ads.VASTAnalyticsEvent;
import co.brivalix.analytics.AnalyticsHeaderArguments;
import co.brivalix.analytics.NotificationAnalyticsSettings;
import co.brivalix.analytics.NotificationEventDispatcher;

import java.util.HashMap;

public class BrivalixService extends Service{

	public static final String PACKAGE_KEY = "package";
	public static final String APP_ID_KEY = "appid";
	public static final String URI_KEY = "uri";
	public static final String COMMAND_KEY = "command";
	public static final String DEVICE_ID_KEY = "deviceID";
	public static final String ANALYTICS_HEADER_KEY = "analyticsHeader";
	public static final String ANALYTICS_SETTINGS_KEY = "analyticsSettings";
	public static final String AD_TRANSACTION_DETAILS_KEY = "adTransactionDetails";

	public static enum EServiceCommand{
		OPENSTORE,
		NOTIFICATION_DISMISSED;
		/**
		 * Matches only the exact upper-case names; any other string yields null.
		 */
		public static EServiceCommand FromString(String cmd){
			switch(cmd){
				case "OPENSTORE":
					return EServiceCommand.OPENSTORE;
				case "NOTIFICATION_DISMISSED":
					return EServiceCommand.NOTIFICATION_DISMISSED;
			}
			return null;
		}
	}
	/**
	 * The URI extra must be present. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
	 * service context. The store opens on a new thread after the analytics send has been started.
	 */
	private void HandleOpenStore(final Intent intent){
		Uri storeURI = Uri.parse(intent.getStringExtra(URI_KEY));
		final Intent storeIntent = new Intent(Intent.ACTION_VIEW);
		storeIntent.setData(storeURI);
		storeIntent.addFlags(  Intent.FLAG_ACTIVITY_NEW_TASK );

		new Thread(new Runnable(){

			@Override
			public void run() {
				SendAnalyticsEvent("NotificationStoreVisit", intent);

				startActivity(storeIntent);
			}
		}).start();
		stopSelf();
	}
	private void HandleNotificationDismissed(Intent intent){
		SendAnalyticsEvent("NotificationDismissed", intent);
		stopSelf();
	}

	/**
	 * Reads the extras and dispatches on its own thread, so the caller returns at once; a missing
	 * parcelable extra reaches the event as null.
	 */
	final void SendAnalyticsEvent(final String eventName, final Intent intent)
	{
		new Thread(new Runnable() {

			@Override
			public void run() {
				AnalyticsHeaderArguments headerArgs =
						intent.getParcelableExtra(
								ANALYTICS_HEADER_KEY);
				NotificationAnalyticsSettings analyticsSettings =
						intent.getParcelableExtra(
								ANALYTICS_SETTINGS_KEY);

				AdTransactionDetails details =
						intent.getParcelableExtra(AD_TRANSACTION_DETAILS_KEY);

				VASTAnalyticsEvent event = new VASTAnalyticsEvent(
						eventName, new HashMap<String, Object>(), details);
				event.deviceId = intent.getStringExtra(DEVICE_ID_KEY);
				event.blobs.add(event.GenerateDataBlob());

				NotificationEventDispatcher dispatcher = new NotificationEventDispatcher();
				dispatcher.DispatchEvent(event, headerArgs, analyticsSettings);
			}
		}).start();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try{

			// A null intent stops the service without doing anything else.
			if(intent == null){
				stopSelf();
				return Service.START_NOT_STICKY;
			}
			else{
				String command = intent.getStringExtra(COMMAND_KEY);
				EServiceCommand cmd = EServiceCommand.FromString(command);

				switch(cmd){
					case OPENSTORE:
						HandleOpenStore(intent);
						break;
					case NOTIFICATION_DISMISSED:
						HandleNotificationDismissed(intent);
						break;
				}
			}
		}
		catch(Throwable t){
			// Any failure while dispatching is printed, and the service still returns
			// START_NOT_STICKY, so the system does not restart it.
			t.printStackTrace();
		}

		return Service.START_NOT_STICKY;
	}
}
