package a.b.c.activity;

import androidx.fragment.app.Fragment;

import com.zendaza.ukfh.R;

/**
 * An activity showing one fragment in R.id.container of its layout.
 */
public abstract class AbsContainerActivity extends BaseActivity {

    /**
     * Chooses and shows the content.
     */
    public abstract void reload();

    /**
     * Replaces the content of R.id.container with the fragment, tagged with its simple class name
     * (so "PersonInfoFragment" finds a PersonInfoFragment).
     */
    public void showContent(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().getSimpleName())
                .commitAllowingStateLoss();
    }
}
