package cz.dorvezo.softphone.app;

import android.support.v4.app.Fragment;
import android.view.WindowManager;

/**
 * A tab of the home screen. HomeActivity tells it when the user selects it or another tab.
 */
public class HomeFragment extends Fragment {
    protected void onSelected() {
    }

    protected void onDeselected() {
    }

    /**
     * @return the soft input mode the window takes while this tab is shown.
     */
    protected int getSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    /**
     * @return true when the fragment has handled the back press.
     */
    public boolean onBackPressed() {
        return false;
    }
}
