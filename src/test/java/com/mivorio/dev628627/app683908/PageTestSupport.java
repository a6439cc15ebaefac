/*
 * Helpers the page tests share: a local HttpServer with a one-shot responder, services built by
 * Robolectric and wired to the application's bindService, and looper and executor idling. The
 * other helpers dig started intents, context-menu entries, list rows and dialog text out of the
 * shadows. Several of them consume the shadow queues they read, so the order of calls in a test
 * decides what each one sees.
 */
package com.mivorio.dev628627.app683908;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the page tests (and StartApp) do alike: the local server, the bound services, the looper. */
final class PageTestSupport {
    /**
     * The START action the Audio pages send; bindAudioService binds only an intent with exactly
     * this action and the AudioService component.
     */
    private static final String START_ACTION = "com.mivorio.dev628627.app683908.audio.action.START";

    private PageTestSupport() {
    }

    /** A started HttpServer on 127.0.0.1 at a free port; the test adds its contexts. */
    static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port, read back by address; backlog 0 leaves the
        // queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        return server;
    }

    static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers with status and body (no body at all when it is empty) and ends the exchange. */
    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells HttpServer that no body follows, while 0 would mean a chunked body
        // of unknown length, so an empty array is answered with -1.
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        // Closing the exchange ends the response; a handler that skips this leaves the client
        // waiting.
        exchange.close();
    }

    /** A created AudioService, bound to the page's START intent only. */
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The binding is registered for this one intent, so a bind with any other action or extras
        // gets no service from this setup.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(START_ACTION, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** A created AudioService, bound to every intent not set up otherwise (such as the page's play intent). */
    static AudioService bindAudioServiceForAnyIntent() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // This registers the default for bindService, used by every intent without its own entry,
        // such as the page's play intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }

    /** A created AudioCacheService, bound to the page's cache intent. */
    static AudioCacheService bindCacheService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        return cache;
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the page's AsyncTasks and what they post run. */
    static void idle(PausedExecutorService background) {
        // Idling first runs what the main looper already holds, which may submit tasks; runAll
        // then runs the background tasks, and the second idle delivers what they posted back, such
        // as onPostExecute.
        idle();
        background.runAll();
        idle();
    }

    /** Idles the main looper until done holds, for five seconds at most; tells whether it does. */
    static boolean idleUntil(Callable<Boolean> done) throws Exception {
        // 500 rounds with a 10 ms sleep make the five seconds; done is checked before each round,
        // so a condition that already holds costs no sleep.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The final check reports the state after the last round, so a condition that becomes true
        // during the last sleep still counts.
        return done.call();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        assertTrue(idleUntil(done));
    }

    /** The next service started for this class; the others are passed over. */
    static Intent nextStarted(Class<?> serviceClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Intents for other services are taken off the queue and dropped, so a later call cannot
        // see them.
        while (intent != null && !serviceClass.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull("not started: " + serviceClass.getName(), intent);
        return intent;
    }

    /** The next service started with this action; the others are passed over. */
    static Intent nextStarted(String action) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (intent != null && !action.equals(intent.getAction())) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull("not started: " + action, intent);
        return intent;
    }

    /** Runs the page's next command on the bound service. */
    static void runNextCommand(AudioService service) {
        // The flags are 0 and the start id is 1 for every command.
        service.onStartCommand(nextStarted(AudioService.class), 0, 1);
    }

    /** A context-menu entry as the pages add it: the group is the action, the id the row. */
    static RoboMenuItem menuItem(int group, int position) {
        // The id is the row position and the group the action, matching how the pages read a
        // selected context-menu item.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** The entry of this group in the context menu the row itself builds. */
    static MenuItem contextMenuItem(View row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        // The row fills the menu itself, so this finds only entries its own listener adds; the
        // first entry in the group wins.
        row.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no group " + group + " in the row's menu");
    }

    /** The list laid out at 480x800, so that its rows exist. */
    static RecyclerView layOut(RecyclerView list) {
        // A RecyclerView creates view holders only during layout, so measuring at exactly 480x800
        // and laying out is needed before rows can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /** The row's view, the list laid out first. */
    static View row(RecyclerView list, int position) {
        // The position must be among the rows that fit in the 800 pixel height; otherwise
        // findViewHolderForAdapterPosition has no holder to return.
        return layOut(list).findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** The text of the ACTION_SEND the page started last. */
    static String sharedText() {
        // getNextStartedActivity takes the intent off the queue, so each call returns the next
        // activity started after the one before.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Checks the latest dialog is showing and closes it with OK. */
    static void closeDialogWithOk() {
        // The latest dialog must be a support AlertDialog, or the cast fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets what the OK click posts to the main looper run before the test checks its
        // effects.
        idle();
    }

    /** base with entry index of the string array arrayId replaced by value. */
    static Resources withEntry(final Resources base, final int arrayId, final int index, final String value) {
        // The copy shares the base's assets, metrics and configuration, so only getStringArray
        // behaves differently.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                String[] values = base.getStringArray(id);
                if (id == arrayId) {
                    // Only the array with arrayId is changed; index must be within that array, and
                    // every other id is returned as base gives it.
                    values[index] = value;
                }
                return values;
            }
        };
    }
}
