/*
 * Runs the app under Robolectric as a scripted driver. It seeds the billing catalogue and the
 * signed-in player, and registers PlayBillingServiceStandIn as the service the billing bind intent
 * resolves to. It then builds and sets up HorqueActivity and replays each command line through
 * NativeBindings.SendJavaMessage. After setup and after every command, settle lets background
 * threads and main-looper posts finish, and print drains the messages queued for native code. The
 * bind registration has to come before the activity is built, because startup is when billing
 * binds.
 */
package com.privera.android.horque;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingServiceStandIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start: Robolectric hosts the app, and this class plays native code's part. It reads one command a
 * line ("WHAT arg0 arg1 ...") from the file named by -Dcommands, sends each with SendJavaMessage, lets
 * the main looper run and prints the answer and every message queued for native code. Arguments are
 * typed as written: 12 int, 12L long, 1.5 float, true/false boolean, anything else a String.
 */
@RunWith(RobolectricTestRunner.class)
public class HorqueExample
{
	@Test
	public void run() throws Exception
	{
		// The host's data: the store's catalogue and the player signed in on the device.
		PlayBillingServiceStandIn.catalogue.put("gems_10", "$0.99");
		PlayBillingServiceStandIn.catalogue.put("gems_50", "$3.99");
		Games.sPlayer = new Player("player-1", "Ann");
		// The action and package match the intent IabHelper.startSetup binds with, so that bind
		// resolves to the PlayBillingServiceStandIn given here instead of failing.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"),
				new PlayBillingServiceStandIn(RuntimeEnvironment.getApplication()));
		Robolectric.buildActivity(HorqueActivity.class).setup();
		settle();
		print();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("commands", "example/commands.txt"))))
		{
			// A blank line splits into one empty word, so words[0] is empty and the line is
			// skipped like a line starting with #.
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#"))
				continue;
			List<Object> args = new ArrayList<>();
			// For example, "COMMERCE_PRODUCT_INFO_REQUEST 1 gems_10" sends the name with args [1
			// as Integer, "gems_10" as String].
			for (String word : Arrays.copyOfRange(words, 1, words.length))
				args.add(parse(word));
			System.out.println("> " + line.trim());
			Object result = NativeBindings.SendJavaMessage(words[0], args.toArray());
			System.out.println("  result: " + result);
			settle();
			print();
		}
	}

	/**
	 * Booleans are checked first. Then a trailing L means long ("12L" gives 12L), a dot means
	 * float ("1.5" gives 1.5f), and anything else is tried as an int. A NumberFormatException
	 * returns the word itself, so "gems_10", "3.x" or a lone "L" stay strings.
	 */
	private static Object parse(String word)
	{
		if (word.equals("true") || word.equals("false"))
			return Boolean.valueOf(word);
		try
		{
			if (word.endsWith("L"))
				return Long.valueOf(word.substring(0, word.length() - 1));
			return word.contains(".") ? (Object) Float.valueOf(word) : (Object) Integer.valueOf(word);
		}
		catch (NumberFormatException e)
		{
			return word;
		}
	}

	// Lets worker threads finish and the main looper run what they post.
	private static void settle() throws InterruptedException
	{
		// Twenty rounds of idling plus a 25 ms sleep give about half a second for worker threads,
		// such as IabHelper's query and consume threads, to post results the looper then runs.
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	private static void print()
	{
		// Polls until the queue is empty, so each call prints only messages queued since the
		// previous one.
		for (Object[] message = NativeBindings.PollNativeMessage(); message != null; message = NativeBindings.PollNativeMessage())
			System.out.println("  native <- " + Arrays.deepToString(message));
	}
}
