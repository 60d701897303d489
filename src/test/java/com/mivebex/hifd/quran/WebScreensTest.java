/*
 * Tests the three web screens through their WebView and WebViewClient. Robolectric's ShadowWebView
 * records loaded URLs and history instead of rendering. The tests call the client's callbacks
 * directly, as a WebView would. They then check the last loaded URL, started intents, toasts,
 * dialogs and whether the screen finishes. Sample links come from the first HTML screen's index
 * page through link.
 */
package com.mivebex.hifd.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
	/**
	 * Extra naming a page path that is appended to a screen's asset folder.
	 */
	private static final String PAGE = "com.mivebex.hifd.quran.NAVIGATION_PAGE";
	/**
	 * SCREENS, CONTENT and FOLDER are parallel: index i gives a screen, its start-URL string and
	 * its asset folder. HtmlArchiveActivity uses the Html45078 string and folder.
	 */
	private static final Class<?>[] SCREENS = {Html45080.class, HtmlArchiveActivity.class, Website_1621527361_820d2215b3.class};
	private static final int[] CONTENT = {R.string.Html45080_webview_content, R.string.Html45078_webview_content,
			R.string.Website_1621527361_820d2215b3_webview_content};
	private static final String[] FOLDER = {"Html45080", "Html45078", "Website_1621527361_820d2215b3"};

	/** Starts a screen as the launcher does: an intent naming its class. */
	private static Activity start(Class<?> screen, Intent intent) {
		// The class name is set on the caller's intent when one is given, so its extras reach the
		// screen.
		Intent launch = (intent != null ? intent : new Intent()).setClassName(RuntimeEnvironment.getApplication(), screen.getName());
		return (Activity) Robolectric.buildActivity(screen.asSubclass(Activity.class), launch).setup().get();
	}

	private static WebView web(Activity screen) {
		return screen.findViewById(R.id.webView1);
	}

	private static WebViewClient client(Activity screen) {
		return shadowOf(web(screen)).getWebViewClient();
	}

	private static String lastLoaded(Activity screen) {
		return shadowOf(web(screen)).getLastLoadedUrl();
	}

	/** The links of the first HTML screen's page, by scheme ("" for a link within the pages). */
	private static String link(String scheme) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Html45080/index.html")) {
			// Reads the whole asset as one string, since the "\A" delimiter yields a single token.
			// Group 1 is the href value and group 2 an optional lowercase scheme with its colon.
			// For example, href="page2.html" has no group 2 and matches "", while href="sms:…"
			// matches "sms:". The first match wins, and none at all throws below.
			Matcher href = Pattern.compile("href=\"(([a-z.]+:)?[^\"]*)\"").matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			while (href.find()) {
				if (scheme.equals(href.group(2) == null ? "" : href.group(2))) {
					return href.group(1);
				}
			}
		}
		throw new AssertionError("no " + scheme + " link");
	}

	@Test
	public void eachScreenShowsItsPage() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			Activity screen = start(SCREENS[i], null);
			String url = screen.getString(CONTENT[i]);
			assertEquals(url, lastLoaded(screen));
			if (url.startsWith("file:///android_asset/")) {
				// Opening the asset proves the page exists, because a missing file throws.
				screen.getAssets().open(url.substring("file:///android_asset/".length())).close();
			}
		}
	}

	@Test
	public void linksStartTheMatchingAppOrToastWhenNoneTakesThem() throws Exception {
		// Parallel by index: each scheme, the action its link must start, and the toast shown when
		// no app takes it.
		String[] schemes = {"tel:", "mailto:", "geo:", "market:", "sms:"};
		String[] actions = {Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_SENDTO};
		int[] noApp = {R.string.dialer_not_available, R.string.no_email_clients_configured, R.string.no_app_found_to_open_map_location,
				R.string.no_app_found_to_open_market_link, R.string.no_app_found_to_open_url};
		for (Class<?> screenClass : SCREENS) {
			Activity screen = start(screenClass, null);
			for (int i = 0; i < schemes.length; i++) {
				Uri uri = Uri.parse(link(schemes[i]));
				assertTrue(client(screen).shouldOverrideUrlLoading(web(screen), uri.toString()));
				Intent started = shadowOf(screen).getNextStartedActivity();
				assertEquals(actions[i], started.getAction());
				// For tel: links the dial data is compared with a fixed number rather than the
				// link's own part.
				assertEquals(i == 0 ? "+15550100" : uri.getSchemeSpecificPart(), started.getData().getSchemeSpecificPart());
			}
			// A web address stays in the WebView.
			assertFalse(client(screen).shouldOverrideUrlLoading(web(screen), link("http:")));
			assertNull(shadowOf(screen).getNextStartedActivity());
			// With activity checking on, startActivity throws when nothing resolves the intent,
			// which drives each screen's toast path. It is switched off again before the next
			// screen.
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
			for (int i = 0; i < schemes.length; i++) {
				client(screen).shouldOverrideUrlLoading(web(screen), link(schemes[i]));
				assertEquals(screen.getString(noApp[i]), ShadowToast.getTextOfLatestToast());
			}
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
	}

	@Test
	public void inAppLinkAndNavigationPageOpenThatPage() throws Exception {
		Activity guide = start(Html45080.class, null);
		// The andromo: link opens HtmlArchiveActivity. Starting that screen with the same intent
		// loads page2.html from the Html45078 folder.
		assertTrue(client(guide).shouldOverrideUrlLoading(web(guide), link("andromo:")));
		Intent opened = shadowOf(guide).getNextStartedActivity();
		assertEquals(HtmlArchiveActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("file:///android_asset/Html45078/page2.html", lastLoaded(start(HtmlArchiveActivity.class, opened)));
		for (int i = 0; i < SCREENS.length; i++) {
			Activity screen = start(SCREENS[i], new Intent().putExtra(PAGE, "/page2.html"));
			assertEquals("file:///android_asset/" + FOLDER[i] + "/page2.html", lastLoaded(screen));
			screen.getAssets().open(FOLDER[i] + "/page2.html").close();
		}
		// A link naming an unknown screen ends in the failed_to_open_url toast carrying that
		// address.
		client(guide).shouldOverrideUrlLoading(web(guide), "andromo://NoSuchScreen/");
		assertEquals(guide.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen/"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsThePageShown() throws Exception {
		for (int i = 0; i < SCREENS.length; i++) {
			Activity screen = start(SCREENS[i], null);
			// A tap on a link within the pages: the WebView loads it itself and reports it.
			String second = "file:///android_asset/" + FOLDER[i] + "/" + link("");
			// The WebView keeps in-folder links itself. The page-start and page-finish callbacks
			// then record the page as current, so refresh must reload it rather than the start
			// URL.
			assertFalse(client(screen).shouldOverrideUrlLoading(web(screen), second));
			client(screen).onPageStarted(web(screen), second, null);
			client(screen).onPageFinished(web(screen), second);
			shadowOf(screen).clickMenuItem(R.id.refresh);
			assertEquals(second, lastLoaded(screen));
		}
	}

	@Test
	public void backGoesBackThroughThePagesThenLeaves() {
		for (Class<?> screenClass : SCREENS) {
			Activity screen = start(screenClass, null);
			ShadowWebView view = shadowOf(web(screen));
			// Two history entries: the first back calls goBack once and the screen stays, and the
			// second back finishes it.
			view.pushEntryToHistory(view.getLastLoadedUrl());
			view.pushEntryToHistory("file:///android_asset/Html45080/page2.html");
			pressBack(screen);
			assertEquals(1, view.getGoBackInvocations());
			assertFalse(screen.isFinishing());
			pressBack(screen);
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void backAfterTheRendererIsGoneLeaves() {
		for (Class<?> screenClass : SCREENS) {
			Activity screen = start(screenClass, null);
			// Returning true tells the WebView the renderer's loss was handled. After that, back
			// must finish the screen.
			assertTrue(client(screen).onRenderProcessGone(web(screen), null));
			pressBack(screen);
			assertTrue(screen.isFinishing());
		}
	}

	private static void pressBack(Activity screen) {
		// Both the down and the up events are dispatched, so back handling on either one is
		// covered.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void loadErrorShowsNoConnectionDialogAndRetryLoadsAgain() {
		for (Class<?> screenClass : SCREENS) {
			Activity screen = start(screenClass, null);
			String url = lastLoaded(screen);
			client(screen).onPageStarted(web(screen), url, null);
			// A failed image of the page is no page error.
			client(screen).onReceivedError(web(screen), WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost:1/x.png");
			assertEquals(url, lastLoaded(screen));
			// An error for the page's own URL blanks the view and shows the dialog. Retry, after
			// the idle, loads the original URL again.
			client(screen).onReceivedError(web(screen), WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
			assertEquals("about:blank", lastLoaded(screen));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(url, lastLoaded(screen));
		}
	}

	@Test
	public void archiveRefusesAPageOutsideItsFolder() {
		// A ".." path leaving the screen's folder is refused, and the screen loads its start page
		// instead.
		Activity archive = start(HtmlArchiveActivity.class, new Intent().putExtra(PAGE, "/../Html45080/index.html"));
		assertEquals(archive.getString(R.string.Html45078_webview_content), lastLoaded(archive));
	}
}
