/*
 * Drives MainActivity through Robolectric's lifecycle and checks what BBHook and NSCrossPromo do.
 * Hook URLs and game events go in through BBHook; effects are read back as started intents,
 * messages logged under the "Games" tag, values in the "NSCrossPromo" preferences and WebViews
 * added to the window manager. Each test clears NSCrossPromo's static instance first, and
 * finishAdIdFetch flushes background work before any check. Sign-in follows the lifecycle: the
 * client is disconnected until start() and connected after it.
 */
package com.obleria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obleria.game.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Runs the app as Android starts it, playing the engine's and the promo page's parts. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * The advertising ID these tests expect in preferences and in the promo URL's gaid parameter.
	 */
	private static final String NO_ID = "00000000-0000-0000-0000-000000000000";
	/**
	 * One hour in milliseconds, so last-shown times can be placed 7 h or 9 h back, either side of
	 * the 8 h limit.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	private SharedPreferences prefs;
	/**
	 * Reflective handle on NSCrossPromo's static sharedInstance; it is reset before each test and
	 * read again to call the private display().
	 */
	private Field shared;

	@Before
	public void newProcess() throws Exception {
		// NSCrossPromo keeps its first context for the life of the process; each test is a new one.
		shared = NSCrossPromo.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NSCrossPromo", Context.MODE_PRIVATE);
	}

	/** Creates the activity, signed out until it starts, and lets the advertising-ID fetch finish. */
	private static ActivityController<MainActivity> launch() throws Exception {
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).create();
		finishAdIdFetch();
		return app;
	}

	/**
	 * An empty task queued on the serial executor can only run after every task queued before it,
	 * so once get() returns the fetch is done; idling the main looper then runs whatever it posted
	 * back. get() gives up with a TimeoutException after 30 s.
	 */
	private static void finishAdIdFetch() throws Exception {
		FutureTask<Void> after = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(after);
		after.get(30, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> games() {
		// Clears the log after reading it, so each call returns only what was logged since the
		// previous call.
		List<String> calls = ShadowLog.getLogsForTag("Games").stream().map(item -> item.msg).collect(Collectors.toList());
		ShadowLog.clear();
		return calls;
	}

	/**
	 * Returns the first WebView added to the activity's window, or null when no promo overlay is
	 * attached.
	 */
	private static WebView overlay(Activity activity) {
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			if (view instanceof WebView) {
				return (WebView) view;
			}
		}
		return null;
	}

	private static String sharedText(Activity activity) {
		// This consumes the next started intent, which is the share chooser; the text sits in the
		// wrapped intent stored under EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void startInitialisesBothPartsAndSignsIn() throws Exception {
		MainActivity activity = launch().start().resume().visible().get();
		BBHook.handleHookUrl("#HOOK_Acheivments");
		// After start() the client is connected, so the hook opens the achievements screen
		// straight away.
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(NO_ID, prefs.getString("GoogleAdvertisingID", null));
		// On a first launch the shown time gets recorded, but no overlay appears.
		assertNotEquals(0, prefs.getLong("NSCrossPromoTime", 0));
		assertNull(overlay(activity));
	}

	@Test
	public void shareHooksShareTheBragAndTheWholeChallengeKey() throws Exception {
		MainActivity activity = launch().start().get();
		BBHook.handleHookUrl("#HOOK_Start");
		assertNull(shadowOf(activity).getNextStartedActivity());
		BBHook.handleHookUrl("#HOOK_Share");
		assertEquals("Bet you can't out jump me in this new arcade game #TempleJump! game.example", sharedText(activity));
		BBHook.handleHookUrl("#HOOK_CHALLENGE_42");
		// The whole key, prefix included, is passed on as the share text.
		assertEquals("CHALLENGE_42", sharedText(activity));
	}

	@Test
	public void achievementsHookSignsInFirstThenOpensTheScreen() throws Exception {
		MainActivity activity = launch().get();
		BBHook.handleHookUrl("#HOOK_Acheivments");
		// While signed out, the first hook starts nothing; the second one opens the screen with
		// request code 5001.
		assertNull(shadowOf(activity).getNextStartedActivity());
		BBHook.handleHookUrl("#HOOK_Acheivments");
		assertEquals(5001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void gameOverAdvancesFourAchievementsOnlyWhenSignedIn() throws Exception {
		ActivityController<MainActivity> app = launch();
		BBHook.onGameOver();
		// Before start() nothing is logged and no IllegalStateException escapes.
		assertEquals(List.of(), games());
		app.start();
		BBHook.onGameOver();
		assertEquals(List.of("increment ACHIEVEMENT_ID_6 by 1", "increment ACHIEVEMENT_ID_7 by 1",
				"increment ACHIEVEMENT_ID_8 by 1", "increment ACHIEVEMENT_ID_9 by 1"), games());
	}

	@Test
	public void scoresUnlockAboveStrictThresholds() throws Exception {
		ActivityController<MainActivity> app = launch();
		BBHook.onSubmitScore(1000);
		assertEquals(List.of(), games());
		app.start();
		// 24 unlocks nothing and 25 unlocks the first; every submit unlocks again each lower
		// achievement it clears, so 999 logs four unlocks and 1000 logs five.
		BBHook.onSubmitScore(24);
		assertEquals(List.of(), games());
		BBHook.onSubmitScore(25);
		assertEquals(List.of("unlock ACHIEVEMENT_ID_1"), games());
		BBHook.onSubmitScore(999);
		assertEquals(List.of("unlock ACHIEVEMENT_ID_1", "unlock ACHIEVEMENT_ID_2", "unlock ACHIEVEMENT_ID_3",
				"unlock ACHIEVEMENT_ID_4"), games());
		BBHook.onSubmitScore(1000);
		assertEquals(5, games().size());
	}

	@Test
	public void promoShowsOnceIn8HoursWithoutAdIdAndOneAtATime() throws Exception {
		long shown = System.currentTimeMillis() - 7 * HOUR;
		// Seven hours ago is inside the 8 h window, so launching shows nothing and leaves the time
		// unchanged.
		prefs.edit().putLong("NSCrossPromoTime", shown).commit();
		MainActivity activity = launch().get();
		assertNull(overlay(activity));
		assertEquals(shown, prefs.getLong("NSCrossPromoTime", 0));
		// Moving the time back two more hours puts it at nine hours, which lets display() show the
		// page.
		prefs.edit().putLong("NSCrossPromoTime", shown - 2 * HOUR).commit();
		NSCrossPromo.display(activity);
		finishAdIdFetch();
		assertEquals("https://api.studio.example/cross/crosspromo.php?package=com.obleria.game&gaid=" + NO_ID,
				shadowOf(overlay(activity)).getLastLoadedUrl());

		// With an advertising ID there is no 8 h rule, so a request can come while the page shows.
		prefs.edit().putString("GoogleAdvertisingID", "38400000-8cf0-11bd-b23e-10b96e40000d").commit();
		Method display = NSCrossPromo.class.getDeclaredMethod("display");
		display.setAccessible(true);
		// Calls the instance's private display() directly on the object the launch created.
		display.invoke(shared.get(null));
		WebView page = overlay(activity);
		// A server error comes before the page starts loading.
		shadowOf(page).getWebViewClient().onReceivedHttpError(page, null, new WebResourceResponse("text/html", "utf-8", 500, "Internal Server Error", Map.of(), null));
		// overlay() finds the first page, so a null after a single error shows that the second
		// request added no second WebView.
		assertNull(overlay(activity));
	}

	/** Shows the promo page as a later launch would, and starts loading it as the WebView does. */
	private WebView showPromo(Activity activity) throws Exception {
		// Nine hours back passes the 8 h rule, so every call shows the page afresh.
		prefs.edit().putLong("NSCrossPromoTime", System.currentTimeMillis() - 9 * HOUR).commit();
		NSCrossPromo.display(activity);
		finishAdIdFetch();
		WebView page = overlay(activity);
		// Fires onPageStarted with the URL that was actually loaded.
		shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
		return page;
	}

	@Test
	public void promoLinksAndErrorsCloseTheOverlay() throws Exception {
		MainActivity activity = launch().get();
		WebView page = showPromo(activity);
		WebViewClient client = shadowOf(page).getWebViewClient();
		client.shouldOverrideUrlLoading(page, "nscrosspromo://com.example.app");
		assertEquals(Uri.parse("market://details?id=com.example.app"), shadowOf(activity).getNextStartedActivity().getData());
		assertNull(overlay(activity));

		Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.example.app");
		// With checkActivities on, only the registered https store URL resolves, so the market
		// link fails and the web page opens instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
		client.shouldOverrideUrlLoading(showPromo(activity), "nscrosspromo://com.example.app");
		assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
		assertNull(overlay(activity));

		client.shouldOverrideUrlLoading(showPromo(activity), "close://");
		assertNull(overlay(activity));
		client.onReceivedError(showPromo(activity), -2, "host lookup failed", "https://api.studio.example/");
		assertNull(overlay(activity));

		showPromo(activity);
		// Eight seconds on, the page is still attached; it goes only after the main looper is
		// idled, so the timed close runs through the main thread.
		Thread.sleep(8000);
		assertNotNull(overlay(activity));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(overlay(activity));
	}
}
