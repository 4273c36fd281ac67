/*
 * Drives the main screen through the pen and the local server: each test launches MainActivity
 * through Screens.main, logged in or not, then either sends book and content codes as pen
 * notifications or opens the free, my-contents and in-app lists from the drawer buttons. It then
 * checks the toasts, views, downloaded pictures and player source that follow. The pen and main
 * fields come from the base class, and code() and the view helpers need main to be set first. A
 * test that switches account calls Phone.tearDown before it launches the next MainActivity, and
 * the base class closes whatever remains after each test.
 */
package net.quavavo.bookshelf.ble.server.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.IInAppBillingService;

import host.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContentsTest extends Screens {

    /**
     * Sends the code as a pen notification behind a fixed "10" prefix, then runs the main looper's
     * due tasks once. Results posted without a network wait, such as the login toast, can then be
     * read at once; answers that come from the server still need Phone.until.
     */
    private void code(String code) {
        pen.send("10" + code);
        Screens.idle(0);
    }

    private boolean shown(int view) {
        return main.findViewById(view).getVisibility() == View.VISIBLE;
    }

    /**
     * Polls for up to 15 seconds, because these toasts follow a server reply on the app's own
     * threads; it is false if the latest toast never matches.
     */
    private boolean toast(String text) throws InterruptedException {
        return Phone.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Gives the resource id that the ImageView's drawable was created from, as Robolectric records
     * it, so it can be compared with R.drawable values.
     */
    private int drawn(int view) {
        return shadowOf(((ImageView) main.findViewById(view)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Presses a drawer button, then starts through Phone.launch the activity that main asked for
     * with startActivityForResult, so that it is registered for teardown.
     */
    private Activity drawer(int button) throws Exception {
        main.findViewById(button).performClick();
        return Phone.launch(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    @Test
    public void bookCodeNeedsLoginAndAReleasedBook() throws Exception {
        // A null email writes no auto-login preference, so main opens logged out.
        main = Screens.main(pen, null);
        code("64204");
        assertEquals("먼저 로그인을 해주세요.", ShadowToast.getTextOfLatestToast());
        // Closes the logged-out MainActivity before a second one is launched with an account.
        Phone.tearDown();

        main = Screens.main(pen, "minsu@example.com");
        code("64220");
        assertEquals("아직 출시되지 않은 책입니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.bookfaile_img));
    }

    @Test
    public void freeBookShowsTitlePublisherThumbnailAndPlaysTheBookSound() throws Exception {
        main = Screens.main(pen, "minsu@example.com");
        code("64204");
        ImageView thumbnail = main.findViewById(R.id.thumnail_img);
        // The thumbnail is downloaded from the server, so the test waits until the ImageView holds
        // a bitmap at all.
        assertTrue(Phone.until(() -> thumbnail.getDrawable() instanceof BitmapDrawable));
        assertEquals(160, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getHeight());
        assertTrue(shown(R.id.thumnail_img));
        assertEquals("봄 이야기", ((TextView) main.findViewById(R.id.book_title)).getText().toString());
        assertEquals("책마을", ((TextView) main.findViewById(R.id.book_publisher)).getText().toString());
        // Compares the player's data source with the server URL of sound_64204.mp3, which is built
        // from the app.server property.
        assertTrue(Screens.playing("sound_64204.mp3"));
    }

    @Test
    public void paidBookOpensUntilItsExpiryAndAsksToBuyOtherwise() throws Exception {
        main = Screens.main(pen, "minsu@example.com");
        // The test polls until BOOK_CODE_NUM takes the code, because the book opens only after the
        // server answers.
        code("64214");
        assertTrue(Phone.until(() -> main.BOOK_CODE_NUM.equals("64214")));
        // 64216 is a paid book with no purchase for this account, so it gives the buy prompt
        // instead.
        code("64216");
        assertTrue(toast("컨텐츠를 구매해주세요"));
        Phone.tearDown();

        // The same book with an account whose purchase has expired gives an expiry toast, and
        // BOOK_CODE_NUM stays empty.
        main = Screens.main(pen, "younghee@example.com");
        code("64214");
        assertTrue(toast("컨텐츠 유효기간이 만료되었습니다"));
        assertEquals("", main.BOOK_CODE_NUM);
    }

    @Test
    public void contentCodesShowVideoSoundWithPictureSoundAnimationAndWebPage() throws Exception {
        main = Screens.main(pen, "minsu@example.com");
        // A content code sent before any book is open is refused with the book-failure image.
        code("00001");
        assertTrue(Phone.until(() -> shown(R.id.bookfaile_img)));

        // Content codes are looked up under the open book, so 64214 is opened first; each code
        // below then shows a different kind of content.
        code("64214");
        assertTrue(Phone.until(() -> main.BOOK_CODE_NUM.equals("64214")));
        code("00001");
        VideoView video = main.findViewById(R.id.content_videoview);
        assertTrue(Phone.until(() -> shown(R.id.content_videoview)));
        // Only the path suffix is checked, because Phone.setUp starts the server on port 0 and the
        // full URL therefore changes from run to run.
        assertTrue(shadowOf(video).getVideoPath().endsWith("/files/video_64214_1.mp4"));

        code("00002");
        ImageView picture = main.findViewById(R.id.sound_img);
        // The picture is also a download, so the test waits for a bitmap as well as for
        // visibility.
        assertTrue(Phone.until(() -> picture.getDrawable() instanceof BitmapDrawable && shown(R.id.sound_img)));
        assertTrue(Screens.playing("audio_64214_2a.mp3"));

        code("00003");
        assertTrue(Phone.until(() -> Screens.playing("audio_64214_3a.mp3")));
        assertTrue(((ImageView) main.findViewById(R.id.content_result)).getDrawable() instanceof AnimationDrawable);
        assertTrue(shown(R.id.content_result));

        code("00004");
        WebView web = main.findViewById(R.id.content_webview);
        assertTrue(Phone.until(() -> shown(R.id.content_webview)));
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/files/page.html"));

        code("00009");
        // Code 00009 sets content_result to a packaged drawable resource rather than to a
        // download.
        assertTrue(Phone.until(() -> drawn(R.id.content_result) == R.drawable.saygo_img03));
    }

    @Test
    public void freeContentsListTheFreeBooksTwoARow() throws Exception {
        main = Screens.main(pen, "minsu@example.com");
        Activity free = drawer(R.id.behind_btn_free);
        assertEquals("(minsu@example.com)", ((TextView) free.findViewById(R.id.free_email_text)).getText().toString());
        ListView list = free.findViewById(R.id.free_listview);
        // Robolectric does not lay out list rows by itself; populateItems creates the child views
        // so that getChildAt works.
        shadowOf(list).populateItems();
        // Two rows: 64204 and 64205 share the first row, and 64208 opens the second.
        assertEquals(2, list.getChildCount());
        assertEquals(R.drawable.con_list_64204, image(list.getChildAt(0), R.id.free_list_btn1));
        assertEquals(R.drawable.con_list_64205, image(list.getChildAt(0), R.id.free_list_btn2));
        assertEquals(R.drawable.con_list_64208, image(list.getChildAt(1), R.id.free_list_btn1));
    }

    private static int image(View row, int view) {
        return shadowOf(((ImageView) row.findViewById(view)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void myContentsListThePurchasesWithDatesAndPrice() throws Exception {
        main = Screens.main(pen, "minsu@example.com");
        Activity mine = drawer(R.id.behind_btn_mycontent);
        ListView list = mine.findViewById(R.id.mycontents_listview);
        // The purchase list comes from the server, so rows are populated only after the adapter
        // holds the one purchase; otherwise getChildAt(0) would find no row.
        assertTrue(Phone.until(() -> list.getAdapter().getCount() == 1));
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals(R.drawable.con_list_64214, image(row, R.id.mycontents_list_img));
        assertEquals("2026-01-02", ((TextView) row.findViewById(R.id.mycontents_list_purdatetext)).getText().toString());
        assertEquals("2099-12-31", ((TextView) row.findViewById(R.id.mycontents_list_exdatetext)).getText().toString());
        assertEquals("3,000원", ((TextView) row.findViewById(R.id.mycontents_list_pricetext)).getText().toString());

        // The all-contents button finishes this screen and moves to the in-app list.
        mine.findViewById(R.id.mycontents_allcontent_btn).performClick();
        assertTrue(mine.isFinishing());
        assertEquals(InappListActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myContentsWithoutPurchasesShowsTheEmptyText() throws Exception {
        // An account with no purchases; the empty text appears after the server's empty list
        // arrives.
        main = Screens.main(pen, "nobody@example.com");
        Activity mine = drawer(R.id.behind_btn_mycontent);
        assertTrue(Phone.until(() -> mine.findViewById(R.id.mycontents_emptytext).getVisibility() == View.VISIBLE));
    }

    /**
     * Shared start of the two purchase tests: it opens the in-app list from the drawer, opens the
     * first book's detail and checks that it shows 64214. The caller then presses buy on the
     * returned activity.
     */
    private Activity paidBookDetail() throws Exception {
        main = Screens.main(pen, "minsu@example.com");
        Activity paid = drawer(R.id.behind_btn_inapp);
        // Runs the main looper's due tasks, so that work the screen posted at start has run before
        // its list is populated.
        Screens.idle(0);
        ListView list = paid.findViewById(R.id.inapp_listview);
        shadowOf(list).populateItems();
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.inapp_list_btn1).performClick();
        assertEquals(View.VISIBLE, paid.findViewById(R.id.inapp_detail_view).getVisibility());
        assertEquals(R.drawable.con_list_64214,
                shadowOf(((ImageView) paid.findViewById(R.id.inapp_detail_imageview)).getDrawable()).getCreatedFromResId());
        return paid;
    }

    @Test
    public void paidContentsBuyIsRefusedByTheUnpaidBillingStandIn() throws Exception {
        // No billing binder is registered for Play's bind intent here, so pressing buy ends in the
        // refusal toast rather than in a purchase screen.
        Activity paid = paidBookDetail();
        paid.findViewById(R.id.inapp_detail_buy_btn).performClick();
        assertEquals("결제가 막혔습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paidContentsPurchaseOpensMyContents() throws Exception {
        // Play's billing bind intent; the binder registered for it is what bindService hands to
        // the app.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "Billing"), new IInAppBillingService.Stub() {
                    @Override
                    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                        Bundle buy = new Bundle();
                        buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                                new Intent(), PendingIntent.FLAG_IMMUTABLE));
                        return buy;
                    }
                });
        InappListActivity paid = (InappListActivity) paidBookDetail();
        paid.findViewById(R.id.inapp_detail_buy_btn).performClick();
        // Play's reply is delivered by calling onActivityResult directly with the in-app request
        // code. The developerPayload 64214 is the book code that the success toast reports.
        paid.onActivityResult(InAppBillingHelper.REQEUST_INAPP, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"inapp_64214\",\"developerPayload\":\"64214\"}"));
        assertEquals("구매에 성공하였습니다. 북코드 : 64214", ShadowToast.getTextOfLatestToast());
        // A successful purchase finishes the list and starts MyContentsActivity.
        assertTrue(paid.isFinishing());
        assertEquals(MyContentsActivity.class.getName(), shadowOf(paid).getNextStartedActivity().getComponent().getClassName());
    }
}
