/* Stand-in for the support library's AppCompatActivity: a framework Activity with the called members. */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
    /** Hands the custom retained object on to the framework's configuration-change retention. */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
