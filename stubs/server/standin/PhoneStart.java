// The start command's phone (mvn -Pstart test): starts the stand-in server, points the app at it, opens the app
// from the launcher intent under Robolectric, follows each screen the app asks for, and prints and screenshots
// the screen it lands on (target/screen.png). Not part of the test run.
package standin;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("port", 0));
        try {
            Phone.pointAt(server);
            Activity screen = Phone.follow(Phone.launcher(), 3000);
            File shot = new File("target/screen.png");
            Phone.screenshot(screen, shot);
            System.out.println("The app landed on " + screen.getClass().getSimpleName() + "; screenshot: " + shot.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
