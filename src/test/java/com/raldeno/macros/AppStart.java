package com.raldeno.macros;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's start command (mvn -B test -Dtest=AppStart): starts the stand-in sync server, launches
 * MainActivity in its host, Robolectric, receives the server's data with a total sync from the sync
 * screen, returns to the home screen (on a window tall enough to show all of it) and writes target/macros-home.png and target/macros-home.txt.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class AppStart extends MacrosTestBase
{
    @Test
    public void start() throws Exception
    {
        startServer(System.getProperty("device_key", "MACROS01"));
        launch();
        sync(R.id.rb_sync_total);
        drawer(R.id.drawer_home);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/macros-home.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(Paths.get("target/macros-home.txt"), screenTexts().getBytes(StandardCharsets.UTF_8));
        System.out.println(screenTexts());
    }
}
