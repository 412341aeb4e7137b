/*
 * Does the host's part, that of the phone: starts the platform server stand-in and the app's start
 * activity under Robolectric, then takes plain user actions from standard input, one a line, until
 * its end:
 *   tap <id-name>        taps the visible view (a toolbar: its back arrow; a dialog: positive, negative)
 *   type <id-name> <text> types the text into the view
 *   back                 presses back
 *   wait <seconds>       lets the seconds pass on the app's clock
 *   show                 prints the visible texts and writes a screenshot target/screen-<n>.png
 *   scan                 the Tyto device stand-in scans the QR code on screen and pairs its code
 *   server down|up       takes the server stand-in down or up
 *   background           sends the app to the background (home): the activity pauses, stops, saves its state
 *   foreground           brings the app back: the activity restarts and resumes
 * After each action it runs the app until it is idle and every pending server request has answered.
 *   post <path> [json]   sends the request to the server stand-in, e.g. the provider's side of a
 *                        visit: post visits/visit-1/provider/join
 * -Dhost.start picks the start: member (the default) is the member app's Tyto Live Stream setup;
 * console is the SDK's visit console on a new visit on the server stand-in, made with the options
 * of -Dhost.visit (JSON, e.g. {"paidExtensionAvailable":true}).
 * Run by org.junit.runner.JUnitCore in a plain java process (see README); tests use it too.
 */
package com.taldavo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.engagement.tytoLiveStream.TytoLiveStreamActivity;
import com.taldavo.sdk.internal.visitconsole.VisitConsoleActivity;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class HostRunner {

    public PlatformServer server;
    public TytoDevice device;
    public Activity activity;
    private ActivityController<? extends Activity> controller;
    private int screenshots;
    private boolean ended;

    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            try {
                act(line);
            } catch (Exception e) {
                System.out.println("  ! " + e);
            }
        }
        server.stop();
    }

    /** The start that -Dhost.start and -Dhost.visit pick. */
    public void start() throws Exception {
        start(System.getProperty("host.start", "member"), System.getProperty("host.visit", "{}"));
    }

    /** Starts the server stand-in and the start: member, or console on a new visit with the options. */
    public void start(String start, String visitOptions) throws Exception {
        server = PlatformServer.start(PlatformServer.DEFAULT_PORT);
        if (start.equals("member")) {
            controller = Robolectric.buildActivity(TytoLiveStreamActivity.class).setup();
        } else if (start.equals("console")) {
            String visitId = post("visits", visitOptions).get("visitId").getAsString();
            System.out.println("  visit " + visitId + " created");
            VideoConfig config = new VideoConfig(url(), visitId, true, 4, "MOBILE");
            controller = Robolectric.buildActivity(VisitConsoleActivity.class,
                    VisitConsoleActivity.createIntent(RuntimeEnvironment.getApplication(), config)).setup();
        } else {
            throw new IllegalArgumentException("unknown -Dhost.start: " + start);
        }
        activity = controller.get();
        device = new TytoDevice(url());
        settle();
    }

    /** Does one user action, then runs the app until it settles. */
    public void act(String line) throws Exception {
        String[] words = line.trim().split(" ", 3);
        switch (words[0]) {
            case "tap":
                View view = find(words[1]);
                if (view instanceof Toolbar) {
                    Toolbar toolbar = (Toolbar) view;
                    for (int i = 0; i < toolbar.getChildCount(); i++) {
                        if (toolbar.getChildAt(i) instanceof ImageButton) {
                            view = toolbar.getChildAt(i);
                        }
                    }
                }
                view.performClick();
                break;
            case "type":
                ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(words[1]) * 1000)));
                break;
            case "show":
                show();
                break;
            case "scan":
                scan();
                break;
            case "server":
                if (words[1].equals("down")) {
                    server.stop();
                } else {
                    server.up();
                }
                break;
            case "background":
                controller.pause().stop().saveInstanceState(new Bundle());
                break;
            case "foreground":
                controller.restart().resume();
                break;
            case "post":
                System.out.println("  " + post(words[1], words.length > 2 ? words[2] : "{}"));
                break;
            case "":
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + line);
        }
        settle();
        if (activity.isFinishing() && !ended) {
            ended = true;
            Intent result = shadowOf(activity).getResultIntent();
            System.out.println("  ended: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : "RESULT_CANCELED")
                    + (result != null && result.hasExtra(VisitConsoleActivity.EXTRA_DESTINATION)
                    ? ", destination " + result.getStringExtra(VisitConsoleActivity.EXTRA_DESTINATION) : ""));
        }
    }

    /**
     * Idles the main looper until no request is pending and the server and the looper have been
     * quiet for a while (bounded: ten seconds).
     */
    public void settle() throws InterruptedException {
        waitFor(() -> false, 100);
    }

    /**
     * Idles the main looper until the condition holds, or until all is quiet for the given
     * milliseconds; false if neither came within ten seconds.
     */
    public boolean waitFor(BooleanSupplier condition, long quietMillis) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10_000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            looper.idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
            if (pending() || server.busy.get() > 0 || !looper.isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince >= quietMillis) {
                return false;
            }
        }
        return false;
    }

    private String url() {
        return RuntimeEnvironment.getApplication().getString(R.string.platform_server_url);
    }

    /** Posts the JSON to the server stand-in's path and returns its answer. */
    public JsonObject post(String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return answer.isEmpty() ? new JsonObject() : JsonParser.parseString(answer).getAsJsonObject();
    }

    /** A request is pending while a headless responder fragment is added; it removes itself on the answer. */
    private boolean pending() {
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.getView() == null && !(fragment instanceof DialogFragment)) {
                return true;
            }
        }
        return false;
    }

    /** The showing dialogs, topmost first, then the top screen. */
    public List<View> screens() {
        List<View> screens = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                screens.add(dialog.getWindow().getDecorView());
            }
        }
        Collections.reverse(screens);
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (content.getChildAt(i).getVisibility() == View.VISIBLE) {
                screens.add(content.getChildAt(i));
                break;
            }
        }
        return screens;
    }

    /** The visible view with the id name (positive, negative: a dialog's buttons), topmost screen first. */
    public View find(String name) {
        int id = name.equals("positive") ? android.R.id.button1 : name.equals("negative") ? android.R.id.button2
                : activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        for (View screen : screens()) {
            View view = screen.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new IllegalArgumentException("no visible view " + name);
    }

    private void scan() throws Exception {
        List<ImageView> images = new ArrayList<>();
        for (View screen : screens()) {
            collect(screen, ImageView.class, images);
        }
        for (ImageView image : images) {
            if (image.getDrawable() instanceof BitmapDrawable) {
                try {
                    String text = device.scan(((BitmapDrawable) image.getDrawable()).getBitmap());
                    System.out.println("  device read " + text.replace("\n", "\\n") + " and paired code " + device.pairingCode);
                    return;
                } catch (com.google.zxing.ReaderException e) {
                    // not a QR code: the next image
                }
            }
        }
        throw new IllegalStateException("no QR code on screen");
    }

    private void show() throws Exception {
        for (View screen : screens()) {
            List<TextView> texts = new ArrayList<>();
            collect(screen, TextView.class, texts);
            for (TextView text : texts) {
                CharSequence shown = text.getTransformationMethod() == null ? text.getText()
                        : text.getTransformationMethod().getTransformation(text.getText(), text);
                if (shown.length() > 0) {
                    System.out.println("  " + (text.getId() == View.NO_ID ? "" : text.getResources().getResourceEntryName(text.getId()) + ": ") + shown);
                }
            }
            List<ImageView> images = new ArrayList<>();
            collect(screen, ImageView.class, images);
            for (ImageView image : images) {
                if (image.getId() != View.NO_ID && image.getDrawable() != null) {
                    System.out.println("  " + image.getResources().getResourceEntryName(image.getId()) + ": (image)");
                }
            }
        }
        System.out.println("  screenshot " + screenshot());
    }

    /** Draws the activity's window and, dimmed over it, each showing dialog's into a PNG under target/. */
    private String screenshot() throws Exception {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(activity.getWindow().getDecorView(), canvas, width, height, View.MeasureSpec.EXACTLY);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                canvas.drawColor(0x99000000);
                draw(dialog.getWindow().getDecorView(), canvas, width, height, View.MeasureSpec.AT_MOST);
            }
        }
        String file = "target/screen-" + (++screenshots) + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void draw(View view, Canvas canvas, int width, int height, int mode) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.save();
        canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
        view.draw(canvas);
        canvas.restore();
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }
}
