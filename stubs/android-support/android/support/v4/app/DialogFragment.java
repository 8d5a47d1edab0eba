// Stands in for android.support.v4.app.DialogFragment: its host is a platform DialogFragment,
// which shows the dialog this class creates.
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built with the default theme, unlike the library, which passes getTheme() here.
        return new Dialog(getActivity());
    }

    public void show(FragmentManager manager, String tag) {
        ((android.app.DialogFragment) host).show(manager.fm, tag);
    }

    public void setCancelable(boolean cancelable) {
        ((android.app.DialogFragment) host).setCancelable(cancelable);
    }
}
