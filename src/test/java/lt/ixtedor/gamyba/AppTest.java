/*
 * Drives MainActivity under Robolectric through its header, status line and WebView, and checks
 * the printer dialog, link routing, load errors, the back key, the file chooser and the message
 * channel the page uses to ask for status, settings and printing. start() takes the three views by
 * their position under the content root, so every test depends on that child order. Messages reach
 * the app through WebViewStandIn.post, which calls the listener MainActivity registered, and
 * replies are polled with await because they may arrive after post returns. Print tests need the
 * printer process at PRINTER and read the label lines it logs to /tmp/tsc-printer/log.
 */
package lt.ixtedor.gamyba;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.*;
import android.widget.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import webview.WebViewStandIn;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String ORIGIN = "https://app.example", PRINTER = "192.168.87.2"; // stubs/tsc-printer/start.sh starts it there
    /**
     * Kept beside the activity so a test can drive the lifecycle itself, as the destroy in the
     * last test does.
     */
    ActivityController<MainActivity> app;
    MainActivity a;
    ViewGroup header;
    TextView status;
    WebView web;

    @Before
    public void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        a = app.get();
        // Header, status and WebView are children 0, 1 and 2 of the first content view, so
        // reordering them in MainActivity breaks every test.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        header = (ViewGroup) root.getChildAt(0);
        status = (TextView) root.getChildAt(1);
        web = (WebView) root.getChildAt(2);
        // Runs the tasks posted to the main looper during setup, so the first load and status text
        // are in place before a test looks.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    SharedPreferences prefs() {
        return a.getSharedPreferences("printer", Activity.MODE_PRIVATE);
    }

    /**
     * Opens the dialog with header child 1 and fills the form's children 2, 4 and 6 as IP, port
     * and resolution. The dialog is left open and returned so a test can press either the positive
     * or the neutral button. Spinner position 1 is saved as 12 dots per mm.
     */
    AlertDialog settings(String ip, String port, int resolution) {
        header.getChildAt(1).performClick();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup form = (ViewGroup) shadowOf(d).getView();
        ((EditText) form.getChildAt(2)).setText(ip);
        ((EditText) form.getChildAt(4)).setText(port);
        ((Spinner) form.getChildAt(6)).setSelection(resolution);
        return d;
    }

    void save(String ip, String port, int resolution) {
        settings(ip, port, resolution).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Polls up to 200 times, 50 ms apart, so about 10 seconds. It idles the main looper each round
     * so posted replies and toasts can run, then the final assert fails the test if the condition
     * never held.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Posts as a main-frame page of ORIGIN and demands exactly one reply, parsed as JSON. The
     * returned list is the one the listener writes into, so it can fill after post returns.
     */
    static JSONObject ask(String message) throws Exception {
        List<String> replies = WebViewStandIn.post(ORIGIN, true, message).messages;
        await(() -> !replies.isEmpty());
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    /**
     * Looks at the replies right after posting, without idling or waiting.
     */
    static boolean unanswered(boolean mainFrame, String message) {
        return WebViewStandIn.post(ORIGIN, mainFrame, message).messages.isEmpty();
    }

    /**
     * Only the URL and the main-frame flag vary; the method, gesture, redirect flag and headers
     * are fixed.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void opensTheWorkshopPage() {
        assertEquals(List.of("DIRBTUVĖ", "Spausdintuvas", "↻"), List.of(text(header.getChildAt(0)), text(header.getChildAt(1)), text(header.getChildAt(2))));
        // The size fits a 464 by 472 dot label at 8 dots per mm: 464 / 8 = 58 and 472 / 8 = 59.
        assertEquals("58 × 59 mm · Nustatykite spausdintuvą", text(status));
        assertEquals(ORIGIN + "/mano-darbai", shadowOf(web).getLastLoadedUrl());
        assertSame(web, WebViewStandIn.view);
        assertEquals("IxtedorPrint", WebViewStandIn.channel);
        assertEquals(Set.of(ORIGIN), WebViewStandIn.origins);
        save("192.168.1.50", "9100", 0);
        // A fresh activity is built, so the new status shows the address was read back from
        // preferences.
        start();
        assertEquals("58 × 59 mm · 192.168.1.50", text(status));
    }

    @Test
    public void reloadButtonAndMenuItemReload() {
        header.getChildAt(2).performClick();
        RoboMenu menu = new RoboMenu(a);
        assertTrue(a.onCreateOptionsMenu(menu));
        assertEquals("Atnaujinti", menu.getItem(0).getTitle().toString());
        ((RoboMenuItem) menu.getItem(0)).click();
        // Two reloads: one from the header button, one from the menu item.
        assertEquals(2, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void printerSettingsAreCheckedThenSaved() {
        // A public address, loopback, and a local address with port 80. Each stays open with an
        // error set on the IP field.
        for (String[] entry : new String[][] {{"8.8.8.8", "9100"}, {"127.0.0.1", "9100"}, {"192.168.1.50", "80"}}) {
            AlertDialog d = settings(entry[0], entry[1], 0);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertTrue(d.isShowing());
            assertNotNull(((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(2)).getError());
            d.dismiss();
        }
        // None of the refused attempts wrote anything to preferences.
        assertTrue(prefs().getAll().isEmpty());
        AlertDialog d = settings("192.168.1.50", "9200", 1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        assertEquals("Spausdintuvas: 192.168.1.50", text(status));
        // The port is stored as an int, and spinner position 1 is stored as dots 12.
        assertEquals(Map.of("ip", "192.168.1.50", "port", 9200, "dots", 12), prefs().getAll());
    }

    @Test
    public void checkConnectionSavesNothing() throws Exception {
        // The neutral button only tests the link: port 9100 reaches the printer and 9101 does not.
        settings(PRINTER, "9100", 0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ryšys pasiekiamas."));
        settings(PRINTER, "9101", 0).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ryšio nėra."));
        assertTrue(prefs().getAll().isEmpty());
    }

    @Test
    public void linksStayOpenOutsideOrAreBlocked() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Subframe requests are never taken over, even from another host. Main-frame pages of
        // ORIGIN load in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://kitas.example/", false)));
        assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "/uzsakymai", true)));
        // https, mailto and tel links leave through an ACTION_VIEW intent carrying the same URL.
        for (String outside : new String[] {"https://kitas.example/", "mailto:a@kitas.example", "tel:+37060000000"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(outside, true)));
            Intent view = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        // Plain http, even to the app's own host, and the javascript and intent schemes are
        // consumed without starting any activity.
        for (String blocked : new String[] {"http://app.example/", "javascript:alert(1)", "intent://x"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, request(blocked, true)));
            assertNull(shadowOf(a).getNextStartedActivity());
        }
    }

    @Test
    public void mainFrameLoadErrorShows() {
        // An error on a subresource leaves the status as it was; only a main-frame error changes
        // it.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(ORIGIN + "/x.js", false), null);
        assertEquals("58 × 59 mm · Nustatykite spausdintuvą", text(status));
        shadowOf(web).getWebViewClient().onReceivedError(web, request(ORIGIN + "/mano-darbai", true), null);
        assertTrue(text(status).startsWith("Nepavyko atverti."));
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        shadowOf(web).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web).setCanGoBack(false);
        pressBack();
        assertTrue(a.isFinishing());
    }

    void pressBack() {
        // Both down and up are sent, as a real key press does.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void pageAsksForStatus() throws Exception {
        assertEquals("{\"id\":\"s1\",\"ok\":true,\"message\":\"Nustatykite spausdintuvą\",\"configured\":false,\"dotsPerMm\":8}",
                ask("{\"id\":\"s1\",\"action\":\"status\"}").toString());
        save("192.168.1.50", "9100", 1);
        assertEquals("{\"id\":\"s2\",\"ok\":true,\"message\":\"Spausdintuvas: 192.168.1.50\",\"configured\":true,\"dotsPerMm\":12}",
                ask("{\"id\":\"s2\",\"action\":\"status\"}").toString());
    }

    @Test
    public void pageOpensSettings() throws Exception {
        assertTrue(ask("{\"id\":\"n1\",\"action\":\"settings\"}").getBoolean("ok"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void onlyTrustedWellFormedMessagesAreAnswered() throws Exception {
        assertEquals("Nežinomas veiksmas.", ask("{\"id\":\"u1\",\"action\":\"erase\"}").getString("message"));
        // An id with a space gets no reply, and neither does a message from a subframe.
        assertTrue(unanswered(true, "{\"id\":\"bad id\",\"action\":\"status\"}"));
        assertTrue(unanswered(false, "{\"id\":\"f1\",\"action\":\"status\"}"));
        web.loadUrl("https://kitas.example/");
        // The sender origin is still ORIGIN, so this refusal rests on the page the WebView has
        // loaded.
        assertTrue(unanswered(true, "{\"id\":\"o1\",\"action\":\"status\"}"));
    }

    static String print(String id, String... pages) {
        return "{\"id\":\"" + id + "\",\"action\":\"print\",\"pages\":[" + String.join(",", pages) + "]}";
    }

    /**
     * A 464 by 472 dot page whose full bitmap is 58 bytes per row times 472 rows, 27,376 zero
     * bytes; smaller sizes make a malformed page.
     */
    static String page(int copies, int bytes) {
        return "{\"width\":464,\"height\":472,\"copies\":" + copies + ",\"bitmap\":\"" + Base64.encodeToString(new byte[bytes], Base64.NO_WRAP) + "\"}";
    }

    static List<String> printed() throws Exception {
        return Files.readAllLines(Path.of("/tmp/tsc-printer/log")).stream().filter(l -> l.startsWith("label ")).toList();
    }

    @Test
    public void pagePrintsLabels() throws Exception {
        SharedPreferences.Editor old = prefs().edit();
        // Seeds 100 earlier jobs with times 1000 to 1099, so job_old0 is the oldest.
        for (int i = 0; i < 100; i++) old.putString("job_old" + i, "sent").putLong("time_job_old" + i, 1000 + i);
        old.commit();
        save(PRINTER, "9100", 0);
        int before = printed().size();
        // Copies 2 and 1 make 3 labels in the reply but only two log lines, since copies travel in
        // the printer command.
        JSONObject reply = ask(print("p1", page(2, 58 * 472), page(1, 58 * 472)));
        assertTrue(reply.getBoolean("ok"));
        assertTrue(reply.getString("message").startsWith("Spausdintuvui perduota 3 lipdukų."));
        await(() -> { try { return printed().size() == before + 2; } catch (Exception e) { return false; } });
        List<String> labels = printed();
        assertTrue(labels.get(before).contains(": 464 x 472 dots, 2 copies"));
        assertTrue(labels.get(before + 1).contains(": 464 x 472 dots, 1 copies"));
        Map<String, ?> kept = prefs().getAll();
        assertEquals("sent", kept.get("job_p1"));
        assertFalse(kept.containsKey("job_old0"));
        // After p1 the job count stays at 100 and the oldest seeded entry is gone.
        assertEquals(100, kept.keySet().stream().filter(k -> k.startsWith("job_")).count());
        // Reusing the id p1 is refused.
        assertTrue(ask(print("p1", page(1, 58 * 472))).getString("message").startsWith("Ši užduotis jau buvo perduodama."));
    }

    @Test
    public void printIsRefusedWithItsReason() throws Exception {
        String label = page(1, 58 * 472);
        // With no printer saved, the print is refused and the settings dialog is opened.
        assertEquals("Pirmiausia įrašykite spausdintuvo IP adresą.", ask(print("r1", label)).getString("message"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        save(PRINTER, "9100", 1);
        // After switching to 12 dots per mm, the same 464 by 472 page is refused.
        assertTrue(ask(print("r2", label)).getString("message").startsWith("Pasikeitė spausdintuvo raiška."));
        save(PRINTER, "9101", 0);
        // Port 9101 is set so that r5 fails to connect. First, 600 + 401 = 1001 copies exceed the
        // limit, and a 100 byte bitmap is rejected as an image.
        assertEquals("Vienu kartu galima iki 1000 lipdukų.", ask(print("r3", page(600, 58 * 472), page(401, 58 * 472))).getString("message"));
        assertEquals("Netinkamas lipduko vaizdas.", ask(print("r4", page(1, 100))).getString("message"));
        JSONObject unreachable = ask(print("r5", label));
        assertFalse(unreachable.getBoolean("ok"));
        assertTrue(unreachable.getString("message").startsWith("Nepavyko prisijungti prie spausdintuvo."));
    }

    static WebChromeClient.FileChooserParams fileInput() {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }

    /**
     * Requires the chrome client to accept the request and to start a chooser for result. The
     * chooser is returned so receiveResult can answer it.
     */
    Intent choose(ValueCallback<Uri[]> page) {
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, page, fileInput()));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    @Test
    public void fileInputGetsTheFileThePhotoOrNothing() {
        List<Uri[]> page = new ArrayList<>();
        Intent chooser = choose(page::add);
        // No camera activity resolves yet, so the chooser carries no extra intents.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        Uri file = Uri.parse("content://documents/7");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, page.get(0));
        // A cancelled chooser hands the page null.
        shadowOf(a).receiveResult(choose(page::add), Activity.RESULT_CANCELED, null);
        assertNull(page.get(1));

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "lt.kamera";
        camera.activityInfo.name = "lt.kamera.Fotografuoti";
        // Registering a camera activity makes the chooser add a capture intent whose EXTRA_OUTPUT
        // points into the app's file provider.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        chooser = choose(page::add);
        Uri photo = ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(photo.toString().startsWith("content://lt.ixtedor.gamyba.files/photos/kokybe-"));
        // An OK result with no data still returns the photo address the app chose.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, page.get(2));
    }

    @Test
    public void pendingFileInputIsAnsweredWhenReplacedOrClosed() {
        List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
        choose(first::add);
        // Opening a second chooser answers the pending first one with null.
        choose(second::add);
        assertEquals(Collections.singletonList(null), first);
        // Destroying the activity answers the still-pending chooser with null.
        app.destroy();
        assertEquals(Collections.singletonList(null), second);
    }
}
