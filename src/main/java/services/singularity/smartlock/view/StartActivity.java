/*
 * Runs the app's entry screen. With no stored user id it shows the login form; with a stored user
 * it fetches that user's rooms and then opens HomeActivity or a "no house" message. Login,
 * two-step registration and two-step password reset share this one screen and are switched by view
 * visibility. Each button validates its fields before sending a network request tagged with an
 * integer request code, and onSuccess and onError switch on that code to update the forms, store
 * the session and log events. Phone numbers arrive from the Credentials hint picker and
 * registration OTPs from SMS user consent, both through onActivityResult.
 */
package services.singularity.smartlock.view;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.textfield.TextInputLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.lock.api.AppInfoResponse;
import app.lock.api.response.Membership;
import app.lock.api.response.UserInfo;
import app.network.callback.LoginCallback;
import app.network.callback.PasswordResetOtpCallback;
import app.network.callback.PasswordResetOtpStatusCallback;
import app.network.callback.RegisterCallback;
import app.network.callback.RegistrationOtpCallback;
import app.network.callback.RegistrationOtpSmsCallback;
import app.network.callback.ResetPasswordCallback;
import app.network.callback.RoomsWithLocksCallback;
import app.network.client.ErrorListener;

import services.singularity.smartlock.R;
import services.singularity.smartlock.utils.AppUtils;
import services.singularity.smartlock.utils.PreferenceStore;

/**
 * Serves as its own click listener, network ErrorListener and GoogleApiClient callback. Network
 * request codes (1 to 7 and 10) and activity request codes (11, 12, 13 and 21) are bare integers
 * matched in plain switches, so any new call needs a code that the matching switch handles.
 */
public class StartActivity extends BaseLockActivity implements View.OnClickListener, ErrorListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Holds the user id, names, mobile number and tokens. It is read at launch to choose between
     * login and fetching rooms, written in onSuccess for request 1, and cleared on sign out.
     */
    PreferenceStore session;
    LinearLayout splashLayout;

    /**
     * Each flag is false until its OTP request succeeds (code 2 or 4) and goes back to false after
     * its final step succeeds (code 3 or 5). The flag decides whether a press of the register or
     * reset button runs step one or step two.
     */
    boolean registerOtpSent, resetOtpSent;
    TextView noHouseView, signOutView, headingLogo, resendOtpView, resetResendView;
    GlowView glowView;
    ProgressBar progressBar;

    ScrollView loginForm, registerForm, resetForm;

    TextInputLayout loginMobileLayout, loginPasswordLayout,
            loginOtpLayout, registerFirstNameLayout, registerLastNameLayout,
            registerMobileLayout, registerOtpLayout, registerPasswordLayout,
            resetMobileLayout, resetOtpLayout, resetPasswordLayout;

    EditText loginMobileInput, loginPasswordInput, loginOtpInput, registerFirstNameInput,
            registerLastNameInput, registerMobileInput, registerOtpInput, registerPasswordInput,
            resetMobileInput, resetOtpInput, resetPasswordInput;

    /**
     * Filled with trimmed input by the validate methods. onClick reads them only after validation
     * returns true, while the resend handlers reuse registerMobile and resetMobile from the last
     * validation without checking them again.
     */
    String loginMobile, loginPassword, loginOtp, registerFirstName, registerLastName,
            registerMobile, registerOtp, registerPassword, resetMobile, resetOtp, resetPassword;

    Button loginButton, registerButton, resetProceedButton, oldUserLoginButton, resetGoBackButton;
    TextView newUserRegisterView, forgotPasswordView;

    /**
     * A new receiver is created in every onStart and unregistered in onStop.
     */
    SmsRetrieverReceiver smsReceiver;
    /**
     * Built in onCreate and used by requestPhoneHint to get the phone-number picker intent.
     */
    GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is set before setContentView so the layout is inflated into the
        // fullscreen window.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_start);

        session = new PreferenceStore(this);

        splashLayout = (LinearLayout) findViewById(R.id.splash);

        glowView = (GlowView) findViewById(R.id.glow_view);

        headingLogo = (TextView) findViewById(R.id.heading_logo);


        progressBar = (ProgressBar) findViewById(R.id.loading);

        loginForm = (ScrollView) findViewById(R.id.login_form);

        registerForm = (ScrollView) findViewById(R.id.register_form_step_1);

        resetForm = (ScrollView) findViewById(R.id.reset_form);


        loginMobileLayout = (TextInputLayout) findViewById(R.id.login_mobile_no_wrap);

        loginPasswordLayout = (TextInputLayout) findViewById(R.id.login_password_wrap);

        loginOtpLayout = (TextInputLayout) findViewById(R.id.login_otp_wrap);

        loginMobileInput = (EditText) findViewById(R.id.login_mobile_no);

        loginPasswordInput = (EditText) findViewById(R.id.login_password);

        loginOtpInput = (EditText) findViewById(R.id.login_otp);

        loginButton = (Button) findViewById(R.id.login);

        newUserRegisterView = (TextView) findViewById(R.id.new_user_register);

        forgotPasswordView = (TextView) findViewById(R.id.forgot_password_reset);

        noHouseView = (TextView) findViewById(R.id.no_house_wait);

        signOutView = (TextView) findViewById(R.id.signout);


        registerFirstNameLayout = (TextInputLayout) findViewById(R.id.register_fname_wrap);

        registerLastNameLayout = (TextInputLayout) findViewById(R.id.register_lname_wrap);

        registerMobileLayout = (TextInputLayout) findViewById(R.id.register_mobile_no_wrap);

        registerOtpLayout = (TextInputLayout) findViewById(R.id.register_otp_wrap);

        registerPasswordLayout = (TextInputLayout) findViewById(R.id.register_password_wrap);

        registerFirstNameInput = (EditText) findViewById(R.id.register_fname);

        registerLastNameInput = (EditText) findViewById(R.id.register_lname);

        registerMobileInput = (EditText) findViewById(R.id.register_mobile_no);

        registerOtpInput = (EditText) findViewById(R.id.register_otp);

        registerPasswordInput = (EditText) findViewById(R.id.register_password);

        resendOtpView = (TextView) findViewById(R.id.resend_otp);

        registerButton = (Button) findViewById(R.id.register);

        oldUserLoginButton = (Button) findViewById(R.id.old_user_login);


        resetMobileLayout = (TextInputLayout) findViewById(R.id.reset_mobile_no_wrap);

        resetOtpLayout = (TextInputLayout) findViewById(R.id.reset_otp_wrap);

        resetPasswordLayout = (TextInputLayout) findViewById(R.id.reset_password_wrap);

        resetMobileInput = (EditText) findViewById(R.id.reset_mobile_no);

        resetOtpInput = (EditText) findViewById(R.id.reset_otp);

        resetPasswordInput = (EditText) findViewById(R.id.reset_password);

        resetResendView = (TextView) findViewById(R.id.resend_reset_otp);

        resetProceedButton = (Button) findViewById(R.id.reset_proceed);

        resetGoBackButton = (Button) findViewById(R.id.reset_go_back);


        // Both flows begin at step one, so the first press of register or reset asks for an OTP.
        registerOtpSent = false;

        resetOtpSent = false;

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);

        builder.addConnectionCallbacks(this);

        // Auto-manage connects and disconnects the client with this activity's lifecycle and sends
        // connection failures to onConnectionFailed.
        builder.enableAutoManage(this, this);

        builder.addApi(Auth.CREDENTIALS_API);

        apiClient = builder.build();


        loginButton.setOnClickListener(this);

        registerButton.setOnClickListener(this);

        resetProceedButton.setOnClickListener(this);

        oldUserLoginButton.setOnClickListener(this);

        newUserRegisterView.setOnClickListener(this);

        resetGoBackButton.setOnClickListener(this);

        signOutView.setOnClickListener(this);

        forgotPasswordView.setOnClickListener(this);

        resendOtpView.setOnClickListener(this);

        resetResendView.setOnClickListener(this);


        // Runs last, after every view and listener is bound, because it changes view visibility
        // and may launch the hint picker.
        checkLoginState();
    }

    /**
     * Chooses the start screen from the stored session. It runs from onCreate and again from the
     * no-internet retry dialog, so a retry repeats the whole rooms request.
     */
    void checkLoginState() {
        if (!session.hasUserId()) {

            headingLogo.setVisibility(View.VISIBLE);

            loginForm.setVisibility(View.VISIBLE);

            // Request code 11 tells onActivityResult to put the picked number into the login
            // mobile field.
            requestPhoneHint(11);

        } else {

            splashLayout.setVisibility(View.VISIBLE);

            showGlow();

            Map<String, String> request = new HashMap<>();

            // The stored access token is sent under the key "AT". The reply comes back to
            // onSuccess or onError with request code 10.
            request.put("AT", session.getAccessToken());

            new RoomsWithLocksCallback().request(request, session, this, 10);
        }
    }

    /**
     * Builds a hint request for phone-number identifiers and asks the Credentials API for the
     * picker PendingIntent, then launches it. The requestCode decides which field onActivityResult
     * fills: 11 for login, 12 for register, 13 for reset. If the intent cannot be sent, the
     * exception is only printed and the field stays empty.
     */
    public void requestPhoneHint(int requestCode) {
        HintRequest.Builder builder = new HintRequest.Builder();
        builder.setPhoneNumberIdentifierSupported(true);
        HintRequest hintRequest =  builder.build();

        PendingIntent intent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest);

        try {
            startIntentSenderForResult(intent.getIntentSender(), requestCode, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Visibility and animation are switched together so the glow never animates while hidden.
     * hideGlow undoes both.
     */
    void showGlow() {
        glowView.setVisibility(View.VISIBLE);
        glowView.startAnimation();
    }

    void hideGlow() {
        glowView.setVisibility(View.GONE);
        glowView.stopAnimation();
    }

    /**
     * Captures the login fields and sets or clears the error on each one, so all problems show at
     * once. The result starts true only when the mobile number is valid; the password and OTP
     * checks can only turn it back to false.
     */
    boolean validateLoginForm() {

        boolean mobileValidated = false;

        // Prepending "+91" turns a 10-digit entry into 13 characters. For example "9876543210"
        // becomes "+919876543210" (length 13) and passes, while "98765" becomes "+9198765" (length
        // 8) and gets the 10-digit error.
        loginMobile = "+91" + loginMobileInput.getText().toString().trim();

        loginPassword = loginPasswordInput.getText().toString().trim();

        loginOtp = loginOtpInput.getText().toString().trim();

        // Emptiness is tested on the untrimmed text. An input of only spaces passes this test,
        // becomes "+91" with length 3, and then gets the 10-digit message.
        if (loginMobileInput.getText().toString().equals("")) {

            loginMobileLayout.setError("Mobile Number Can't be left empty");

        } else {

            loginMobileLayout.setError(null);

            if (loginMobile.length() == 13) {

                loginMobileLayout.setError(null);

                mobileValidated = true;

            } else {

                loginMobileLayout.setError("Please enter a valid 10 digit mobile number");

            }
        }

        if (loginPassword.equals("")) {

            loginPasswordLayout.setError("Password Can't be left empty");

            mobileValidated = false;
        } else {

            loginPasswordLayout.setError(null);

            // A minimum of six characters applies after trimming, so "abc12" (5) fails and
            // "abc123" (6) passes.
            if (loginPassword.length() >= 6) {

                loginPasswordLayout.setError(null);

            } else {

                loginPasswordLayout.setError("Password needs to be at least 6 characters");

                mobileValidated = false;
            }

        }

        // The OTP is checked only while its field is visible. onError makes it visible when the
        // login fails with error code 8, and it must then be exactly six characters long.
        if (loginOtpLayout.getVisibility() == View.VISIBLE) {

            if (loginOtp.equals("")) {

                loginOtpLayout.setError("OTP Can't be left empty");

                mobileValidated = false;

            } else {

                loginOtpLayout.setError(null);

                if (loginOtp.length() != 6) {

                    loginOtpLayout.setError("Please enter a valid 6 digit OTP");

                    mobileValidated = false;

                } else {

                    loginOtpLayout.setError(null);
                }
            }

        }


        return mobileValidated;
    }

    /**
     * Validates registration step one and captures the name and mobile values that step two sends
     * again. The result is set to true only by a non-empty first name; the last-name and mobile
     * checks can only clear it.
     */
    boolean validateRegisterStep1() {
        boolean validated = false;

        registerFirstName = registerFirstNameInput.getText().toString().trim();

        registerLastName = registerLastNameInput.getText().toString().trim();

        registerMobile = "+91" + registerMobileInput.getText().toString().trim();

        if (registerFirstName.equals("")) {

            registerFirstNameLayout.setError("First Name Can't be left empty");

        } else {

            registerFirstNameLayout.setError(null);

            validated = true;
        }

        if (registerLastName.equals("")) {

            registerLastNameLayout.setError("Last Name Can't be left empty");

            validated = false;

        } else {

            registerLastNameLayout.setError(null);

        }

        if (registerMobile.equals("")) {

            registerMobileLayout.setError("Mobile Number Can't be left empty");

            validated = false;

        } else {

            registerMobileLayout.setError(null);

            // The mobile number uses the same 13-character rule as login: "+91" plus ten
            // characters. An empty field gives "+91" (length 3) and shows the 10-digit message.
            if (registerMobile.length() == 13) {

                registerMobileLayout.setError(null);

            } else {

                registerMobileLayout.setError("Please enter a valid 10 digit mobile number");

                validated = false;
            }
        }

        return validated;
    }

    /**
     * Validates registration step two. The OTP must be exactly six characters after trimming, and
     * only that check sets the result to true. The password must have at least six characters, or
     * the result is cleared.
     */
    boolean validateRegisterOtp() {
        boolean validated = false;

        registerOtp = registerOtpInput.getText().toString().trim();

        registerPassword = registerPasswordInput.getText().toString().trim();

        if (registerOtp.equals("")) {

            registerOtpLayout.setError("OTP Can't be left empty");

        } else {

            registerOtpLayout.setError(null);

            if (registerOtp.length() == 6) {

                registerOtpLayout.setError(null);

                validated = true;

            } else {

                registerOtpLayout.setError("Please enter a valid 6 digit OTP");

            }
        }

        if (registerPassword.equals("")) {

            registerPasswordLayout.setError("Password Can't be left empty");

            validated = false;

        } else {

            registerPasswordLayout.setError(null);

            if (registerPassword.length() >= 6) {

                registerPasswordLayout.setError(null);

            } else {

                registerPasswordLayout.setError("Password needs to be at least 6 characters");

                validated = false;
            }

        }

        return validated;
    }

    /**
     * Applies the login mobile rule to the reset form: "+91" plus the trimmed input must be 13
     * characters. The result is stored in resetMobile for the OTP request, the final reset and the
     * resend.
     */
    boolean validateResetMobile() {
        boolean validated = false;

        resetMobile = "+91" + resetMobileInput.getText().toString().trim();

        if (resetMobile.equals("")) {

            resetMobileLayout.setError("Mobile Number Can't be left empty");

        } else {

            resetMobileLayout.setError(null);

            if (resetMobile.length() == 13) {

                resetMobileLayout.setError(null);

                validated = true;

            } else {

                resetMobileLayout.setError("Please enter a valid 10 digit mobile number");

            }
        }
        return validated;
    }

    /**
     * Validates the reset OTP and the new password with the same six-character rules as
     * registration step two. The result is true only if both checks pass.
     */
    boolean validateResetStep2() {
        boolean validated = false;

        resetOtp = resetOtpInput.getText().toString().trim();

        resetPassword = resetPasswordInput.getText().toString().trim();

        if (resetOtp.equals("")) {

            resetOtpLayout.setError("OTP Can't be left empty");

        } else {

            resetOtpLayout.setError(null);

            if (resetOtp.length() == 6) {

                resetOtpLayout.setError(null);

                validated = true;

            } else {

                resetOtpLayout.setError("Please enter a valid 6 digit OTP");

            }
        }

        if (resetPassword.equals("")) {

            resetPasswordLayout.setError("Password Can't be left empty");

            validated = false;

        } else {

            resetPasswordLayout.setError(null);

            if (resetPassword.length() >= 6) {

                resetPasswordLayout.setError(null);

            } else {

                resetPasswordLayout.setError("Password needs to be at least 6 characters");

                validated = false;
            }

        }

        return validated;
    }

    /**
     * Shows the stored first name in the no-house message and offers a sign-out link in place of
     * the splash. It also sets the inherited finishOnPause flag to true; the sign-out click sets
     * it back to false.
     */
    void showNoHouse() {
        noHouseView.setText(getString(R.string.no_house_present, session.getFirstName()));

        noHouseView.setVisibility(View.VISIBLE);

        SpannableString content = new SpannableString("Not you? \nSignout");

        // "Not you? " takes indices 0 to 8 and "\n" is index 9, so the span from 10 up to the
        // excluded index 17 underlines exactly the seven letters of "Signout".
        content.setSpan(new UnderlineSpan(), 10, 17, 0);

        signOutView.setText(content);

        signOutView.setVisibility(View.VISIBLE);

        hideGlow();

        splashLayout.setVisibility(View.GONE);

        finishOnPause = true;
    }

    /**
     * Hands the rooms to HomeActivity: the list goes in a Bundle under "room_array_list", that
     * Bundle goes under "room_list_bundle", and the timestamp under "timestamp". The cast to
     * Serializable works for the ArrayList built in onSuccess. finish() removes the start screen
     * from the back stack.
     */
    void openHome(List<Membership> memberRooms, int timestamp) {
        Intent startIntent = new Intent(this,HomeActivity.class);

        Bundle bundle=new Bundle();

        bundle.putSerializable("room_array_list", (Serializable) memberRooms);

        startIntent.putExtra("room_list_bundle",bundle);

        startIntent.putExtra("timestamp", timestamp);

        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(startIntent);

        finish();
    }

    void openAppStore() {

        final String appPackageName = getPackageName();

        try {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

        } catch (ActivityNotFoundException anfe) {

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

        }
    }

    /**
     * Hides the progress bar for every failed request, then applies request-specific handling,
     * then general handling by error code. Both parts can run for the same error.
     */
    @Override
    public void onError(int errorCode, int requestCode, String error) {

        hideProgress();

        switch (requestCode) {
            // Only error code 8 on a login request reveals the OTP field and logs a failure. Other
            // login errors fall through to the general checks at the end.
            case 1:
                // the login needs an OTP as well: show the OTP field
                if (errorCode == 8) {

                    loginOtpLayout.setVisibility(View.VISIBLE);

                    AppUtils.showToast(this, "Request failed : " + error, Toast.LENGTH_SHORT);

                    eventLogger.logEvent("LOGIN_FAILURE");
                }
                break;
            case 3:

                eventLogger.logEvent("REGISTER_FAILURE");

                break;

            case 10:

                // For the rooms request, error code 2 shows a dialog that cannot be cancelled; its
                // OK button dismisses it and runs checkLoginState again. Any other error shows a
                // toast and moves to the no-house screen.
                if (errorCode == 2) {

                    AlertDialog alert = new AlertDialog.Builder(this).create();

                    alert.setTitle(getString(R.string.no_internet_alert_title));

                    alert.setMessage(getString(R.string.no_internet_alert_content));

                    alert.setCancelable(false);

                    alert.setButton(DialogInterface.BUTTON_POSITIVE, "OK", (dialog, which) -> onRetryClick(dialog, which));

                    alert.show();

                }else {

                    AppUtils.showToast(this, "Request failed : " + error, Toast.LENGTH_SHORT);

                    showNoHouse();
                }

                break;

            case 5:

                eventLogger.logEvent("FORGOT_PASSWORD_FAILURE");
                break;

            default:

                break;
        }

        // Request 10 is left out here because error code 2 on that request already showed the
        // retry dialog above. Error code 9 on any request calls the inherited
        // restartToStartScreen.
        if (errorCode == 2 && requestCode != 10) {

            AppUtils.showToast(this, error, Toast.LENGTH_SHORT);

        } else if (errorCode == 6) {

            AppUtils.showToast(this, "Error : " + error, Toast.LENGTH_SHORT);

        } else if (errorCode == 9) {

            restartToStartScreen();

        }
    }

    /**
     * Handles each successful request by its request code. Every case first hides the progress
     * bar, then moves the relevant form to its next state.
     */
    @Override
    public void onSuccess(Object response, int requestCode) {

        Bundle bundle;

        switch (requestCode) {

            case 1:

                hideProgress();

                UserInfo userInfo = (UserInfo) response;

                // The session is written before the restart so the relaunched StartActivity finds
                // a user id and goes straight to fetching rooms.
                session.setUserId(userInfo.getUserId());

                session.setFirstName(userInfo.getFirstName());

                session.setLastName(userInfo.getLastName());

                session.setMobileNo(userInfo.getMobileNo());

                session.setPlatformUid(userInfo.getPlatformUID());

                session.setAccessToken(userInfo.getAT());

                session.setRefreshToken(userInfo.getRT());

                // Relaunches this same activity with CLEAR_TOP and finishes the current one, so
                // the start screen's logic runs again on the new session.
                Intent openIntent = new Intent(this, StartActivity.class);

                openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(openIntent);

                finish();

                bundle = new Bundle();

                bundle.putString("TIME_TO_LOGIN ", AppUtils.currentTimestampSeconds());

                eventLogger.logEvent("LOGIN_SUCCESS", bundle);

                break;

            case 3:

                hideProgress();

                registerForm.setVisibility(View.GONE);

                loginForm.setVisibility(View.VISIBLE);

                AppUtils.showToast(this, "Registered successfully. " +
                        "You can login now.", Toast.LENGTH_LONG);

                // Puts the register form back into its step-one layout and resets the flag, so a
                // later registration starts from the beginning.
                registerFirstNameLayout.setVisibility(View.VISIBLE);

                registerLastNameLayout.setVisibility(View.VISIBLE);

                registerMobileLayout.setVisibility(View.VISIBLE);

                registerOtpLayout.setVisibility(View.GONE);

                registerPasswordLayout.setVisibility(View.GONE);

                resendOtpView.setVisibility(View.GONE);

                oldUserLoginButton.setVisibility(View.VISIBLE);

                registerButton.setText(getString(R.string.register_step_1));

                registerOtpSent = false;

                bundle = new Bundle();

                bundle.putString("TIME_TO_REGISTER ", AppUtils.currentTimestampSeconds());

                eventLogger.logEvent("REGISTER_SUCCESS", bundle);

                break;

            case 2:

                hideProgress();

                AppUtils.clearFocus(this);

                registerFirstNameLayout.setVisibility(View.GONE);

                registerLastNameLayout.setVisibility(View.GONE);

                registerMobileLayout.setVisibility(View.GONE);

                registerOtpLayout.setVisibility(View.VISIBLE);

                registerPasswordLayout.setVisibility(View.VISIBLE);

                resendOtpView.setVisibility(View.VISIBLE);

                oldUserLoginButton.setVisibility(View.GONE);

                registerButton.setText(getString(R.string.register_step_2));

                AppUtils.showToast(this,
                        "We have sent you a 6 digit OTP for registration. Enter" +
                                " it here to finish your registration process.",
                        Toast.LENGTH_LONG);

                // Once this flag is set, the next register press runs step two. The SMS consent
                // screen started here returns its message through the receiver and request code
                // 21.
                registerOtpSent = true;

                AppUtils.startSmsUserConsent(this);

                eventLogger.logEvent("REGISTER_OTP_REQUEST");

                break;

            case 10:
                hideProgress();

                AppInfoResponse appInfoResponse = (AppInfoResponse) response;

                // Copies the rooms into an ArrayList, which openHome can pass as Serializable and
                // which the dialog lambdas capture.
                List<Membership> rooms = new ArrayList<Membership>();

                rooms.addAll(appInfoResponse.getData());

                int room_timestamp = appInfoResponse.getTimestamp();

                AlertDialog alert;

                // Shows an update prompt only when the server reports an Android versionCode above
                // 13. On a forced update, Update opens the store and Quit closes every activity in
                // the task, so the rooms are never shown. On a normal update, Update opens the
                // store while Later continues to the rooms.
                if (appInfoResponse.getAppVersions().getANDROID().getVersionCode() > 13) {

                    if (appInfoResponse.getAppVersions().getANDROID().getForceUpdate()) {
                        alert = new AlertDialog.Builder(this).create();

                        alert.setTitle("App Update");

                        alert.setMessage(getString(R.string.app_update_force));

                        alert.setCancelable(false);

                        alert.setButton(DialogInterface.BUTTON_POSITIVE,
                                "Update",
                                (dialog, which) -> onUpdateClick(dialog, which));

                        alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                                "Quit",
                                (dialog, which) -> onQuitClick(dialog, which));

                    } else {
                        alert = new AlertDialog.Builder(this).create();

                        alert.setTitle("App Update");

                        alert.setMessage(getString(R.string.app_update_normal));

                        alert.setCancelable(true);

                        alert.setButton(DialogInterface.BUTTON_POSITIVE,
                                "Update",
                                (dialog, which) -> onNormalUpdateClick(dialog, which));

                        alert.setButton(DialogInterface.BUTTON_NEGATIVE,
                                "Later",
                                (dialog, which) -> onLaterClick(rooms, room_timestamp, dialog, which));

                        // Cancelling the normal-update dialog, by back press or touching outside,
                        // continues to the rooms the same way Later does.
                        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                handleRooms(rooms, room_timestamp);
                            }
                        });
                    }

                    alert.show();

                } else {

                    // With no newer version reported, the rooms are handled right away with no
                    // dialog.
                    handleRooms(rooms, room_timestamp);

                }

                break;

            case 4:

                hideProgress();

                eventLogger.logEvent("FORGOT_PASSWORD_OTP_REQUEST");

                // Switches the reset form to step two: the mobile field is hidden, while the OTP,
                // new password and resend link are shown. The flag set below makes the next
                // proceed press submit the reset.
                resetMobileLayout.setVisibility(View.GONE);

                resetOtpLayout.setVisibility(View.VISIBLE);

                resetPasswordLayout.setVisibility(View.VISIBLE);

                resetResendView.setVisibility(View.VISIBLE);

                resetGoBackButton.setVisibility(View.GONE);

                resetProceedButton.setText(getString(R.string.reset_step_2));

                AppUtils.showToast(this,
                        "We have sent you a 6 digit OTP. Enter it here to reset your password.",
                        Toast.LENGTH_LONG);

                resetOtpSent = true;

                break;

            case 5:

                hideProgress();

                eventLogger.logEvent("FORGOT_PASSWORD_SUCCESS");

                AppUtils.showToast(this, "Reset password successfully. " +
                        "You can login now.", Toast.LENGTH_LONG);

                // Returns to the login form and restores the reset form's step-one layout, so the
                // next reset starts from entering a mobile number.
                resetForm.setVisibility(View.GONE);

                loginForm.setVisibility(View.VISIBLE);

                resetMobileLayout.setVisibility(View.VISIBLE);

                resetOtpLayout.setVisibility(View.GONE);

                resetPasswordLayout.setVisibility(View.GONE);

                resetResendView.setVisibility(View.GONE);

                resetGoBackButton.setVisibility(View.VISIBLE);

                resetProceedButton.setText(getString(R.string.reset_step_1));

                resetOtpSent = false;

                break;

            case 6:

                hideProgress();

                eventLogger.logEvent("FORGOT_PASSWORD_OTP_RESEND");

                AppUtils.showToast(this, "Successfully sent OTP again", Toast.LENGTH_LONG);
                break;

            case 7:

                hideProgress();

                eventLogger.logEvent("REGISTER_OTP_RESEND");

                AppUtils.showToast(this, "Successfully sent OTP again", Toast.LENGTH_LONG);
                break;

            default:

                break;
        }

    }

    /**
     * An empty room list leads to the no-house screen; any other list opens HomeActivity with it.
     */
    void handleRooms(List<Membership> rooms, int timestamp) {
        if (rooms.size() == 0) {

            showNoHouse();

        } else {

            openHome(rooms, timestamp);
        }
    }

    /**
     * Dismisses the no-internet dialog and repeats the start-screen check, which sends the rooms
     * request again.
     */
    private void onRetryClick(DialogInterface dialog, int choice) {

        dialog.dismiss();

        checkLoginState();
    }

    private void onUpdateClick(DialogInterface dialog, int choice) {

        dialog.dismiss();

        openAppStore();
    }

    private void onQuitClick(DialogInterface dialog, int choice) {

        dialog.dismiss();

        // finishAffinity closes this activity and the ones below it in the task, which ends the
        // app when an update is forced.
        finishAffinity();
    }

    private void onNormalUpdateClick(DialogInterface dialog, int choice) {

        dialog.dismiss();

        openAppStore();
    }


    private void onLaterClick(List<Membership> rooms, int timestamp, DialogInterface dialog, int choice) {

        dialog.dismiss();

        handleRooms(rooms, timestamp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Credential credential;

        String mobile;

        // the picked phone number comes with its "+91" prefix, which is cut off
        switch (requestCode) {
            // Codes 11, 12 and 13 match the requestPhoneHint calls for the login, register and
            // reset forms. A cancelled picker leaves the field as it was.
            case 11:
                if (resultCode == Activity.RESULT_OK) {
                    credential = data.getParcelableExtra(Credential.EXTRA_KEY);

                    // For example, a picked id of "+919876543210" fills the field with
                    // "9876543210", which validation then prefixes again.
                    mobile = credential.getId().substring(3);

                    loginMobileInput.setText(mobile);
                }
                break;
            case 12:
                if (resultCode == Activity.RESULT_OK) {
                    credential = data.getParcelableExtra(Credential.EXTRA_KEY);

                    mobile = credential.getId().substring(3);

                    registerMobileInput.setText(mobile);
                }
                break;

            case 13:
                if (resultCode == Activity.RESULT_OK) {
                    credential = data.getParcelableExtra(Credential.EXTRA_KEY);

                    mobile = credential.getId().substring(3);

                    resetMobileInput.setText(mobile);
                }
                break;
            // Code 21 comes from the SMS consent screen launched by the receiver. The six-digit
            // code is pulled out of the message and placed only in the register OTP field.
            case 21:
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    String otp = AppUtils.extractSixDigitCode(message);

                    registerOtpInput.setText(otp);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends every button and link on the screen through one switch on the view id. The switch
     * flips form visibility or validates and sends the request for the current step.
     */
    @Override
    public void onClick(View v) {

        Map<String, String> signupRequest;
        Bundle bundle;

        switch (v.getId()) {
            case R.id.login:

                bundle = new Bundle();

                bundle.putString("TIME_TO_LOGIN ", AppUtils.currentTimestampSeconds());

                eventLogger.logEvent("LOGIN_INITIALIZED", bundle);

                AppUtils.hideKeyboard(this, loginButton);

                eventLogger.logEvent("LOGIN_CLICKED");

                // The request is sent only after validation passes; otherwise validation has
                // already set the field errors, and no progress bar is shown.
                if (validateLoginForm()) {

                    Map<String, String> request = new HashMap<>();

                    request.put("mobileNo", loginMobile);

                    request.put("password", loginPassword);

                    // The OTP key is added only once the OTP field is shown, which happens after a
                    // login error with code 8.
                    if (loginOtpLayout.getVisibility() == View.VISIBLE) {

                        request.put("OTP", loginOtp);
                    }

                    showProgress();

                    new LoginCallback().request(request, session, this, 1);
                }
                break;
            case R.id.register:

                bundle = new Bundle();

                bundle.putString("TIME_TO_REGISTER ", AppUtils.currentTimestampSeconds());

                eventLogger.logEvent("REGISTER_INITIALIZED", bundle);

                AppUtils.hideKeyboard(this, registerButton);

                eventLogger.logEvent("REGISTER_CLICKED");

                // Step one asks for an OTP for the mobile number (code 2); step two registers with
                // that OTP (code 3).
                if (!registerOtpSent) {

                    if (validateRegisterStep1()) {

                        showProgress();

                        signupRequest = new HashMap<>();

                        signupRequest.put("mobileNo", registerMobile);

                        new RegistrationOtpCallback().request(signupRequest,
                                session, this, 2);
                    }

                } else {

                    if (validateRegisterOtp()) {

                        showProgress();

                        signupRequest = new HashMap<>();

                        // Step two sends the names and mobile captured by validateRegisterStep1
                        // when the OTP was requested. Those fields are hidden during step two, so
                        // the values cannot change.
                        signupRequest.put("firstName", registerFirstName);

                        signupRequest.put("lastName", registerLastName);

                        signupRequest.put("mobileNo", registerMobile);

                        signupRequest.put("password", registerPassword);

                        signupRequest.put("OTP", registerOtp);

                        new RegisterCallback().request(signupRequest, session, this, 3);
                    }
                }
                break;
            // Both buttons return to the login form without touching the OTP flags, so a form left
            // at step two reopens at step two.
            case R.id.old_user_login:
            case R.id.reset_go_back:

                registerForm.setVisibility(View.GONE);

                loginForm.setVisibility(View.VISIBLE);

                resetForm.setVisibility(View.GONE);

                break;
            case R.id.new_user_register:

                registerForm.setVisibility(View.VISIBLE);

                requestPhoneHint(12);

                AppUtils.clearFocus(this);

                loginForm.setVisibility(View.GONE);

                resetForm.setVisibility(View.GONE);

                break;
            case R.id.signout:

                // Clearing the session and setting finishOnPause back to false undo what
                // showNoHouse set up, leaving the login form for a new user.
                session.clear();

                noHouseView.setVisibility(View.GONE);

                signOutView.setVisibility(View.GONE);

                loginForm.setVisibility(View.VISIBLE);

                finishOnPause = false;

                break;
            case R.id.forgot_password_reset:

                registerForm.setVisibility(View.GONE);

                loginForm.setVisibility(View.GONE);

                resetForm.setVisibility(View.VISIBLE);

                // Request code 13 fills the reset mobile field from the picked number.
                requestPhoneHint(13);

                break;
            case R.id.reset_proceed:

                AppUtils.hideKeyboard(this, resetProceedButton);

                eventLogger.logEvent("FORGOT_PASSWORD_INITIALIZED");

                // Step one requests a reset OTP for the number (code 4); step two sends the
                // number, new password and OTP (code 5).
                if (!resetOtpSent) {

                    if (validateResetMobile()) {

                        showProgress();

                        Map<String, String> request = new HashMap<>();

                        request.put("mobileNo", resetMobile);

                        new PasswordResetOtpCallback().request(request, session, this, 4);
                    }

                } else {

                    if (validateResetStep2()) {

                        showProgress();

                        Map<String, String> request = new HashMap<>();

                        request.put("mobileNo", resetMobile);

                        request.put("password", resetPassword);

                        request.put("OTP", resetOtp);

                        new ResetPasswordCallback().request(request, session, this, 5);

                    }
                }
                break;
            case R.id.resend_otp:

                // Resends the registration OTP to the number captured in step one; the reply uses
                // request code 7.
                Map<String, String> signup_status_request = new HashMap<>();

                signup_status_request.put("mobileNo", registerMobile);

                showProgress();

                new RegistrationOtpSmsCallback().request(signup_status_request, session, this, 7);

                break;

            case R.id.resend_reset_otp:

                // Resends the reset OTP to the number captured in reset step one; the reply uses
                // request code 6.
                Map<String, String> reset_status_request = new HashMap<>();

                reset_status_request.put("mobileNo", resetMobile);

                showProgress();

                new PasswordResetOtpStatusCallback().request(reset_status_request, session, this, 6);

                break;
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Pairs with onStop, so the SMS receiver is registered only while the activity is visible.
        registerSmsReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregisters the receiver that the matching onStart created.
        unregisterReceiver(smsReceiver);
    }

    /**
     * Listens for SMS_RETRIEVED_ACTION broadcasts and accepts them only from senders that hold
     * SmsRetriever.SEND_PERMISSION. When the receiver hands over a consent intent, it is launched
     * with request code 21 so onActivityResult can read the message. A timeout does nothing.
     */
    public void registerSmsReceiver() {

        smsReceiver = new SmsRetrieverReceiver();

        smsReceiver.listener = new SmsRetrieverReceiver.SmsConsentListener() {
            @Override
            public void onConsentIntent(Intent consentIntent) {
                startActivityForResult(consentIntent, 21);
            }

                @Override
                public void onTimeout() {

                }
        };

        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);

        registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);

    }


    /**
     * The connection callbacks are left empty. requestPhoneHint asks for the picker intent without
     * waiting for onConnected.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
}
