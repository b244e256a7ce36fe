/*
 * Builds the launcher activity from a MAIN/LAUNCHER intent and lets ServiceHost run its services
 * for twenty rounds. It then walks the window's view tree, printing each visible non-empty text,
 * and draws the decor view into an ARGB bitmap that it saves as a PNG.
 */
package lanbenor.nohadev;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app's launcher activity under Robolectric, with its services run by ServiceHost,
 * prints the texts on screen and writes a picture of the screen to target/screen.png.
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        // Created before the activity, because its constructor registers the services that the
        // activity binds to during setup.
        ServiceHost host = new ServiceHost();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Audio454791 activity = Robolectric.buildActivity(Audio454791.class, intent).setup().get();
        // Each round idles the main looper, runs the started commands and sleeps 100 ms, so twenty
        // rounds give worker threads about two seconds before the screen is read.
        host.run(20);
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // createBitmap rejects a zero width or height, so this relies on setup having already laid
        // out the decor view.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false if the view or any ancestor is hidden, so texts in hidden parts of the
        // screen are not printed.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Depth first, with children in index order, so the texts print in layout order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
