package com.dalrovia.droidcontrol.schedule;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalrovia.droidcontrol.schedule.service.ScheduleService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's host (README, "Start"): Robolectric creates the Application from the manifest and the
 * launcher opens MainActivity, which starts the schedule service; this prints the command
 * server's address, saves target/main-screen.png and keeps the app up for -Dseconds=N. Run by the
 * Maven profile "start" only.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        AppRunner runner = new AppRunner();
        MainActivity main = runner.startMain().get();
        ScheduleService service = runner.service(ScheduleService.class).get();
        runner.await(() -> service.getServerPort() != null, 10000);
        System.out.println("Command server at " + service.getServerAddress().getHostAddress() + ":" + service.getServerPort());
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        runner.await(() -> false, Long.getLong("seconds", 60) * 1000);
    }
}
