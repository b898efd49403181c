package co.brivalix.endcard;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.brivalix.analytics.AdvertisingIdClient;
import co.brivalix.analytics.AnalyticsHeaderArguments;
import co.brivalix.analytics.NotificationAnalyticsSettings;
import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.BrivalixService;
import co.brivalix.vast.endcard.ApplicationMetadata;

import java.util.Random;

/**
* Intent sender for the Endcard
* 
* 
*/
public class EndcardIntentSender {
	
	private ApplicationMetadata metadata;
	
	public EndcardIntentSender(ApplicationMetadata metadata)
	{
		this.metadata = metadata;
	}
	
	/**
	 * Set up intent with required data
	 * @param intent
	 */
	private void WriteSDKDataToServiceIntent(Intent intent)
	{
		AnalyticsHeaderArguments headerArgs = new AnalyticsHeaderArguments(BrivalixSDK.GetAppID(), BrivalixSDK.GetSessionID(), -1);
		intent.putExtra("analyticsHeader", headerArgs);
		NotificationAnalyticsSettings settings = new NotificationAnalyticsSettings(BrivalixSDK.GetCurrentConfiguration().GetAnalyticsServerUrl());
		intent.putExtra("analyticsSettings", settings);
		
		intent.putExtra("adTransactionDetails", BrivalixSDK.Ads.GetCurrentTransactionDetails());
		
		//Add the advertiser ID to this.
		AdvertisingIdClient.AdInfo trackerInfo = BrivalixSDK.Ads.GetTrackingInfo();
		
		if(trackerInfo != null)
			intent.putExtra("deviceID", trackerInfo.getId());
	}
	
	/**
	 * Posts a notification. Tapping it sends OPENSTORE with the store URI to BrivalixService;
	 * dismissing it sends NOTIFICATION_DISMISSED. Every Throwable is swallowed, so on failure
	 * nothing is posted and the caller is not told.
	 */
	public void SendInstallLater()
	{
		try
		{
			BrivalixSDK.GetCurrentConfiguration().GetUseNotificationAnalytics();
			
			//Set up the intent to open the store
			Activity activity = (Activity)BrivalixSDK.GetAdContext();
			NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(activity, BrivalixService.class);
			intent.putExtra("uri", metadata.GetStoreURI().toString());
			intent.putExtra("command", BrivalixService.EServiceCommand.OPENSTORE.name());
			WriteSDKDataToServiceIntent(intent);
			
			// PendingIntents differing only in extras count as equal. Separate random request
			// codes keep the tap and delete intents apart, and FLAG_CANCEL_CURRENT replaces any
			// match.
			int pendingIntentRequestId = new Random().nextInt();
			PendingIntent pendingIntent = PendingIntent.getService(activity, pendingIntentRequestId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			//Set up the intent to deal with the user dismissing the notification
			Intent dontWantNotificationsIntent = new Intent(activity, BrivalixService.class);
			dontWantNotificationsIntent.putExtra("command", BrivalixService.EServiceCommand.NOTIFICATION_DISMISSED.name());
			WriteSDKDataToServiceIntent(dontWantNotificationsIntent);
			
			pendingIntentRequestId = new Random().nextInt();
			PendingIntent cancelIntent = PendingIntent.getService(activity, pendingIntentRequestId, dontWantNotificationsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			//Set up the notification and get it ready to go
			Notification.Builder builder = new Notification.Builder(BrivalixSDK.GetAdContext());
			builder.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setSmallIcon(activity.getResources().getIdentifier("generic", "drawable", activity.getPackageName()))
				.setLargeIcon(metadata.notification.image)
				.setContentTitle(metadata.notification.title)
				.setContentText(metadata.notification.text);
			
			builder.setDeleteIntent(cancelIntent);
			
			Notification notification = builder.build();
			// The ID is the store URI's hash, so a later notification for the same URI replaces
			// the earlier one.
			notificationManager.notify(metadata.GetStoreURI().toString().hashCode(), notification);
		}
		catch(Throwable ex)
		{
		}
	}
	
	/**
	 * Opens the store URI through ACTION_VIEW. Any Throwable is swallowed, so a missing store app
	 * fails silently.
	 */
	public void SendInstallNow()
	{
		try
		{
			Uri uri = metadata.GetStoreURI();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			
			BrivalixSDK.GetAdContext().startActivity(intent);
		}
		catch (Throwable ex)
		{
		}
	}
}
