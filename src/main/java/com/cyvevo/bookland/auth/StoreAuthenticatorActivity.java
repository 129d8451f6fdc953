/*
 * Runs the store sign-in flow, but only when launched with the ARG_FROM_STORE extra set; otherwise
 * it cancels at once. On first creation it fills the content area with a list of existing store
 * accounts, or with a sign-in form if there are none. From there replaceFragment swaps in sign-in,
 * sign-up or a password-recovery web page. Static listener classes cast the activity they are
 * given, validate the email and password fields, and start background tasks. Sign tasks report to
 * mOnStoreTaskCallback, which either finishes with RESULT_OK or turns the exception into a toast.
 */
package com.cyvevo.bookland.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.PasswordRecoveryProcedureResponse;
import com.cyvevo.bookland.mvc.controller.dialogfragments.AlertDialogFragment;
import com.cyvevo.bookland.mvc.controller.fragment.OnBackPressable;
import com.cyvevo.bookland.mvc.controller.fragment.WebViewFragment;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.util.Utils;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class StoreAuthenticatorActivity extends AccountAuthenticatorActivity implements WebViewFragment.OnWebViewFragmentListener {

    private static final boolean PASSWORD_RECOVERY_IN_BROWSER = false;

    public static final String ARG_FROM_STORE = "from.store";

    /**
     * Shared by SignInTask and SignUpTask. Success ends the activity with RESULT_OK whether or not
     * a new account was added; failures go to handleError.
     */
    private BaseSignTask.OnStoreTaskCallback mOnStoreTaskCallback = new BaseSignTask.OnStoreTaskCallback() {

        public void onSigned(boolean new_account_added) {
            setResult(RESULT_OK);
            finish();
        }

        public void onHandleError(Exception e) {
            handleError(e);
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        // Requested before super.onCreate so the window progress bar is there when the web view
        // callbacks below drive it.
        requestWindowFeature(com.actionbarsherlock.view.Window.FEATURE_PROGRESS);
        super.onCreate(icicle);
        boolean isFromStore = getIntent().getBooleanExtra(ARG_FROM_STORE, false);
        // Adding an account any other way is refused: a toast names the app, and the activity ends
        // with RESULT_CANCELED.
        if (!isFromStore) {

            String message = getString(R.string.auth_error_toast_add_account_only_from_app);
            message += " " + getString(R.string.app_name);
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

            setResult(RESULT_CANCELED);
            this.finish();
        } else if (icicle == null) {
            AccountManager am = AccountManager.get(getApplicationContext());
            List<Account> accounts = StoreAccount.getAccounts(am);

            Fragment fragment = null;
            if (!accounts.isEmpty()) {
                fragment = AccountsFragment.newInstance(accounts, new AccountsFragmnetListener());
            } else {
                fragment = SignInFragment.newInstance(null, new SignInFragmentListener());
            }

            // Kept off the back stack, so pressing back on this first screen leaves the activity.
            replaceFragment(fragment, false);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.sa_actionbar_bg_gray));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.dialog_rp_email_title);
            // Starts hidden; onAttachFragment shows it once a WebViewFragment attaches, and
            // backPressed hides it again.
            actionBar.hide();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        String scheme = uri != null ? uri.getScheme() : null;
        // A null URI gives a null scheme, which fails this check, so intents with no data are
        // ignored.
        if ("fr.tea.ebookreader.decitre.auth".equals(scheme)) {
            String host = uri.getHost();
            if ("term_of_use".equals(host)) {

                String message = "";
                // If reading fails, the message stays empty and the dialog still opens.
                try {
                    message = Utils.readLicense(getBaseContext(), "tea").toString();
                } catch (IOException e) {
                }
                // The "big" tag makes SignAlertDialogFragment use its larger layout and a
                // three-quarter-width window.
                SignAlertDialogFragment.newInstance(Integer.MIN_VALUE, getString(R.string.terms_of_service), message,
                        "big").show(getSupportFragmentManager(), "dlg");
            } else if ("privacy_policy".equals(host)) {
                SignAlertDialogFragment.newInstance(Integer.MIN_VALUE, getString(R.string.dialog_register_privacy_policy_title),
                        getString(R.string.dialog_register_privacy_policy_msg), "small").show(getSupportFragmentManager(), "dlg");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        int itemId = item.getItemId();
        // All three ids that a home/up tap can produce are routed to the same back handling.
        if (android.R.id.home == itemId || R.id.actionbar_home == itemId || R.id.abs__home == itemId) {
            backPressed();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment currentFragment = manager.findFragmentById(android.R.id.content);
        boolean handled = false;

        // The current fragment gets the first chance to handle back; the activity falls back only
        // if it returns false or is not OnBackPressable.
        if (currentFragment instanceof OnBackPressable) {
            handled = ((OnBackPressable) currentFragment).onBackPressed(manager);
        }

        if (!handled) {
            backPressed();
        }
    }

    /**
     * Hides the action bar before the default back, which pops the back stack or, on the first
     * screen, finishes the activity.
     */
    private void backPressed() {
        getSupportActionBar().hide();
        super.onBackPressed();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof com.cyvevo.bookland.mvc.controller.fragment.WebViewFragment) {
            getSupportActionBar().show();
        }
    }

    /**
     * Every screen goes into android.R.id.content. Only screens opened from another one are put on
     * the back stack, so back returns to the previous screen.
     */
    private void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        tran.replace(android.R.id.content, fragment);
        if (addToBackStack) {
            tran.addToBackStack(null);
        }
        tran.commit();
    }

    /**
     * Maps errors to toasts. An IOException with the exact message "no internet" gets the
     * no-internet text, and any other IOException or JSONException gets the network text. An
     * exception whose message is "lcp_error" gets the LCP-keys text, and everything else the
     * unknown-error text. A null message simply fails the string comparisons.
     */
    private void handleError(Exception e) {
        if (e instanceof IOException || e instanceof JSONException) {
            if (e instanceof IOException && "no internet".equals(e.getMessage())) {
                Toast.makeText(this, getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.error_network_error), Toast.LENGTH_LONG).show();
            }
        } else if ("lcp_error".equals(e.getMessage())) {
            Toast.makeText(this, getString(R.string.error_no_lcp_keys), Toast.LENGTH_LONG).show();
        } else {
            String meaage = "";
            Toast.makeText(this, getString(R.string.error_uknown) + meaage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Either field may be null to skip it. The email is trimmed and written back into its field,
     * so callers reading the field afterwards get the trimmed text. The password is checked first
     * and the email second, so when both fail the focus ends on the email field. Returns true only
     * when neither check failed.
     */
    private boolean validateEditTextViews(EditText userEv, EditText passwordEv) {
        View viewForFocus = null;
        if (passwordEv != null) {
            String password = passwordEv.getText().toString();
            if (!StringUtils.isValidPassword(password)) {
                setErrorToEditText(passwordEv, R.string.error_wrong_password);
                viewForFocus = passwordEv;
            }
        }
        if (userEv != null) {
            String email = userEv.getText().toString();
            email = StringUtils.removeLeadingAndTrailingSpaces(email);
            userEv.setText(email);
            if (!StringUtils.isValidEmail(email)) {
                setErrorToEditText(userEv, R.string.error_invalid_email);
                viewForFocus = userEv;
            }
        }
        boolean r = true;
        if (viewForFocus != null) {
            viewForFocus.requestFocus();
            r = false;
        }
        return r;
    }

    private void setErrorToEditText(EditText et, int msgRes) {
        int textColor = getResources().getColor(R.color.text_white_regular);
        // The message is wrapped in an HTML font tag whose color is the resource color's int
        // value, then shown as the field's error.
        et.setError(Html.fromHtml("<font color='" + textColor + "'>" + getString(msgRes) + "</font>"));
    }

    /**
     * Shows a short toast and logs instead of throwing when no activity can handle the intent.
     */
    public void startActivitySafely(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_activity_not_found, Toast.LENGTH_SHORT).show();
            OSTLogger.e("Unable to start activity ", e);
        }
    }

    private void showDialog(SherlockDialogFragment dialogFragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        SherlockDialogFragment dialog = findDialog();
        // Any existing dialog tagged "dialog" is removed in the same transaction, so at most one
        // is shown. An answer that arrives while the user is away still shows it, so the
        // transaction stays off the back stack, which can't be popped then.
        if (dialog != null) {
            transaction.remove(dialog);
        }
        transaction.add(dialogFragment, "dialog").commitAllowingStateLoss();
    }

    /**
     * Looks up the single dialog that showDialog adds under the tag "dialog".
     */
    private SherlockDialogFragment findDialog() {
        getSupportFragmentManager().beginTransaction();
        return (SherlockDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private void toast(int msgResID) {
        // Resource ids of zero or below are ignored rather than passed to getString.
        if (msgResID > 0) {
            toast(getString(msgResID));
        }
    }

    private void toast(String msg) {
        // Null or empty messages show nothing.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoadingWebViewFragment(WebView view, String url) {
        // Returning false lets the WebView load every URL itself.
        return false;
    }

    @Override
    public void onPageStartedWebViewFragment(WebView view, String url, Bitmap favicon) {
        // The progress bar is reset to zero at the start of each page load.
        setSupportProgressBarVisibility(true);
        setSupportProgress(0);
    }

    @Override
    public void onPageFinishedWebViewFragment(WebView view, String url) {
        setSupportProgressBarVisibility(false);
    }

    @Override
    public void onProgressChangedWebViewFragment(WebView view, int newProgress) {
        // The WebView reports 0–100, while the window progress range runs to 10000, so 45 becomes
        // 4500.
        int progress = newProgress * 100;
        setSupportProgress(progress);
    }

    /**
     * Nested and static, so it holds no reference to an activity instance; each callback receives
     * the activity and casts it.
     */
    private static class AccountsFragmnetListener implements AccountsFragment.OnAccountFragmentListener {

        private static final long serialVersionUID = -166010536815989516L;

        public void onOtherAccountClick(SherlockFragmentActivity activity) {
            // An empty sign-in form, for an account not in the list.
            Fragment fragment = SignInFragment.newInstance(null, new SignInFragmentListener());
            ((StoreAuthenticatorActivity) activity).replaceFragment(fragment, true);
        }

        @Override
        public void onAccountClick(SherlockFragmentActivity activity, String accountName) {
            // The chosen account name is passed in to prefill the sign-in form.
            Fragment fragment = SignInFragment.newInstance(accountName, new SignInFragmentListener());
            ((StoreAuthenticatorActivity) activity).replaceFragment(fragment, true);
        }

        @Override
        public void onSignUpClick(SherlockFragmentActivity activity) {
            Fragment fragment = SignUpFragment.newInstance(new SignUpFragmentListener());
            ((StoreAuthenticatorActivity) activity).replaceFragment(fragment, true);
        }

        @Override
        public void onLostPasswordClick(SherlockFragmentActivity activity) {
            // No address is known here: the recovery dialog asks for it.
            StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;
            // Starts the first recovery step, which asks the server which recovery procedure
            // applies.
            new PasswordRecoveryTask(act, new ProcedurePasswordRecoveryAction(act, null)).execute();
        }
    }

    private static class SignInFragmentListener implements SignInFragment.OnSignInFragmentListener {

        private static final long serialVersionUID = 1918755377761587494L;

        @Override
        public void onSignInClick(SherlockFragmentActivity activity, EditText emailEv, EditText passwordEv) {
            StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;
            if (act.validateEditTextViews(emailEv, passwordEv)) {
                // By now validateEditTextViews has trimmed the email field, so the trimmed address
                // is what gets sent.
                new SignInTask(activity, act.mOnStoreTaskCallback, emailEv.getText().toString(), passwordEv.getText()
                        .toString()).execute();
            }
        }

        @Override
        public void onSignUpClick(SherlockFragmentActivity activity) {
            StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;
            Fragment frag = SignUpFragment.newInstance(new SignUpFragmentListener());
            act.replaceFragment(frag, true);
        }

        @Override
        public void onLostPasswordClick(SherlockFragmentActivity activity, EditText emailEv) {
            StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;
            // Only the email field is checked, because recovery needs no password.
            if (act.validateEditTextViews(emailEv, null)) {
                new PasswordRecoveryTask(activity, new ProcedurePasswordRecoveryAction(act, emailEv.getText()
                        .toString())).execute();
            }
        }
    }

    private static class SignUpFragmentListener implements SignUpFragment.OnSignUpFragmentListener {

        private static final long serialVersionUID = -3894911339954241579L;

        public void onSignUpClick(SherlockFragmentActivity activity, EditText emailEv, EditText passwordEv) {
            StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;
            if (act.validateEditTextViews(emailEv, passwordEv)) {
                new SignUpTask(activity, act.mOnStoreTaskCallback, emailEv.getText().toString(), passwordEv.getText()
                        .toString()).execute();
            }
        }
    }

    /**
     * First recovery step. The server call sends no email; its answer decides whether the user
     * gets an email dialog or a web page.
     */
    private static class ProcedurePasswordRecoveryAction implements PasswordRecoveryTask.PasswordRecoveryAction {

        private StoreAuthenticatorActivity activity;

        private String email;

        ProcedurePasswordRecoveryAction(StoreAuthenticatorActivity activity, String email) {
            this.activity = activity;
            this.email = email;
        }

        public int getProgressTextRes() {
            return R.string.progress_requesting_recovery;
        }

        public PasswordRecoveryProcedureResponse execActionInBackground() throws IOException {
            return ManagersFactory.getCommunicationManager().passwordRecoveryProcedure();
        }

        public void onPasswordRecoveryResult(PasswordRecoveryProcedureResponse response) {
            if (response != null && response.getType() != null) {
                // A null response or type shows the unknown-response toast. Any type other than
                // EMAIL or WEBPAGE does nothing here.
                switch (response.getType()) {
                case EMAIL:
                    // The dialog is prefilled with the email given to this action, which is null
                    // when recovery starts from the accounts list.
                    PasswordRecoveryDialogFragment dialog = PasswordRecoveryDialogFragment.newInstance(email,
                            new PasswordRecoveryFragmentListener());
                    // showDialog removes any earlier "dialog" fragment, so repeated requests do
                    // not stack dialogs.
                    activity.showDialog(dialog);
                    break;
                case WEBPAGE:
                    String link = response.getLink();
                    if (TextUtils.isEmpty(link)) {
                        activity.toast(R.string.dialog_signin_unknown_response);
                    } else {
                        com.cyvevo.bookland.mvc.controller.fragment.WebViewFragment frag = com.cyvevo.bookland.mvc.controller.fragment.WebViewFragment
                                .newInstance(link);
                        // Attaching the web view shows the action bar, and the back-stack entry
                        // lets back return to the previous form.
                        activity.replaceFragment(frag, true);
                    }
                    break;
                }
            } else {
                activity.toast(R.string.dialog_signin_unknown_response);
            }

        }
    }

    /**
     * Second recovery step: sends the email typed into the recovery dialog to the server.
     */
    private static class SendEmailPasswordRecoveryAction implements PasswordRecoveryTask.PasswordRecoveryAction {

        private StoreAuthenticatorActivity activity;
        private String email;

        SendEmailPasswordRecoveryAction(StoreAuthenticatorActivity activity, String email) {
            this.activity = activity;
            this.email = email;
        }

        @Override
        public int getProgressTextRes() {
            return R.string.progress_requesting_recovery;
        }

        @Override
        public PasswordRecoveryProcedureResponse execActionInBackground() throws IOException {
            return ManagersFactory.getCommunicationManager().passwordRecoverySendEmail(email);
        }

        @Override
        public void onPasswordRecoveryResult(PasswordRecoveryProcedureResponse response) {
            // A link must be present for the request to count as successful, even though it is not
            // used afterwards.
            if (response == null || response.getType() == null || response.getLink() == null) {
                activity.toast(R.string.dialog_signin_unknown_response);
            } else {
                // On success, the recovery dialog is closed without waiting for saved state, and
                // then a toast confirms the instructions were sent.
                SherlockDialogFragment dialog = activity.findDialog();
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }
                activity.toast(R.string.dialog_rp_recovery_instructions_sent);
            }

        }

    }

    private static class PasswordRecoveryFragmentListener implements PasswordRecoveryDialogFragment.OnPasswordRecoveryDialogCallback {

        private static final long serialVersionUID = -1187648156845669071L;

        @Override
        public boolean onPasswordRecoveryDialogSubmit(SherlockFragmentActivity activity,
                PasswordRecoveryDialogFragment fragment, EditText editText) {
            StoreAuthenticatorActivity act = (StoreAuthenticatorActivity) activity;
            // Invalid input leaves an error on the field and starts no request. The method returns
            // true in both cases.
            if (act.validateEditTextViews(editText, null)) {
                new PasswordRecoveryTask(act, new SendEmailPasswordRecoveryAction(act, editText.getText().toString()))
                        .execute();
            }
            return true;
        }

    }

    public static class SignAlertDialogFragment extends AlertDialogFragment {

        /**
         * Title, message, size tag and id go into the argument bundle, which Android keeps when
         * the fragment is recreated.
         */
        public static SignAlertDialogFragment newInstance(int dialogID, String title, String message, String tag) {
            SignAlertDialogFragment alertDialog = new SignAlertDialogFragment();
            Bundle args = new Bundle();
            args.putString("title_key", title);
            args.putString("message_key", message);
            args.putString("tag", tag);
            args.putInt("dialog_id_key", dialogID);
            alertDialog.setArguments(args);
            return alertDialog;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No title bar, using the sign-dialog style.
            setStyle(STYLE_NO_TITLE, R.style.OST_SignDialog);

        }

        @Override
        protected int getLayoutId() {
            int layoutId;
            String tag = getArguments().getString("tag");
            // Only the "big" tag switches layouts; any other tag, including "small", uses the
            // parent's layout.
            if ("big".equals(tag)) {
                layoutId = R.layout.dialogfragment_alert2;
            } else {
                layoutId = super.getLayoutId();
            }
            return layoutId;
        }

        @Override
        public void onResume() {
            // The dialog window exists by onResume, so its size can be set here. Changing it
            // earlier would have no window to act on.
            super.onResume();
            String tag = getArguments().getString("tag");
            if ("big".equals(tag)) {
                Dialog d = getDialog();
                DisplayMetrics metrics = new DisplayMetrics();
                Window window = d.getWindow();
                window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(window.getAttributes());
                // Integer arithmetic, so a 1080-pixel-wide display gives 810 pixels. The height
                // fills the screen.
                int width = metrics.widthPixels * 3 / 4;
                lp.width = width;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);
            }
        }
    }
}
