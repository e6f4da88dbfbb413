/*
 * Runs as a JUnit test but works as a launcher. It builds an Intent from system properties,
 * resolves it to an activity class, and starts that activity through Robolectric's full lifecycle.
 * It then drains the main looper, prints the visible text by walking the view tree from the decor
 * view, and renders that view into a bitmap saved as a PNG.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (see README), not a test: does the host's part under Robolectric. It resolves
 * the launcher intent, or the one given by -Dstart.action / start.data / start.extras (k=v,k:i=1,k:b=true)
 * / start.component, through the PackageManager, starts that activity, prints the texts its screen
 * shows and writes a picture of the screen to -Dstart.png (default screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String action = System.getProperty("start.action", ""), data = System.getProperty("start.data", "");
        String extras = System.getProperty("start.extras", ""), component = System.getProperty("start.component", "");
        // Without an action the intent is ACTION_MAIN, and setPackage keeps resolution inside this
        // app.
        Intent intent = new Intent(action.isEmpty() ? Intent.ACTION_MAIN : action).setPackage(pkg);
        // The launcher category is added only when no action, data or component is given, so a run
        // with no properties picks the launcher activity.
        if (action.isEmpty() && data.isEmpty() && component.isEmpty()) intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        if (!component.isEmpty()) intent.setClassName(pkg, component);
        // For example, "q=cat,n:i=3,f:b=true" gives q the String "cat", n the int 3 and f the
        // boolean true.
        for (String extra : extras.isEmpty() ? new String[0] : extras.split(",")) {
            // Splitting at the first '=' and the first ':' only lets a value contain those
            // characters; an unknown type letter falls through to a String.
            String[] kv = extra.split("=", 2), kt = kv[0].split(":", 2);
            String type = kt.length > 1 ? kt[1] : "s";
            if (type.equals("i")) intent.putExtra(kt[0], Integer.parseInt(kv[1]));
            else if (type.equals("l")) intent.putExtra(kt[0], Long.parseLong(kv[1]));
            else if (type.equals("b")) intent.putExtra(kt[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(kt[0], kv[1]);
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // With a component given, an unresolved intent does not stop the run: the component text
        // is used as the class name, so it must be fully qualified.
        if (info == null && component.isEmpty()) throw new IllegalStateException("No activity resolves " + intent);
        String name = info != null ? info.activityInfo.name : component;
        System.out.println("activity: " + name + "  intent: " + intent);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views have sizes before they are drawn.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling runs work that the activity posted while starting, so the printed texts and the
        // picture include it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        System.out.println("title: " + activity.getTitle());
        printTexts(decor);

        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // A relative path is resolved against the working directory of the test JVM.
        String png = System.getProperty("start.png", "screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png + " (" + decor.getWidth() + "x" + decor.getHeight() + ")");
    }

    static void printTexts(View view) {
        // A view that is not shown is skipped together with all of its children.
        if (!view.isShown()) return;
        // A TextView with empty text prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            ShadowWebView web = Shadows.shadowOf((WebView) view);
            // Uses the HTML from the last loadDataWithBaseURL call, or else from loadData, or else
            // nothing, and prints it as plain text.
            String html = web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                    : web.getLastLoadData() != null ? web.getLastLoadData().data : "";
            System.out.println("web: " + Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
