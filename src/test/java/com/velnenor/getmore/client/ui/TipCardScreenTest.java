/*
 * Opens the tip card screen for a tip stored through Host and checks its title, texts, images,
 * action button, fallback, toggle, feedback and links. Every test goes through open, which builds
 * the card's extras the way the inbox does. It reads the stored message blob back, parses it with
 * ParsedPayload, and passes its extension bundle to TipCardActivity.createIntent. setUp first
 * gives the package manager an activity that answers the Wi-Fi settings action, so the OPEN_WIFI
 * script has something to start; awaitWifiSettings then checks that start. open returns the
 * controller so a test can drive the lifecycle further, as the toggle test does with pause.
 */
package com.velnenor.getmore.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.velnenor.getmore.client.Host;
import com.velnenor.getmore.client.R;
import com.velnenor.getmore.client.database.ParsedPayload;
import com.velnenor.getmore.client.intelligence.template.TemplateParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import standin.Device;
import standin.Companion;

@RunWith(RobolectricTestRunner.class)
public class TipCardScreenTest {
    /**
     * A card script that starts the Wi-Fi settings screen when run.
     */
    private static final String OPEN_WIFI = "Intent.startActivity('android.settings.WIFI_SETTINGS');";

    @Before
    public void setUp() {
        Companion.install(Host.app(), 100);
        ComponentName wifi = new ComponentName("com.android.settings", "com.android.settings.Wifi");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(wifi);
        IntentFilter filter = new IntentFilter("android.settings.WIFI_SETTINGS");
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so without this
        // category the filter would not match the Wi-Fi action.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(wifi, filter);
    }

    /** Opens the card of a stored tip as the inbox does. */
    private static ActivityController<TipCardActivity> open(JSONObject card) throws Exception {
        Host.saveTip(Host.tip("wifi", "return {result: true};", "Wifi").put("card", card));
        byte[] data;
        // The blob is read back from the message table's data column rather than built here, so
        // the card gets exactly what Host.saveTip stored.
        try (Cursor message = Host.db().getMessageTable().queryByName("wifi", new String[]{"data"})) {
            message.moveToFirst();
            data = message.getBlob(0);
        }
        Intent intent = TipCardActivity.createIntent(Host.app(), "wifi",
                ParsedPayload.parse(data, new TemplateParser(Host.app().getPackageManager()), null)
                        .extension.toBundle(), TipCardActivity.createExtras(true, false, false), false);
        ActivityController<TipCardActivity> controller =
                Robolectric.buildActivity(TipCardActivity.class, intent).setup();
        TextView title = controller.get().findViewById(R.id.title);
        // Returns only once the title has text, because callers read the other views right away.
        Device.until(() -> title.getText().length() > 0);
        return controller;
    }

    private static JSONObject action(String script, String label) throws Exception {
        // Builds the ACTION shape of a tip definition: a script and its button label.
        return new JSONObject().put("action", script).put("label", label);
    }

    private static void awaitWifiSettings() throws Exception {
        // Looks in the application's record of started activities, where the card's script
        // launches are found in these tests.
        Device.until(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(Host.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void cardShowsItsTipAndRunsItsAction() throws Exception {
        Host.saveResource("wifi.png", Host.png());
        // A minimal SVG document is enough, since only the MIME type of the served response is
        // checked below.
        Host.saveResource("wave.svg", "<svg xmlns='http://www.w3.org/2000/svg'/>".getBytes(StandardCharsets.UTF_8));
        TipCardActivity card = open(new JSONObject().put("title", "Wifi").put("image", "wifi.png")
                .put("animation", "wave.svg")
                .put("description", "Turn <b>wifi</b> on").put("subDescription", "Saves data")
                .put("positive", action(OPEN_WIFI, "Open"))).get();

        assertEquals("Wifi", ((TextView) card.findViewById(R.id.title)).getText().toString());
        // The Up arrow on the transparent action bar is dark, so it shows on the light window.
        assertTrue(Color.luminance(card.getActionBar().getThemedContext().obtainStyledAttributes(
                new int[]{android.R.attr.colorControlNormal}).getColor(0, -1)) < 0.5f);
        // The <b> tags become styling, so the plain text reads Turn wifi on.
        assertEquals("Turn wifi on", ((TextView) card.findViewById(R.id.description)).getText().toString());
        assertEquals("Saves data", ((TextView) card.findViewById(R.id.subDescription)).getText().toString());
        // The PNG from Host.png() decodes into a BitmapDrawable.
        assertTrue(((ImageView) card.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
        // The caption's SVG is served from memory to the web view behind the image.
        View svg = ((ViewGroup) card.findViewById(R.id.img_frame)).getChildAt(0);
        assertTrue(svg instanceof SvgWebView);
        // The .invalid top-level domain never resolves, so the response asserted below can only
        // come from the client's intercept.
        WebResourceResponse served = shadowOf((SvgWebView) svg).getWebViewClient().shouldInterceptRequest(
                (SvgWebView) svg, request("https://svg.invalid/card.svg"));
        assertEquals("image/svg+xml", served.getMimeType());

        TextView button = card.findViewById(R.id.button);
        assertEquals("Open", button.getText().toString());
        // Clicking runs the positive action's OPEN_WIFI script.
        button.performClick();
        awaitWifiSettings();
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl carries data; the other methods describe a plain GET sub-frame request with
        // no headers, redirect or gesture.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    @Test
    public void missingAppShowsTheFallbackLabel() throws Exception {
        // The fallback lists one dependency, pkg:com.example.player, and that package is never
        // registered with the package manager here.
        TipCardActivity card = open(new JSONObject().put("title", "Music").put("description", "Play")
                .put("positive", action(OPEN_WIFI, "Play").put("fallback", new JSONObject()
                        .put("label", "Install the player").put("dependencies", new JSONArray().put("pkg:com.example.player"))))).get();

        // With the dependency absent, the action button is removed from layout (GONE, not
        // INVISIBLE) and the fallback label is shown.
        assertEquals(View.GONE, card.findViewById(R.id.button).getVisibility());
        TextView fallback = card.findViewById(R.id.fallback);
        assertEquals(View.VISIBLE, fallback.getVisibility());
        assertEquals("Install the player", fallback.getText().toString());
    }

    @Test
    public void toggleReadsAndWritesItsSetting() throws Exception {
        // Starts from 0, so the unchecked state below comes from the stored setting.
        Settings.System.putInt(Host.app().getContentResolver(), "intelligent_backlight", 0);
        ActivityController<TipCardActivity> controller = open(new JSONObject().put("title", "Backlight")
                .put("description", "Keep the screen on").put("toggle", new JSONObject()
                        .put("name", "intelligent_backlight").put("label", "Smart backlight")));
        TipCardActivity card = controller.get();
        assertEquals("Smart backlight", ((TextView) card.findViewById(R.id.toggle_label)).getText().toString());
        Switch toggle = card.findViewById(R.id.toggle);
        assertEquals(false, toggle.isChecked());

        // The new value is only checked after pause(), the point at which the test expects it to
        // reach Settings.System.
        toggle.setChecked(true);
        controller.pause();
        Device.until(() -> Settings.System.getInt(Host.app().getContentResolver(), "intelligent_backlight", 0) == 1);
    }

    @Test
    public void feedbackAndLinks() throws Exception {
        // The link's href is the OPEN_WIFI script itself, so clicking the span runs that script.
        TipCardActivity card = open(new JSONObject().put("title", "Wifi")
                .put("description", "Open <a href=\"" + OPEN_WIFI + "\">wifi settings</a>")).get();

        card.findViewById(R.id.btnFeedbackPositive).performClick();
        // The feedback is stored in the user table under message, wifi, feedback.
        Device.until(() -> "positive".equals(Host.db().getUserTable().getValue("message", "wifi", "feedback")));

        TextView description = card.findViewById(R.id.description);
        Spanned text = (Spanned) description.getText();
        TipLinkSpan[] links = text.getSpans(0, text.length(), TipLinkSpan.class);
        // The description must hold exactly one link span.
        assertEquals(1, links.length);
        links[0].onClick(description);
        awaitWifiSettings();
    }
}
