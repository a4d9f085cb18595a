package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Stand-in for appcompat-v7's ActionBarActivity, which no registry here serves: only the member the
 * app calls, handing on to the platform's own action bar.
 */
public class ActionBarActivity extends Activity
{
    public ActionBar getSupportActionBar()
    {
        // Returns the platform ActionBar, whereas appcompat's ActionBarActivity returns its own
        // support ActionBar type here.
        return getActionBar();
    }
}
