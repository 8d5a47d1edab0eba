// Stands in for android.support.v4.app.ListFragment: rides on a platform ListFragment, which
// binds the adapter to the view's android.R.id.list and reports the item clicks.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {

    @Override
    android.app.Fragment newHost() {
        return new Host();
    }

    public void setListAdapter(ListAdapter adapter) {
        ((android.app.ListFragment) host).setListAdapter(adapter);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public static class Host extends android.app.ListFragment {
        Fragment f;

        @Override public void onAttach(Activity a) { super.onAttach(a); of(this).onAttach(a); }
        @Override public void onCreate(Bundle b) { super.onCreate(b); f.onCreate(b); }
        /**
         * A subclass that leaves onCreateView alone gives a null view here, whereas the support
         * ListFragment builds a default layout around a ListView.
         */
        @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) { return f.onCreateView(i, c, b); }
        @Override public void onListItemClick(ListView l, View v, int p, long id) { ((ListFragment) f).onListItemClick(l, v, p, id); }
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
