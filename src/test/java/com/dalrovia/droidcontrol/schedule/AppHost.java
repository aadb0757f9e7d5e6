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

import knxgateway.KnxGateway;

/**
 * The app's host (README, "Start"): Robolectric creates the Application from the manifest and the
 * launcher opens MainActivity, which starts the schedule service. This starts the KNX gateway
 * stand-in on -Dknx.port (3671), prints the command server's address, saves
 * target/main-screen.png and keeps the app up for -Dseconds=N. Run by the Maven profile "start".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        KnxGateway gateway = new KnxGateway(Integer.getInteger("knx.port", 3671));
        System.out.println("KNX gateway stand-in at 127.0.0.1:" + gateway.getPort());
        AppRunner runner = new AppRunner();
        MainActivity main = runner.startMain().get();
        int port = runner.serverPort();
        System.out.println("Command server at " + runner.service(ScheduleService.class).get().getServerAddress().getHostAddress() + ":" + port);
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        runner.await(() -> false, Long.getLong("seconds", 60) * 1000);
    }
}
