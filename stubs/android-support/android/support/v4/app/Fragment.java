// Stands in for android.support.v4.app.Fragment: the support fragment rides on a platform
// fragment (its host) that the platform FragmentManager drives and that forwards the lifecycle
// calls to it.
package android.support.v4.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    // The host's arguments hold the support class (to rebuild it when the platform recreates the
    // host) and, under ARGS, the arguments the code sets.
    private static final String CLASS = "android.support.v4.app.Fragment.class";
    private static final String ARGS = "android.support.v4.app.Fragment.args";

    android.app.Fragment host;

    public Fragment() {
        ride(newHost());
        Bundle b = new Bundle();
        b.putString(CLASS, getClass().getName());
        host.setArguments(b);
    }

    android.app.Fragment newHost() {
        return new Host();
    }

    void ride(android.app.Fragment h) {
        host = h;
        if (h instanceof Host) ((Host) h).f = this;
        else ((ListFragment.Host) h).f = this;
    }

    // The support fragment riding on h, built again from its class name when the platform
    // recreated h.
    static Fragment of(android.app.Fragment h) {
        if (h == null) return null;
        Fragment f = h instanceof Host ? ((Host) h).f : ((ListFragment.Host) h).f;
        if (f == null) {
            f = instantiate(h.getActivity(), h.getArguments().getString(CLASS), null);
            f.ride(h);
        }
        return f;
    }

    /**
     * Failures surface as a plain RuntimeException, where the support Fragment.instantiate throws
     * its own Fragment.InstantiationException.
     */
    public static Fragment instantiate(Context context, String fname, Bundle args) {
        try {
            Fragment f = (Fragment) context.getClassLoader().loadClass(fname)
                    .getDeclaredConstructor().newInstance();
            if (args != null) {
                args.setClassLoader(f.getClass().getClassLoader());
                f.setArguments(args);
            }
            return f;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to instantiate fragment " + fname, e);
        }
    }

    /**
     * No check is made on the fragment's state here, while the support Fragment throws
     * IllegalStateException when arguments are set on a fragment that is already active and whose
     * state was saved.
     */
    public void setArguments(Bundle args) {
        host.getArguments().putBundle(ARGS, args);
    }

    public Bundle getArguments() {
        return host.getArguments().getBundle(ARGS);
    }

    public FragmentActivity getActivity() {
        return (FragmentActivity) host.getActivity();
    }

    public Resources getResources() {
        return host.getResources();
    }

    public String getString(int resId) {
        return host.getString(resId);
    }

    public String getTag() {
        return host.getTag();
    }

    public boolean isVisible() {
        return host.isVisible();
    }

    public FragmentManager getFragmentManager() {
        android.app.FragmentManager fm = host.getFragmentManager();
        return fm == null ? null : new FragmentManager(fm);
    }

    public FragmentManager getChildFragmentManager() {
        return new FragmentManager(host.getChildFragmentManager());
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        host.startActivityForResult(intent, requestCode);
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // A platform DialogFragment put in a container acts as a plain fragment; shown with show() it
    // is a dialog (support DialogFragment).
    public static class Host extends android.app.DialogFragment {
        Fragment f;

        @Override public void onAttach(Activity a) { super.onAttach(a); of(this).onAttach(a); }
        @Override public void onCreate(Bundle b) { super.onCreate(b); f.onCreate(b); }
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return f.onCreateView(i, c, b); }
        @Override public Dialog onCreateDialog(Bundle b) { return ((DialogFragment) f).onCreateDialog(b); }
        @Override public void onStart() { super.onStart(); f.onStart(); }
        @Override public void onResume() { super.onResume(); f.onResume(); }
        @Override public void onPause() { super.onPause(); f.onPause(); }
        @Override public void onStop() { super.onStop(); f.onStop(); }
        @Override public void onDestroyView() { super.onDestroyView(); f.onDestroyView(); }
        @Override public void onDestroy() { super.onDestroy(); f.onDestroy(); }
        @Override public void onDetach() { super.onDetach(); f.onDetach(); }
        @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); f.onConfigurationChanged(c); }
        @Override public void onActivityResult(int r, int c, Intent d) { f.onActivityResult(r, c, d); }
    }
}
