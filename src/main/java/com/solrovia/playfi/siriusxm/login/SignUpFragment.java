/*
 * Shows the sign-up screen and lets the user call the support number, with the call guarded by the
 * CALL_PHONE runtime permission. onAttach builds a RuntimePermissionsHelper with three callbacks,
 * onRequestPermissionsResult passes the system's answer to it, and onActivityCreated sets up the
 * call button. The button and the granted callback both call checkAndRequestPermissions and place
 * the call only when it returns true. A denial or a declined rationale shows a short toast when an
 * activity is still attached.
 */
package com.solrovia.playfi.siriusxm.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.widget.RuntimePermissionsCallbacks;
import com.solrovia.playfi.widget.RuntimePermissionsHelper;
import com.polk.playfi.R;

public class SignUpFragment extends Fragment {

    private static final String SIGN_UP_PREFIX = "SignUpFragment";
    /**
     * Created in onAttach, so it exists before the button can be clicked or a permission result
     * can arrive.
     */
    private RuntimePermissionsHelper permissionHelper;

    public SignUpFragment() {
    }

    @Override
    public void onAttach(Context context) {
        AppLog.log(SIGN_UP_PREFIX, "onAttach() ");
        super.onAttach(context);

        RuntimePermissionsCallbacks permissionsCallbacks = new RuntimePermissionsCallbacks() {
            @Override
            public void onPermissionsGranted() {
                AppLog.log(SIGN_UP_PREFIX, "Permission - onRuntimePermissionsGranted");
                // The permission is checked again after the grant, and the call is placed only if
                // that check passes.
                if (permissionHelper.checkAndRequestPermissions(R.string.SiriusXm_Runtime_Permission_Call_Phone)) {
                    callPhone();
                }
            }

            @Override
            public void onPermissionsDenied() {
                AppLog.log(SIGN_UP_PREFIX, "Permission - onRuntimePermissionsDenied");
                // The toast is shown only when getActivity() is non-null, meaning the fragment is
                // still attached.
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onRationaleDeclined() {
                AppLog.log(SIGN_UP_PREFIX, "Permission - onRuntimePermissionsRationaleCanceled");
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity.getApplicationContext(), R.string.Runtime_Permission_Denied, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The helper receives this fragment, CALL_PHONE, the callbacks, the flag false and a tag
        // string.
        permissionHelper = new RuntimePermissionsHelper(this, Manifest.permission.CALL_PHONE, permissionsCallbacks, false, "com.solrovia.playfi.siriusxm.SignUpFragment");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppLog.log(SIGN_UP_PREFIX, "onRequestPermissionsResult() ");
        // Every result is passed to the helper unchanged, together with its request code.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log(SIGN_UP_PREFIX, "onCreateView() ");
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            final ActionBar ab = appCompatActivity.getSupportActionBar();
            assert ab != null;
            ab.setDisplayHomeAsUpEnabled(true);
            Context context = getContext();
            ab.setIcon(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));

            // Passing 0 puts back the theme's default up indicator.
            ab.setHomeAsUpIndicator(0);
            ab.setTitle(getString(R.string.Siriusxm_Sign_Up));
        }

        return inflater.inflate(R.layout.siriusxm_sign_up_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.log(SIGN_UP_PREFIX, "onActivityCreated() ");
        setupCallButton();
    }

    private void setupCallButton() {
        View view = getView();
        if (view != null) {
            Button callButton = (Button) view.findViewById(R.id.signUp_call_button);
            // If the lookup or the setup throws, the stack trace is printed and the button keeps
            // its state from the layout, possibly with no click listener.
            try {
                TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                // The button is enabled only while the SIM state is SIM_STATE_READY.
                callButton.setEnabled(telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
                callButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With the permission already held, the call is placed at once; otherwise
                        // the helper asks for it, and the granted callback places the call.
                        if (SignUpFragment.this.permissionHelper.checkAndRequestPermissions(R.string.SiriusXm_Runtime_Permission_Call_Phone)) {
                            callPhone();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void callPhone() {
        // The support number from getSupportPhone() is already a tel: URI, as ACTION_CALL expects.
        String phoneNumber = SiriusXmService.getInstance().getSupportPhone();
        // ACTION_CALL places the call directly and needs the CALL_PHONE permission that the
        // callers check first.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(phoneNumber));
        startActivity(intent);
    }
}
