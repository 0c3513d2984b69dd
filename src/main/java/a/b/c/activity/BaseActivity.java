package a.b.c.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {

    /** This activity, set in onCreate, for use inside listeners and inner classes. */
    protected BaseActivity mActivity;

    /** The last request started by the activity. */
    protected Call mCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mActivity = this;
        super.onCreate(savedInstanceState);
    }
}
