/*
 * Receives Firebase Cloud Messaging pushes, turns each one into an expanded-text system
 * notification, and registers the device's push token with a backend for the user's chosen teams
 * and competitions. onMessageReceived picks an icon type from the message tag and hands the data
 * map to generateBigTextStyleNotification, which builds the tap action and posts the notification.
 * onNewToken and registerForFCM build a JSON request and send it on a background PushRequestTask.
 * The token is recorded as registered only when the server answers with status OK.
 */
package nl.renmelix.wk2014_base;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.renmelix.data.SharedPreferencesSettings;
import nl.renmelix.utils.LogUtils;

import org.apache.commons.lang3.StringUtils;

public class FCMMessageService extends FirebaseMessagingService
{

	/**
	 * Every log call in this class that uses TAG shares this tag.
	 */
	private static final String TAG = LogUtils.makeLogTag(FCMMessageService.class);
	/**
	 * Selects the ball icon; used for every message whose tag is not a start or end tag.
	 */
	private static final int NOTIFICATION_SCORE = 0;
	private static final int NOTIFICATION_START_END = 1;

	@Override
	public void onSendError(@NonNull String msgId, @NonNull Exception exception)
	{
		Log.e(TAG, msgId, exception);
	}

	/**
	 * Looks up a string resource by its name at runtime. It returns defaultValue when context or
	 * key is null, or when no resource has that name, because getIdentifier then returns 0.
	 */
	private static String getResourceString(@SuppressWarnings("SameParameterValue") String key, @SuppressWarnings("SameParameterValue") String defaultValue, Context context)
	{
		if (context != null && key != null)
		{
			@SuppressLint("DiscouragedApi") int resourceId = context.getResources().getIdentifier(key, "string", context.getApplicationInfo().packageName);
			if (resourceId == 0)
			{
				return defaultValue;
			}
			return context.getString(resourceId);
		}
		return defaultValue;
	}

	@Override
	public void onNewToken(String token)
	{
		Log.i(TAG, "Refreshed token");
		// Each new token is sent to the backend straight away, together with the current team and
		// competition selection.
		registerForFCM(getApplicationContext(), token);
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Map<String, String> messageData = remoteMessage.getData();
		Intent intent = remoteMessage.toIntent();
		String tag = intent.getStringExtra("tag");
		// A tag of "push_start_message", "push_eind_message" or "push_eind_penal_message" gives
		// the whistle icon. Any other tag, including a missing one, gives the ball icon.
		int notificationType = "push_start_message".equals(tag) || "push_eind_message".equals(tag) || "push_eind_penal_message".equals(tag) ? NOTIFICATION_START_END : NOTIFICATION_SCORE;
		generateBigTextStyleNotification(notificationType, messageData);
	}


	/* Big text style notification */
	public void generateBigTextStyleNotification(int notificationType,Map<String, String> messageData)
	{
		try
		{
			String title = messageData.get("title");
			String message = messageData.get("body");
			String androidChannelId = messageData.get("android_channel_id");

			long when = System.currentTimeMillis();
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, androidChannelId);
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			int drawableId = R.drawable.ic_ball_small;
			if (notificationType == NOTIFICATION_START_END)
			{
				drawableId = R.drawable.whistle;
			}

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.setBigContentTitle(title);
			// Only text after the first newline is grayed. For "2-1\nGoal" the span starts at
			// index 3, so "2-1" keeps the default color and the newline plus "Goal" turn gray.
			if (message != null && message.contains("\n"))
			{
				int start = message.indexOf("\n");
				Spannable sb = new SpannableString(message);
				sb.setSpan(new ForegroundColorSpan(Color.GRAY), start, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				bigTextStyle.bigText(sb);
			}
			else
			{
				bigTextStyle.bigText(message);
			}

			notificationBuilder.setContentTitle(title).setContentText(message).setWhen(when).

					setLargeIcon(BitmapFactory
							.decodeResource(getResources(),
							R.mipmap.ic_launcher))
					.setSmallIcon(drawableId).
					setStyle(bigTextStyle)
					.setAutoCancel(true);
			Notification notification = null;
			// The match id doubles as the PendingIntent request code. For example, "mid_123"
			// becomes 123. A missing or unparsable value leaves 0.
			String midS = messageData.get("mid");
			int mid = 0;
			if (midS != null)
			{
				midS = StringUtils.removeStart(midS, "mid_");
				try
				{
					mid = Integer.parseInt(midS);
				}
				catch (Throwable ignore)
				{

				}
			}
			Intent intent = MatchNotificationActivity.newIntent(this, messageData);
			// When MatchNotificationActivity yields an intent, tapping opens it on top of its
			// parent stack. Otherwise tapping opens LiveActivity, reusing an existing instance.
			if (intent != null)
			{
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
				stackBuilder.addNextIntentWithParentStack(intent);
				// Giving each match its own request code keeps a separate PendingIntent per match.
				// FLAG_UPDATE_CURRENT refreshes the extras when the same match notifies again.
				PendingIntent resultPendingIntent =
						stackBuilder.getPendingIntent(mid, PendingIntent.FLAG_UPDATE_CURRENT);
				notificationBuilder.setContentIntent(resultPendingIntent);
				notification = notificationBuilder.build();
			}
			else
			{
				Intent notificationIntent = new Intent(this, LiveActivity.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						notificationIntent, 0);
				notificationBuilder.setContentIntent(pendingIntent);
				notification = notificationBuilder.build();
			}
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			if(mNotificationManager !=null)
			{
				// The id comes from the current time, truncated to int, so a new notification
				// normally appears beside earlier ones instead of replacing them.
				mNotificationManager.notify((int) Calendar.getInstance().getTimeInMillis(), notification);
			}
		}
		catch (Throwable e)
		{
			Log.e(FCMMessageService.class.getName(), e.getMessage(), e);
		}
	}

	public static void registerForFCM(final Context context, String pushToken)
	{
		// A null token sends nothing.
		if (pushToken != null)
		{
			List<String> tids = Preferences.getNotificationTids(context);
			List<String> cids = Preferences.getNotificationCids(context);
			List<String> teamsAndComps = new ArrayList<>(tids);
			teamsAndComps.addAll(cids);
			// With no teams or competitions selected, the list sent is the single entry "0".
			if (teamsAndComps.isEmpty())
			{
				teamsAndComps.add("0");
			}
			registerForPushTeamsAndCompetitionsUrl(context, pushToken, teamsAndComps);
		}
	}

	/**
	 * Serializes all request fields into one JSON string and sends it as the "json" query
	 * parameter on the URL held in R.string.pushteamsurl.
	 */
	private static void registerForPushTeamsAndCompetitionsUrl(final Context context,
	                                                           final String pushToken, final List<String> teamsAndComps)
	{
		String packageName = context.getApplicationContext().getPackageName();
		String appVersion = Preferences
				.getAppVersion(context);

		Map<String, Object> map = new HashMap<>();
		map.put("teams", new ArrayList<Object>(teamsAndComps));
		map.put("os", Integer.valueOf(1));
		map.put("lang", Locale.getDefault().getLanguage());
		map.put("appName", packageName);

			map.put("pushToken", pushToken);


		map.put("appVersion", appVersion);
		Log.i("registerForPushTeamsUrl", "pushToken set");
		map.put("pushMode", "2");
		map.put("pushType", "1");
		try
		{
			Gson gson = new Gson();
			Uri uri = Uri.parse(context.getText(R.string.pushteamsurl).toString()).buildUpon()
					.appendQueryParameter("json", gson.toJson(map)).build();
			// Without data or a connection the request is skipped silently. The token then stays
			// unregistered until registerForFCM runs again.
			if (FootballApplication.isDataAvailable() && FootballApplication
					.checkInternetConnection())
			{
				String url = uri.toString();
				new PushRequestTask(pushToken).execute(url);
			}
		}
		catch (Exception e)
		{
			Log.e(FCMMessageService.class.getSimpleName(), e.getMessage(), e);
		}
	}

	/**
	 * The token is kept so that onPostExecute, on the main thread, can mark exactly that token as
	 * registered.
	 */
	private static class PushRequestTask extends AsyncTask<String, Void, Object>
	{

		private String pushToken;

		private PushRequestTask(String pushToken)
		{
			this.pushToken = pushToken;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(String... params)
		{
			String url = params[0];
			LogUtils.LOGI(TAG, url);
			try
			{
				HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
				try
				{
					InputStream in = null;
					try
					{
						in = new BufferedInputStream(connection.getInputStream());
					}
					catch (SocketTimeoutException e)
					{
						return new IOException("Timeout", e);
					}
					catch (Throwable e)
					{
						Log.e(FCMMessageService.class.getName(), e.getMessage(), e);
						return e;
					}
					Object result = null;
					try
					{
						Gson gson = new Gson();
						// Gson parses into Object, so a JSON object response comes back as a Map.
						// Any other JSON shape is ignored later.
						result = gson.fromJson(new InputStreamReader(in), Object.class);
					}
					catch (Throwable e)
					{
						return e;
					}
					return result;
				}
				finally
				{
					connection.disconnect();
				}
			}
			catch (Throwable e)
			{
				Log.e(FCMMessageService.class.getName(), e.getMessage(), e);
				return e;
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(Object result)
		{
			// Error results are Throwables, not Maps, so they fall through with nothing recorded.
			if (result instanceof Map)
			{
				Log.i(TAG, "result " + result.toString());
				Object statusO = ((Map) result).get("status");
				if (statusO != null && statusO.equals("OK"))
				{
					SharedPreferencesSettings.registeredForPush(pushToken);
				}
			}
		}

	}

}
