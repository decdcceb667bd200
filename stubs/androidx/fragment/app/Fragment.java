// Stands in for androidx.fragment.app.Fragment (androidx Fragment library), under the names of a
// minified build (n(), d0(Bundle), ...) and the plain names. A minified lifecycle method's base
// calls its plain twin, so an override of either runs. Hosted by the stub FragmentActivity.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity host;
    boolean hasOptionsMenu;
    private Bundle arguments;

    public Fragment() {
    }

    void attach(FragmentActivity activity) {
        host = activity;
    }

    private FragmentActivity requireHost() {
        if (host == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        }
        return host;
    }

    // getActivity
    public final FragmentActivity n() {
        return host;
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    // getContext
    public Context u() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    // getResources
    public final Resources H() {
        return requireHost().getResources();
    }

    public final Resources getResources() {
        return requireHost().getResources();
    }

    // getString
    public final String N(int resId) {
        return getResources().getString(resId);
    }

    public final String getString(int resId) {
        return getResources().getString(resId);
    }

    // getLayoutInflater
    public final LayoutInflater A() {
        return requireHost().getLayoutInflater();
    }

    public final LayoutInflater getLayoutInflater() {
        return requireHost().getLayoutInflater();
    }

    // getArguments / setArguments
    public final Bundle s() {
        return arguments;
    }

    public void p1(Bundle args) {
        arguments = args;
    }

    // setHasOptionsMenu
    public void q1(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    public void setHasOptionsMenu(boolean hasMenu) {
        if (hasOptionsMenu != hasMenu) {
            hasOptionsMenu = hasMenu;
            if (host != null) {
                host.invalidateOptionsMenu();
            }
        }
    }

    // requestPermissions: the host asks; its onRequestPermissionsResult comes back to D0.
    public final void h1(String[] permissions, int requestCode) {
        requestPermissions(permissions, requestCode);
    }

    public final void requestPermissions(String[] permissions, int requestCode) {
        requireHost().requestPermissions(permissions, requestCode);
    }

    public void startActivity(Intent intent) {
        requireHost().startActivity(intent);
    }

    private boolean created;

    // onCreate: runs the plain twin once, as the base onCreate of a fragment that calls
    // super.j0 again later must not reach the subclass a second time.
    public void j0(Bundle savedInstanceState) {
        if (!created) {
            created = true;
            onCreate(savedInstanceState);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    // onCreateView
    public View n0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container, savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    // onActivityCreated
    public void d0(Bundle savedInstanceState) {
        onActivityCreated(savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    // onStart
    public void G0() {
        onStart();
    }

    public void onStart() {
    }

    // onResume
    public void E0() {
        onResume();
    }

    public void onResume() {
    }

    // onPause
    public void z0() {
        onPause();
    }

    public void onPause() {
    }

    // onStop
    public void H0() {
        onStop();
    }

    public void onStop() {
    }

    // onDestroy
    public void o0() {
        onDestroy();
    }

    public void onDestroy() {
    }

    // onCreateOptionsMenu
    public void m0(Menu menu, MenuInflater inflater) {
        onCreateOptionsMenu(menu, inflater);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    // onOptionsItemSelected
    public boolean x0(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    // onRequestPermissionsResult
    public void D0(int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    // onActivityResult
    public void e0(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
