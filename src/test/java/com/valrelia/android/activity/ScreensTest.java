/*
 * Drives the SDK's screens under Robolectric with native graphics. Each test starts the app
 * through Harness, has the game call the SDK (exit, register or license), takes the Intent the SDK
 * started, and builds that activity by hand the way the system would. It then acts on the screen's
 * views. The exit tests rely on a game thread staying blocked inside ApiClient until the dialog
 * answers, which gameWaitsIn finds by scanning every live thread's stack. setUp and tearDown pair
 * Harness.startApp and Harness.stopApp around each test.
 */
package com.valrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.valrelia.android.ValreLia;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.helper.ApiClient;
import com.valrelia.android.utils.Res;
import com.valrelia.android.utils.UserLoginUtils;
import com.valrelia.android.widget.RoundImageViewByXfermode;
import com.valrelia.android.widget.SwitchImg;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.syvoto.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import testsupport.Harness;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * The game activity Harness started; it is the caller for the license screen and the source of
     * resources.
     */
    private AppActivity app;
    /**
     * Set only by the exit callback handed to the SDK. JUnit builds a new instance per test, so it
     * starts false each time.
     */
    private final AtomicBoolean exited = new AtomicBoolean();

    @Before
    public void setUp() throws Exception {
        app = Harness.startApp();
    }

    @After
    public void tearDown() throws Exception {
        Harness.stopApp();
    }

    /** The game asks to exit; the dialog ApiClient started, set up as the system would. */
    private ExitActivity openExit() throws Exception {
        // exit returns to this thread, while a game thread waits inside ApiClient for the dialog's
        // answer.
        ValreLia.getInstance().exit(() -> exited.set(true));
        // The SDK only asks for the activity to start, so the Intent is taken from Harness and
        // launched by hand.
        Intent intent = Harness.nextStartedActivity();
        assertEquals(ExitActivity.class.getName(), intent.getComponent().getClassName());
        // The dialog is built only once the game thread is parked in ApiClient.exit, so a click
        // cannot arrive before the game is waiting for it.
        Harness.waitFor(() -> gameWaitsIn("exit"));
        // setup() runs create, start and resume, so the views are laid out and clickable as on a
        // shown dialog.
        return Robolectric.buildActivity(ExitActivity.class, intent).setup().get();
    }

    /** True while a game thread waits in ApiClient (in the given call, or any) for a screen. */
    private static boolean gameWaitsIn(String call) {
        // Matches a frame whose class is ApiClient; a null call accepts any method there,
        // otherwise only that method name. Only names are compared, so overloads of a method count
        // as the same call.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals(ApiClient.class.getName())
                        && (call == null || f.getMethodName().equals(call))));
    }

    @Test
    public void exitConfirmTellsTheGame() throws Exception {
        ExitActivity exit = openExit();
        exit.findViewById(Res.id.exit_confirm).performClick();
        // The callback runs on the game thread, so the flag is polled rather than read right after
        // the click.
        Harness.waitFor(exited::get);
        assertTrue(exit.isFinishing());
    }

    @Test
    public void exitBackTellsTheGame() throws Exception {
        ExitActivity exit = openExit();
        // Back counts as confirming: the game still receives the exit callback.
        exit.onBackPressed();
        Harness.waitFor(exited::get);
        assertTrue(exit.isFinishing());
    }

    @Test
    public void exitCancelClosesTheDialogAndTheGameKeepsRunning() throws Exception {
        ExitActivity exit = openExit();
        exit.findViewById(Res.id.exit_cancel).performClick();
        assertTrue(exit.isFinishing());
        // Cancel finishes the dialog at once, but the game thread leaves ApiClient.exit only
        // afterwards, so the test waits for that before checking the flag stayed false.
        Harness.waitFor(() -> !gameWaitsIn("exit"));
        assertFalse(exited.get());
    }

    @Test
    public void touchOutsideTheExitDialogIsConsumed() throws Exception {
        ExitActivity exit = openExit();
        // A down event far outside the window at (-500, -500). The dialog must swallow it rather
        // than close, and the game must still be waiting.
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -500, -500, 0);
        assertTrue(exit.dispatchTouchEvent(outside));
        assertFalse(exit.isFinishing());
        assertTrue(gameWaitsIn("exit"));
    }

    /** The game asks to register: the login screen in register mode, set up as the system would. */
    private LoginActivity openRegister() throws Exception {
        // The callbacks are empty because these tests check only the screen, not what the game is
        // told.
        ValreLia.getInstance().register(new CallbackListener() {
            public void onSuccess(Bundle bundle) {
            }

            public void onFailed(ValreLiaError error) {
            }

            public void onError(ValreLiaError error) {
            }
        });
        Intent intent = Harness.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void captchaFailureToastsTheReason() throws Exception {
        LoginActivity register = openRegister();
        ImageView captcha = register.findViewById(Res.id.login_captcha_image);
        // The captcha is fetched when the screen opens; waiting for that first load keeps it from
        // overlapping the reload the click starts.
        Harness.waitFor(() -> captcha.getDrawable() != null);
        // With the server down, the reload fails. The toast must begin with the localized failure
        // text and include 503, and the old image is cleared rather than kept.
        Harness.server.setDown(true);
        captcha.performClick();
        Harness.waitFor(() -> ShadowToast.getLatestToast() != null);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(register.getString(Res.string.captcha_load_failed)) && toast.contains("503"));
        assertNull(captcha.getDrawable());
    }

    @Test
    public void registerAgreementOpensThePrivacyPolicy() throws Exception {
        LoginActivity register = openRegister();
        register.findViewById(Res.id.login_agreement).performClick();
        // The agreement page is started by the register screen itself, so its Intent comes from
        // that activity's shadow.
        Intent intent = shadowOf(register).getNextStartedActivity();
        assertEquals(ValreLiaAgreementActivity.class.getName(), intent.getComponent().getClassName());
        ValreLiaAgreementActivity page = Robolectric.buildActivity(ValreLiaAgreementActivity.class, intent).setup().get();
        WebView web = page.findViewById(Res.id.agreement_webview);
        // The url comes from the server's config, stored at start.
        assertEquals(Harness.server.url() + "/api/agreement?app_id=" + AppActivity.APP_ID,
                shadowOf(web).getLastLoadedUrl());
        page.findViewById(Res.id.agreement_agree).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void passwordSwitchTapTogglesAndTellsTheScreen() throws Exception {
        LoginActivity register = openRegister();
        SwitchImg eye = register.findViewById(Res.id.login_password_switch);
        EditText password = register.findViewById(Res.id.login_password);
        // Each tap, sent as raw touch events, flips the status. The password field follows it:
        // plain text on SHOW, masked on HIDE.
        tap(eye);
        assertEquals(SwitchImg.SHOW, eye.status);
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        tap(eye);
        assertEquals(SwitchImg.HIDE, eye.status);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    private static void tap(View view) {
        // Down and up share one uptime and the point (1, 1) in the view's own coordinates.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private LicenseAgreementActivity openLicense(int type) {
        // The license page is started for a result, with the type as its request code. Whatever
        // the type, the page must load the privacy policy URL the utils return.
        UserLoginUtils.startLicenseAgreement(app, type);
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(type, started.requestCode);
        LicenseAgreementActivity page = Robolectric.buildActivity(LicenseAgreementActivity.class, started.intent)
                .setup().get();
        WebView web = page.findViewById(Res.id.agreement_webview);
        assertEquals(UserLoginUtils.getPrivacyPolicyUrl(app), shadowOf(web).getLastLoadedUrl());
        return page;
    }

    @Test
    public void licenseAgreeStoresTheAgreementForItsType() {
        // Agreeing returns RESULT_OK and stores the agreement for this type only; type 2212
        // staying unagreed shows the store is keyed by type.
        LicenseAgreementActivity page = openLicense(2211);
        page.findViewById(Res.id.agreement_agree).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(UserLoginUtils.isLicenseAgreed(app, 2211));
        assertFalse(UserLoginUtils.isLicenseAgreed(app, 2212));
    }

    @Test
    public void licenseBackStoresNothing() {
        // Back returns RESULT_CANCELED and stores no agreement.
        LicenseAgreementActivity page = openLicense(2212);
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
        assertFalse(UserLoginUtils.isLicenseAgreed(app, 2212));
    }

    @Test
    public void loadImageShowsTheImageOrTheFailureImage() throws Exception {
        // The PNG bytes of a bundled drawable are served by a local HTTP server bound to port 0,
        // so the system picks a free port.
        byte[] png;
        try (InputStream in = app.getResources().openRawResource(Res.drawable.password_show)) {
            png = in.readAllBytes();
        }
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /avatar.png has a handler; a request for /missing.png gets the server's default
        // 404.
        images.createContext("/avatar.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        images.start();
        try {
            LoginActivity screen = openRegister();
            String missing = "http://127.0.0.1:" + images.getAddress().getPort() + "/missing.png";
            // A known drawable, used to prove that a failed load with failure image 0 leaves the
            // view as it was.
            ColorDrawable before = new ColorDrawable(Color.BLUE);
            ImageView unchanged = new ImageView(screen);
            unchanged.setImageDrawable(before);
            ImageView fallback = new ImageView(screen);
            ImageView loaded = new ImageView(screen);
            // The tasks run one after another: once the last shows its image, the others are done.
            screen.loadImage(unchanged, missing, 0);
            // The same missing URL, this time with a failure image, so the view must end up
            // showing that resource.
            screen.loadImage(fallback, missing, Res.drawable.dialog_icon);
            screen.loadImage(loaded, "http://127.0.0.1:" + images.getAddress().getPort() + "/avatar.png",
                    Res.drawable.dialog_icon);
            Harness.waitFor(() -> loaded.getDrawable() != null);
            // sameAs compares size, config and pixels, so the downloaded image must equal a fresh
            // decode of the same bytes.
            assertTrue(bitmapOf(loaded).sameAs(BitmapFactory.decodeByteArray(png, 0, png.length)));
            assertTrue(bitmapOf(fallback).sameAs(
                    BitmapFactory.decodeResource(app.getResources(), Res.drawable.dialog_icon)));
            assertSame(before, unchanged.getDrawable());
        } finally {
            // Runs even when an assertion fails, so the port is always released.
            images.stop(0);
        }
    }

    private static Bitmap bitmapOf(ImageView view) {
        // Throws ClassCastException, failing the test, if the view holds anything but a
        // BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void roundImageIsDrawnInACircle() throws Exception {
        // The exit dialog's image is used because setup() has already given it a real size.
        RoundImageViewByXfermode round = openExit().findViewById(Res.id.exit_image);
        round.setImageDrawable(new ColorDrawable(Color.RED));
        Bitmap drawn = Bitmap.createBitmap(round.getWidth(), round.getHeight(), Bitmap.Config.ARGB_8888);
        round.draw(new Canvas(drawn));
        // Pixel (1, 1) lies near a corner, outside the circle, and must be fully transparent,
        // while the centre keeps the opaque red.
        assertEquals(0, Color.alpha(drawn.getPixel(1, 1)));
        assertEquals(Color.RED, drawn.getPixel(round.getWidth() / 2, round.getHeight() / 2));
    }
}
