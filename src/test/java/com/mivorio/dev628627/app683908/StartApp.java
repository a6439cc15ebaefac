/*
 * start walks the screens in order: the launcher, then optionally one page, then optionally one
 * tap. It calls show after each step and runStartedServices after any step that may start
 * services. The static audio and cache fields are shared with runStartedServices, which hands
 * AudioService intents to the bound instance instead of building a new one. Without the open
 * property, only the launcher is shown.
 */
package com.mivorio.dev628627.app683908;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (its host here): `mvn -q test -Dtest=StartApp` opens the
 * launcher, prints the text on its screen and saves a picture of it to target/home.png. With
 * `-Dopen=N` it then taps entry N, as a user would, and does the same for the page that opens
 * (target/page.png); `-Dtap=K` then taps the page's track K and shows the player. As the host, it runs the work services that the page starts, and it stands
 * in for the network: web requests go through a proxy on 127.0.0.1 that answers each playlist
 * address with a two-entry .pls list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Set only when open is given; runStartedServices expects audio to be non-null once an
     * AudioService intent arrives.
     */
    static AudioService audio;
    static AudioCacheService cache;

    @Test
    public void start() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        show(home, "target/home.png");
        String open = System.getProperty("open");
        if (open != null) {
            Application app = RuntimeEnvironment.getApplication();
            // The page binds these two; any other bind gets the audio service, as the pages' tests do.
            // Held here as the system holds a running service: the binders refer to them weakly.
            audio = PageTestSupport.bindAudioServiceForAnyIntent();
            cache = PageTestSupport.bindCacheService();
            HttpServer proxy = PageTestSupport.startServer();
            proxy.createContext("/", exchange -> PageTestSupport.respond(exchange, 200,
                    ("[playlist]\nFile1=http://example.com/audio/episode-1.mp3\nTitle1=Episode 1\n"
                            + "File2=http://example.com:8000/live\nTitle2=Live\nLength2=-1\nNumberOfEntries=2\n").getBytes("UTF-8")));
            // Only the http.* proxy properties are set, so plain http URLs, like those in the list
            // body, go through the local proxy, while https requests would not.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
            // Every data source the shadow MediaPlayer is given reports a 180000 ms duration and a
            // 0 ms preparation delay, so playback can start without real media.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
            int entry = Integer.parseInt(open);
            // The view is null, and the position and id are both the entry number; for example,
            // -Dopen=2 clicks row 2 of the launcher list.
            home.listView.performItemClick(null, entry, entry);
            Intent started = shadowOf(home).getNextStartedActivity();
            System.out.println("opened: " + started);
            // An entry past the end of PAGES is only printed, because there is no activity class
            // to build for it.
            if (entry < HomeActivity.PAGES.length) {
                // The started intent is handed to the page, so the page sees the extras the
                // launcher put in it.
                Activity page = Robolectric.buildActivity(HomeActivity.PAGES[entry].asSubclass(Activity.class), started)
                        .setup().visible().get();
                runStartedServices(app);
                show(page, "target/page.png");
                String tap = System.getProperty("tap");
                if (tap != null) {
                    RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
                    // The row at position tap must be laid out on screen, since only then does the
                    // list hold a view holder for it.
                    list.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
                    // Services run again because the tap may start the audio service, whose state
                    // is printed next.
                    runStartedServices(app);
                    System.out.println("player: " + audio.getState() + ", " + audio.getNowPlayingText());
                    show(page, "target/page.png");
                }
            }
            proxy.stop(0);
        }
    }

    /** Runs each IntentService that was started, as the device would, until none is left. */
    static void runStartedServices(Application app) throws Exception {
        // All 20 rounds always run, with no early exit. A round with nothing pending sleeps 50 ms
        // so work on other threads can post more, and each round handles at most one intent, so at
        // most 20 starts are served per call.
        for (int round = 0; round < 20; round++) {
            PageTestSupport.idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                Thread.sleep(50);
                continue;
            }
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // AudioService intents go to the bound instance, so the play state ends up in the
            // object whose state and text are printed afterwards.
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 1);
            } else if (IntentService.class.isAssignableFrom(type)) {
                Object service = Robolectric.buildService(type.asSubclass(IntentService.class), intent).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            }
        }
    }

    static void show(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Math.max keeps createBitmap from rejecting a zero width or height on a view not yet laid
        // out; the picture is then 1 pixel in that direction.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }

    static void printTexts(View view) {
        // The walk is depth-first in child order. A TextView that is not shown prints nothing and
        // its subtree is not searched, and subclasses such as Button also print their text.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
