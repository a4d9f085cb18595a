/*
 * Boots the app in Robolectric from its launcher intent, then prints the first screen's title and
 * the text of every visible TextView. It walks the view tree depth-first from the decor view.
 */
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way the launcher does and prints the texts its first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher's class name is resolved by reflection, so the test does not depend on
        // which activity the manifest marks as the launcher.
        Class<? extends Activity> launcher =
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println(activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        // A view that is not visible is skipped together with its whole subtree, since its
        // children are then never reached.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            // An empty text prints the hint in brackets instead, and a missing hint prints as
            // "[null]".
            String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
            System.out.println(view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                print(group.getChildAt(i));
            }
        }
    }
}
