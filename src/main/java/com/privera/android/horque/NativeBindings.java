/*
 * Static bridge between native code and Java that works in two directions. Inbound,
 * SendJavaMessage turns a command into a Bundle and runs it synchronously through the registered
 * activity's message handler. It returns whatever a handler gave PostNativeResult during that run.
 * Outbound, SendNativeMessage and its typed helpers append Object[] records to a thread-safe
 * queue, which native code drains with PollNativeMessage. sActivity must be set by
 * HorqueActivity.onCreate before the first command arrives.
 */
package com.privera.android.horque;

import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Java half of the native bridge. Native code sends commands with SendJavaMessage and drains the
 * answers with PollNativeMessage; each answer is an Object[] of the message name and its arguments.
 */
public class NativeBindings
{
	public static String gcmRegId = "";
	public static String deviceId = "";
	public static String imei = "";
	public static StringBuilder deepLinkString = new StringBuilder();

	// The activity whose message handler processes the commands; set by HorqueActivity.
	static HorqueSKUActivity sActivity = null;

	private static final ConcurrentLinkedQueue<Object[]> sNativeMessages = new ConcurrentLinkedQueue<>();
	/**
	 * volatile so a result posted from one thread is seen by SendJavaMessage's read; it only
	 * carries the result of the command being dispatched.
	 */
	private static volatile Object sNativeResult = null;

	/**
	 * Packs the command into a Bundle ("what", then "arg0".."argN" by the argument's type), has the
	 * activity's handler process it at once on this thread and returns what it posted, or null.
	 */
	public static Object SendJavaMessage(String what, Object... args)
	{
		// Cleared first, so a command whose handler posts nothing returns null rather than the
		// previous command's result.
		sNativeResult = null;
		Message msg = Message.obtain();
		msg.setData(BuildBundle(what, args));
		// dispatchMessage runs the handler on the calling thread instead of queuing the message,
		// which is why the result can be read on the next line. A null sActivity throws
		// NullPointerException here.
		sActivity.mMessageHandler.dispatchMessage(msg);
		return sNativeResult;
	}

	static Bundle BuildBundle(String what, Object... args)
	{
		Bundle bundle = new Bundle();
		bundle.putString("what", what);
		for (int i = 0; i < args.length; i++)
		{
			String key = "arg" + i;
			Object arg = args[i];
			// For example, args (2, "gems_10", 1.5f, null) give int arg0 = 2, String arg1 =
			// "gems_10" and float arg2 = 1.5. The null writes no arg3 key, and any other object is
			// stored as its toString().
			if (arg instanceof Integer) bundle.putInt(key, (Integer) arg);
			else if (arg instanceof Long) bundle.putLong(key, (Long) arg);
			else if (arg instanceof Float) bundle.putFloat(key, (Float) arg);
			else if (arg instanceof Boolean) bundle.putBoolean(key, (Boolean) arg);
			else if (arg != null) bundle.putString(key, arg.toString());
		}
		return bundle;
	}

	public static void PostNativeResult(Object result)
	{
		sNativeResult = result;
	}

	public static Object[] PollNativeMessage()
	{
		return sNativeMessages.poll();
	}

	public static void SendNativeMessage(String what, Object... args)
	{
		List<Object> message = new ArrayList<>();
		message.add(what);
		message.addAll(Arrays.asList(args));
		// The queue keeps FIFO order across producer threads. Each record is the name followed by
		// the arguments, for example ["GoogleGameServicesSignedIn", id, name].
		sNativeMessages.add(message.toArray());
	}

	public static void GoogleGameServicesSignedIn(String playerId, String displayName)
	{
		SendNativeMessage("GoogleGameServicesSignedIn", playerId, displayName);
	}

	public static void GoogleGameServicesSignedOut()
	{
		SendNativeMessage("GoogleGameServicesSignedOut");
	}

	public static void GoogleGameServicesQuestComplete(String questId, String rewardData)
	{
		SendNativeMessage("GoogleGameServicesQuestComplete", questId, rewardData);
	}

	public static void GoogleGameServicesFriendsList(long callback, String userData, String result, String[] ids, String[] names, String[] imageUrls)
	{
		// Array arguments stay nested inside the record instead of being spread out; the example
		// driver prints them with Arrays.deepToString.
		SendNativeMessage("GoogleGameServicesFriendsList", callback, userData, result, ids, names, imageUrls);
	}

	public static void GoogleGameServicesPic(long callback, String userData, String playerId, String path)
	{
		SendNativeMessage("GoogleGameServicesPic", callback, userData, playerId, path);
	}

	public static String GetUUID()
	{
		return UUID.randomUUID().toString();
	}

	public static boolean IsDevServer()
	{
		return HorqueGameSwitches.HORQUE_DEV_SERVER == 1;
	}

	public static boolean IsConsumable(String sku)
	{
		// Exact, case-sensitive match against HORQUE_CONSUMABLE_SKUS; null or any unlisted SKU
		// gives false.
		return Arrays.asList(HorqueGameSwitches.HORQUE_CONSUMABLE_SKUS).contains(sku);
	}
}
