/*
 * Exercises the account screens through Robolectric: logging in and out, finding an id or
 * password, joining, checking the password before the account page, the board page and the
 * tutorial. Each test builds the main screen with Screens.main, then walks forward by clicking
 * views and opening whatever activity the previous screen started, following the same chain a user
 * would. Replies come from the host named in the app.server system property. errorPage and
 * noServer repoint it so that replies are unreadable or unreachable, and one test restores the
 * saved host before going on.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import host.Phone;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends Screens {

    /** Clicks a drawer button of the main screen and opens the screen it starts. */
    private Activity drawer(int button) throws Exception {
        // performClick runs the listener at once, so the intent it starts is already recorded when
        // open reads it.
        main.findViewById(button).performClick();
        return open(main);
    }

    /** Opens the screen that this one started last. */
    private static Activity open(Activity from) throws Exception {
        // Peeking reads the intent, and getNextStartedActivity then removes it from the shadow's
        // queue, so a later open on the same screen sees the following one.
        Intent next = shadowOf(from).peekNextStartedActivity();
        shadowOf(from).getNextStartedActivity();
        return Phone.launch(next);
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /** Whether the dialog on top shows and holds this view. */
    private static boolean dialogWith(int view) {
        // Only the latest dialog is checked, so a dialog still showing beneath it does not count.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(view) != null;
    }

    /** Points the app at a page of the stand-in server that is a web page, not JSON, as an error page is. */
    private static void errorPage(String server) {
        // The trailing '?' turns whatever path the app appends into a query on page.html, so every
        // endpoint answers with the same HTML.
        System.setProperty("app.server", server + "/files/page.html?");
    }

    /** Points the app at a port where nothing listens. */
    private static void noServer() throws Exception {
        // Port 0 asks the system for a free port. The socket closes when the try block ends,
        // leaving the recorded port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("app.server", "127.0.0.1:" + closed.getLocalPort());
        }
    }

    /**
     * Opens find-id from the login screen and fills the name and both phone-number parts with
     * values of a seeded account. A focused view is set before the screen is returned.
     */
    private Activity findId() throws Exception {
        LoginActivity login = (LoginActivity) drawer(R.id.behind_btn_login);
        login.findViewById(R.id.login_findid_btn).performClick();
        Activity find = open(login);
        Screens.idle(0);
        type(find, R.id.findid_name_edit, "김민수");
        type(find, R.id.findid_midcall_edit, "1234");
        type(find, R.id.findid_lastcall_edit, "5678");
        shadowOf(find).setCurrentFocus(find.findViewById(R.id.findid_name_edit));
        return find;
    }

    /** Fills in the join form and sends it. */
    private static void join(Activity reg, String email, String password, String repeated, String name) {
        type(reg, R.id.inforeg_email_edit, email);
        type(reg, R.id.inforeg_pass_edit, password);
        type(reg, R.id.inforeg_repass_edit, repeated);
        type(reg, R.id.inforeg_name_edit, name);
        reg.findViewById(R.id.inforeg_submit_btn).performClick();
    }

    /**
     * Returns once the login screen is finishing, which means accepted, or shows the failure
     * dialog, which means refused. Callers tell the outcome apart with isFinishing.
     */
    private LoginActivity login(String email, String password) throws Exception {
        LoginActivity login = (LoginActivity) drawer(R.id.behind_btn_login);
        type(login, R.id.login_email_edit, email);
        type(login, R.id.login_pass_edit, password);
        login.findViewById(R.id.login_login_btn).performClick();
        Phone.until(() -> login.isFinishing() || dialogWith(R.id.passfailepop_btn_ok));
        return login;
    }

    /**
     * Logs in with the remember-id box checked and hands the result back to the main screen. It
     * then checks the drawer, the prefilled id on a second login screen, and that a fresh main
     * screen after tearDown is already logged in.
     */
    @Test
    public void loginShowsTheUserInTheDrawerSavesTheIdAndLogsInAtTheNextStart() throws Exception {
        main = Screens.main(pen, null);
        LoginActivity login = (LoginActivity) drawer(R.id.behind_btn_login);
        type(login, R.id.login_email_edit, "minsu@example.com");
        type(login, R.id.login_pass_edit, "pass1234");
        ((CheckBox) login.findViewById(R.id.login_idsave_check)).setChecked(true);
        login.findViewById(R.id.login_login_btn).performClick();
        assertTrue(Phone.until(login::isFinishing));
        // Robolectric does not deliver activity results by itself, so the intent main started for
        // result and the login's result code and data are passed back by hand.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Screens.idle(0);
        assertEquals("minsu@example.com", text(main, R.id.behind_email));
        assertEquals("김민수", text(main, R.id.behind_name));
        assertEquals(View.VISIBLE, main.findViewById(R.id.behind_btn_logout).getVisibility());

        LoginActivity again = (LoginActivity) drawer(R.id.behind_btn_login);
        // The checked box makes the next login screen prefill the email field.
        assertEquals("minsu@example.com", text(again, R.id.login_email_edit));
        Phone.tearDown();
        // Rebuilding main after tearDown shows the login survives from stored state alone, with no
        // new login screen involved.
        main = Screens.main(pen, null);
        assertEquals("minsu@example.com", text(main, R.id.behind_email));
        assertEquals(View.VISIBLE, main.findViewById(R.id.behind_btn_logout).getVisibility());
    }

    /**
     * A server socket that never answers keeps the request hanging, yet the click must return
     * within 5 seconds with a ProgressDialog up. This shows the request is not made on the click's
     * thread.
     */
    @Test
    public void loginWaitsForTheServerOffTheScreenAndAFailedOrUnreadableReplyShowsTheFailureDialog() throws Exception {
        main = Screens.main(pen, null);
        String server = System.getProperty("app.server");
        LoginActivity login = (LoginActivity) drawer(R.id.behind_btn_login);
        type(login, R.id.login_email_edit, "minsu@example.com");
        type(login, R.id.login_pass_edit, "pass1234");
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("app.server", "127.0.0.1:" + silent.getLocalPort());
            long start = System.currentTimeMillis();
            login.findViewById(R.id.login_login_btn).performClick();
            // The 5000 ms bound applies to the click call itself, not to the request.
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        }
        // Closing the silent socket at the end of the try makes the pending request fail, and that
        // must end in the failure dialog.
        assertTrue(Phone.until(() -> dialogWith(R.id.passfailepop_btn_ok)));
        ShadowDialog.getLatestDialog().findViewById(R.id.passfailepop_btn_ok).performClick();

        // An HTML page where JSON is expected must also show the failure dialog and leave the
        // login screen open.
        errorPage(server);
        login.findViewById(R.id.login_login_btn).performClick();
        assertTrue(Phone.until(() -> dialogWith(R.id.passfailepop_btn_ok)));
        assertFalse(login.isFinishing());
    }

    /**
     * A refused password keeps the login screen open with the failure dialog, and its OK button
     * dismisses the dialog.
     */
    @Test
    public void wrongPasswordShowsTheFailureDialog() throws Exception {
        main = Screens.main(pen, null);
        LoginActivity login = login("minsu@example.com", "wrong");
        assertFalse(login.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.passfailepop_btn_ok).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Starts main with an email, so it begins logged in. Logout must bring back the login button,
     * hide the email and blank the stored email in both preference files.
     */
    @Test
    public void logoutClearsTheLoginAndAutoLogin() throws Exception {
        main = Screens.main(pen, "minsu@example.com");
        main.findViewById(R.id.behind_btn_logout).performClick();
        Screens.idle(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.behind_btn_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.behind_email).getVisibility());
        assertEquals("", main.getSharedPreferences("autologin_spf", 0).getString("autologin_key_email", ""));
        // templogin_spf is the file InappListActivity reads for the name and email it shows, so
        // clearing it also clears that header.
        assertEquals("", main.getSharedPreferences("templogin_spf", 0).getString("templogin_key_email", ""));
    }

    /**
     * A match shows the masked email and the result view. The find-password button then finishes
     * this screen and starts FindPassActivity. Changing the last phone part to 0000 makes the
     * lookup fail with the failure dialog.
     */
    @Test
    public void findIdShowsTheMaskedEmailOrTheFailureDialog() throws Exception {
        main = Screens.main(pen, null);
        Activity find = findId();
        find.findViewById(R.id.findid_submit_btn).performClick();
        // The expected text for this account keeps the first two characters of the local part and
        // masks the rest.
        assertTrue(Phone.until(() -> "mi***@example.com".equals(text(find, R.id.findid_result_email))));
        assertEquals(View.VISIBLE, find.findViewById(R.id.findid_resultview).getVisibility());

        find.findViewById(R.id.findid_findpass_btn).performClick();
        assertTrue(find.isFinishing());
        assertEquals(FindPassActivity.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());

        type(find, R.id.findid_lastcall_edit, "0000");
        find.findViewById(R.id.findid_submit_btn).performClick();
        assertTrue(Phone.until(() -> dialogWith(R.id.idfailepop_btn_ok)));
    }

    /**
     * A silent server, then an HTML page, must each end in the failure dialog without blocking the
     * click. After the saved host is restored, the same form must still answer a new lookup.
     */
    @Test
    public void findIdWaitsOffTheScreenAndAfterAFailedOrUnreadableReplyCanBeSentAgain() throws Exception {
        main = Screens.main(pen, null);
        String server = System.getProperty("app.server");
        Activity find = findId();
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("app.server", "127.0.0.1:" + silent.getLocalPort());
            long start = System.currentTimeMillis();
            find.findViewById(R.id.findid_submit_btn).performClick();
            assertTrue(System.currentTimeMillis() - start < 5000);
        }
        assertTrue(Phone.until(() -> dialogWith(R.id.idfailepop_btn_ok)));
        ShadowDialog.getLatestDialog().findViewById(R.id.idfailepop_btn_ok).performClick();

        errorPage(server);
        find.findViewById(R.id.findid_submit_btn).performClick();
        assertTrue(Phone.until(() -> dialogWith(R.id.idfailepop_btn_ok)));
        ShadowDialog.getLatestDialog().findViewById(R.id.idfailepop_btn_ok).performClick();

        System.setProperty("app.server", server);
        type(find, R.id.findid_name_edit, "조이");
        type(find, R.id.findid_midcall_edit, "1111");
        type(find, R.id.findid_lastcall_edit, "2222");
        find.findViewById(R.id.findid_submit_btn).performClick();
        // For this second account the expected text masks the whole local part.
        assertTrue(Phone.until(() -> "***@example.com".equals(text(find, R.id.findid_result_email))));
    }

    /**
     * The find-id login button's result is handed back to the login screen, which must stay open
     * rather than finish along with it.
     */
    @Test
    public void findIdLoginButtonGoesBackToLogin() throws Exception {
        main = Screens.main(pen, null);
        LoginActivity login = (LoginActivity) drawer(R.id.behind_btn_login);
        login.findViewById(R.id.login_findid_btn).performClick();
        Intent findIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        Activity find = Phone.launch(findIntent);
        find.findViewById(R.id.findid_login_btn).performClick();
        shadowOf(login).receiveResult(findIntent, shadowOf(find).getResultCode(), null);
        assertFalse(login.isFinishing());
    }

    /**
     * An empty email toasts at once, and the assertion needs no waiting because no request is
     * made. An unknown address toasts the retry message. A known one shows a popup whose OK button
     * finishes the screen.
     */
    @Test
    public void findPasswordResetsItOrSaysWhatIsWrong() throws Exception {
        main = Screens.main(pen, null);
        LoginActivity login = (LoginActivity) drawer(R.id.behind_btn_login);
        login.findViewById(R.id.login_findpass_btn).performClick();
        Activity find = open(login);
        find.findViewById(R.id.findpass_submit_btn).performClick();
        assertEquals("이메일 주소를 입력해주세요", ShadowToast.getTextOfLatestToast());

        type(find, R.id.findpass_email_edit, "nobody@example.com");
        find.findViewById(R.id.findpass_submit_btn).performClick();
        assertTrue(Phone.until(() -> "다시 확인해주세요".equals(ShadowToast.getTextOfLatestToast())));

        type(find, R.id.findpass_email_edit, "younghee@example.com");
        find.findViewById(R.id.findpass_submit_btn).performClick();
        assertTrue(Phone.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.findpasspop_btn_ok) != null));
        ShadowDialog.getLatestDialog().findViewById(R.id.findpasspop_btn_ok).performClick();
        assertTrue(find.isFinishing());
    }

    /**
     * An unreachable host and then an unreadable page must each toast the retry message, leaving
     * the screen usable for another send.
     */
    @Test
    public void findPasswordToastsAFailedOrUnreadableReplyAndCanBeSentAgain() throws Exception {
        main = Screens.main(pen, null);
        String server = System.getProperty("app.server");
        LoginActivity login = (LoginActivity) drawer(R.id.behind_btn_login);
        login.findViewById(R.id.login_findpass_btn).performClick();
        Activity find = open(login);
        type(find, R.id.findpass_email_edit, "younghee@example.com");
        noServer();
        find.findViewById(R.id.findpass_submit_btn).performClick();
        assertTrue(Phone.until(() -> "다시 확인해주세요".equals(ShadowToast.getTextOfLatestToast())));

        // Clearing the earlier toast means the next check can only pass on a new toast, even
        // though the text is the same.
        ShadowToast.reset();
        errorPage(server);
        find.findViewById(R.id.findpass_submit_btn).performClick();
        assertTrue(Phone.until(() -> "다시 확인해주세요".equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Checking the consent box alone finishes the consent screen and starts the form. A new
     * account joins and can log in, and a second join with the same email is refused with a toast
     * while the form stays open.
     */
    @Test
    public void joinAddsTheUserWhoCanThenLogInAndARefusedFormToasts() throws Exception {
        main = Screens.main(pen, null);
        Activity perInfo = drawer(R.id.behind_btn_join);
        ((CheckBox) perInfo.findViewById(R.id.perinfo_check)).setChecked(true);
        assertTrue(perInfo.isFinishing());
        Activity reg = open(perInfo);
        join(reg, "new@example.com", "newpass", "newpass", "새사람");
        assertTrue(Phone.until(reg::isFinishing));
        assertTrue(login("new@example.com", "newpass").isFinishing());

        // Launched directly rather than through the drawer, since only the form itself is under
        // test here.
        Activity again = Phone.launch(new Intent(main, RegActivity.class));
        join(again, "new@example.com", "other", "other", "다른사람");
        assertTrue(Phone.until(() -> "기재하신 내용을 다시 확인해주세요".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(again.isFinishing());
    }

    /**
     * A repeated password that differs is refused with a toast and the form stays open. An
     * unreadable reply to a correct form gives the same toast.
     */
    @Test
    public void joinRefusesAMistypedRepeatedPasswordAndToastsAnUnreadableReply() throws Exception {
        main = Screens.main(pen, null);
        String server = System.getProperty("app.server");
        Activity reg = Phone.launch(new Intent(main, RegActivity.class));
        join(reg, "typo@example.com", "newpass", "newpas", "새사람");
        assertTrue(Phone.until(() -> "기재하신 내용을 다시 확인해주세요".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(reg.isFinishing());
        // A failed login with the refused details shows that no account was created.
        assertFalse(login("typo@example.com", "newpass").isFinishing());

        ShadowToast.reset();
        errorPage(server);
        join(reg, "typo@example.com", "newpass", "newpass", "새사람");
        assertTrue(Phone.until(() -> "기재하신 내용을 다시 확인해주세요".equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * An empty password toasts at once. A wrong one shows the failure dialog. The right one
     * finishes the check screen and opens the account page for the logged-in email.
     */
    @Test
    public void myInfoChecksThePasswordThenShowsTheUsersPage() throws Exception {
        main = Screens.main(pen, "minsu@example.com");
        Activity check = drawer(R.id.behind_btn_info);
        check.findViewById(R.id.passcheck_submit_btn).performClick();
        assertEquals("비밀번호를 입력해주세요", ShadowToast.getTextOfLatestToast());

        type(check, R.id.passcheck_pass_edit, "wrong");
        check.findViewById(R.id.passcheck_submit_btn).performClick();
        assertTrue(Phone.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        ShadowDialog.getLatestDialog().findViewById(R.id.passfailepop_btn_ok).performClick();

        type(check, R.id.passcheck_pass_edit, "pass1234");
        check.findViewById(R.id.passcheck_submit_btn).performClick();
        assertTrue(Phone.until(check::isFinishing));
        Activity modify = open(check);
        // The '@' arrives as %40 because ModifyActivity passes the email through Uri.encode.
        assertEquals("http://" + System.getProperty("app.server") + "/saygo/user_modify.php?email=minsu%40example.com",
                shadowOf((WebView) modify.findViewById(R.id.modi_webview)).getLastLoadedUrl());
    }

    /**
     * An HTML reply to the password check must give the same failure dialog as a wrong password.
     */
    @Test
    public void myInfoShowsTheFailureDialogForAnUnreadableReply() throws Exception {
        main = Screens.main(pen, "minsu@example.com");
        Activity check = drawer(R.id.behind_btn_info);
        errorPage(System.getProperty("app.server"));
        type(check, R.id.passcheck_pass_edit, "pass1234");
        check.findViewById(R.id.passcheck_submit_btn).performClick();
        assertTrue(Phone.until(() -> dialogWith(R.id.passfailepop_btn_ok)));
    }

    /**
     * A logged-in drawer shows the board button, and the board page loads its index. With history
     * present, the back key steps back once and reports the key handled, and the close button
     * finishes the screen.
     */
    @Test
    public void boardShowsTheBoardPageAndTheBackKeyGoesBackInItsHistory() throws Exception {
        main = Screens.main(pen, "minsu@example.com");
        assertEquals(View.VISIBLE, main.findViewById(R.id.behind_btn_board).getVisibility());
        main.findViewById(R.id.behind_btn_board).performClick();
        Activity board = open(main);
        WebView web = board.findViewById(R.id.board_webview);
        assertEquals("http://" + System.getProperty("app.server") + "/saygo/saygo_board_index.php", shadowOf(web).getLastLoadedUrl());
        // Faking history makes the back key expected to go back in the page instead of closing the
        // screen.
        shadowOf(web).setCanGoBack(true);
        assertTrue(board.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        board.findViewById(R.id.board_close_btn).performClick();
        assertTrue(board.isFinishing());
    }

    /**
     * The first start opens TutorialActivity, and its save button finishes it. After tearDown, a
     * fresh main screen must start nothing, so the choice has been stored.
     */
    @Test
    public void tutorialShowsAtStartUntilDontShowAgain() throws Exception {
        main = Screens.main(pen, null);
        Activity tutorial = open(main);
        assertTrue(tutorial instanceof TutorialActivity);
        tutorial.findViewById(R.id.tutorial_save_btn).performClick();
        assertTrue(tutorial.isFinishing());
        Phone.tearDown();
        main = Screens.main(pen, null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
