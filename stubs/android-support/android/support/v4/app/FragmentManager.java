// Stands in for android.support.v4.app.FragmentManager: wraps a platform FragmentManager and
// gives back the support fragments riding on its fragments.
package android.support.v4.app;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE;

    final android.app.FragmentManager fm;

    FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(fm.findFragmentByTag(tag));
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fm.beginTransaction());
    }

    public void popBackStack() {
        fm.popBackStack();
    }

    public void popBackStack(String name, int flags) {
        fm.popBackStack(name, flags);
    }

    public boolean popBackStackImmediate() {
        return fm.popBackStackImmediate();
    }
}
