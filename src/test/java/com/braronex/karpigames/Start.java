/*
 * Launches the app as from the home screen, optionally with a url extra. It replays a finished
 * load of whatever URL was loaded and lets time pass beyond the command timeout. It then prints
 * which stage is showing, the document-start scripts and every script sent to the page, all
 * trimmed, and draws the window into target/screen.png.
 */
package com.braronex.karpigames;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric: mvn test -Dtest=Start [-Durl=https://arcade.example/…].
 * Not part of the default test run; it asserts nothing, it shows what a person would see.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHost {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String url = System.getProperty("url");
        // An unset or empty property launches without a deep link.
        if (url != null && !url.isEmpty()) intent.putExtra("url", url);
        launch(intent);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        load(loaded);
        // TIMEOUT_MS plus a second lets an unanswered session call run out and any reveal fade
        // finish, so the printed stage is the settled one.
        elapse(LaunchFlow.TIMEOUT_MS + 1000);

        View stage = stage();
        System.out.println("stage: " + (stage instanceof LoaderView ? "loader"
                : stage instanceof SignInView ? "sign-in screen" : "site"));
        System.out.println("loaded: " + loaded);
        for (String script : WebkitShadows.scripts) {
            System.out.println("document-start script: " + script.substring(0, Math.min(120, script.length())) + "…");
        }
        for (String script : WebkitShadows.evaluated) {
            System.out.println("sent to the page: " + script.substring(0, Math.min(160, script.length())));
        }

        View decor = activity.getWindow().getDecorView();
        // With the NATIVE graphics mode, Robolectric renders the drawing into the bitmap's pixels.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
