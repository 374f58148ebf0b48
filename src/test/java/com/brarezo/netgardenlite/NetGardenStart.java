package com.brarezo.netgardenlite;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches NetGardenActivity and plays the steps of the system property "steps", each
 * a tap "x,y" in screen pixels or "back". After each step the clock runs on 3 s, the screen is
 * saved as target/start-N.png and a line names the current screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NetGardenStart
{
    @Test
    public void start() throws Exception
    {
        Device device = new Device();
        device.save(new File("target/start-0.png"));
        System.out.println("start: " + device.current() + " (target/start-0.png)");
        int n = 0;
        for (String step : System.getProperty("steps", "").trim().split("\\s+"))
        {
            if (step.isEmpty())
                continue;
            if (step.equals("back"))
                device.back();
            else
                device.tap(Float.parseFloat(step.split(",")[0]), Float.parseFloat(step.split(",")[1]));
            Device.run(3000);
            n++;
            device.save(new File("target/start-" + n + ".png"));
            System.out.println("step " + n + " (" + step + "): " + device.current() + " (target/start-" + n + ".png)");
        }
        device.close();
    }
}
