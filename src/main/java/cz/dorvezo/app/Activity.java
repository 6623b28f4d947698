package cz.dorvezo.app;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities: keeps track of the live ones and of which is resumed, and hands
 * permission results to Permission.
 */
public class Activity extends AppCompatActivity {
    /**
     * Live activities, the most recently created or resumed last.
     */
    private static final List<Activity> sActivities = new ArrayList<>();

    private Instance.State mState = Instance.State.Inactive;

    /**
     * @return the most recently created or resumed live activity of that class, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T getLast(Class<T> cls) {
        for (int i = sActivities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(sActivities.get(i))) {
                return (T) sActivities.get(i);
            }
        }
        return null;
    }

    /**
     * @return Active while the activity is resumed.
     */
    public Instance.State getState() {
        return mState;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivities.add(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        sActivities.remove(this);
        sActivities.add(this);
        mState = Instance.State.Active;
    }

    @Override
    protected void onPause() {
        mState = Instance.State.Inactive;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        sActivities.remove(this);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Permission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
