/*
 * Robolectric tests of MainActivity's third page, MeFragment, and the panels it opens: the profile
 * with its avatar and blur, editing info and the avatar through pick and crop, feedback with image
 * uploads, web pages and the settings cache, password change and log out, and lifecycle cases
 * where an answer arrives late. Every test starts with me(), which signs in through Host, opens
 * the page from the menu popup, and stores main and page in fields that the other helpers read.
 * run drives the main looper in real time, so network answers and timers land as on a device. api
 * checks state on the backend directly over HttpURLConnection with the stored token. Native
 * graphics mode gives bitmaps real pixels for the colour checks.
 */
package com.app.ral.me;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.devlib.base.RightDialogFragment;
import com.app.devlib.common.WebContentActivity;
import com.app.devlib.util.SharedPrefUtils;
import com.app.ral.Host;
import com.app.ral.MainActivity;
import com.app.ral.R;
import com.app.ral.login.LoginActivity;
import com.app.ral.views.SelectPicDialog;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.cl.picture_selector.ImagePickerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8, "Me": MainActivity's third page and the panels it opens, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeFragmentTest {
    /**
     * Base URL for the direct backend calls made by api and login.
     */
    private static final String API = "https://app.homehub.example/system/";
    /**
     * Set by me() and used by every helper, so me() must be called first in each test.
     */
    private Activity main;
    /**
     * The MeFragment found by me(). panel() and closeNow() look through its child fragments.
     */
    private MeFragment page;
    /**
     * True only while me() waits for the page; run then draws the window each frame.
     */
    private boolean drawing;

    @Before
    public void setUp() {
        Host.setUp();
    }

    @Test
    public void profileShowsAvatarOverItsBlurNicknameAndPhone() throws Exception {
        View me = me("13800138000", "123456");
        JSONObject p = api("user/profile", null).getJSONObject("data");
        assertEquals(p.getString("userNickname"), text(me, R.id.username_tv));
        assertEquals("13800138000", text(me, R.id.phone_tv));
        Bitmap served = BitmapFactory.decodeStream(new URL(p.getString("avatar")).openStream());
        Bitmap avatar = bitmap(me, R.id.avatar_imgview), blurred = bitmap(me, R.id.bg_avatar_imgview);
        assertEquals(served.getWidth(), avatar.getWidth());
        assertEquals(served.getHeight(), avatar.getHeight());
        // The blurred copy is a quarter of the avatar's width with integer division, so a 300-wide
        // avatar gives 75.
        assertEquals(avatar.getWidth() / 4, blurred.getWidth());
        // The centre colours are compared with close, which allows less than 12 per channel.
        assertTrue(close(served.getPixel(served.getWidth() / 2, served.getHeight() / 2), blurred.getPixel(blurred.getWidth() / 2, blurred.getHeight() / 2)));
    }

    @Test
    public void editInfoUploadsCroppedAvatarAndSavesNicknameAndAddress() throws Exception {
        View me = me("13800138000", "123456");
        JSONObject before = api("user/profile", null).getJSONObject("data");
        me.findViewById(R.id.editinfo_btn).performClick();
        View edit = open(EditInfoActivity.class);
        run(() -> text(edit, R.id.nickname_edittext).length() > 0, 5000);
        assertEquals(before.getString("userNickname"), text(edit, R.id.nickname_edittext));
        assertEquals(before.getString("address"), text(edit, R.id.address_edittext));

        // Avatar, twice: gallery through SelectPicDialog, then the system crop, both answered as
        // their apps do; the preview shows each crop.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Low eight bits of the clock, 0 to 255. This varies the green channel between runs, so an
        // avatar left on the server by an earlier run is unlikely to match.
        int tint = (int) (System.nanoTime() & 0xff);
        // The two colours differ by 160 in red and in blue, so the second crop is told apart from
        // the first.
        int[] colors = {Color.rgb(40, tint, 200), Color.rgb(200, tint, 40)};
        for (int color : colors) {
            edit.findViewById(R.id.avatar_imgview).performClick();
            Dialog choose = ShadowDialog.getLatestDialog();
            assertTrue(choose instanceof SelectPicDialog && choose.isShowing());
            choose.findViewById(R.id.pick_photo_tv).performClick();
            // Choosing a source dismisses the dialog before the gallery is asked for.
            assertFalse(choose.isShowing());
            ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            File picked = image(new File(main.getCacheDir(), "gallery.png"), 640, 480, Color.BLUE);
            // Answers the pick request as a gallery app would; the app then starts the crop
            // request read on the next line.
            shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
            assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
            assertEquals(Uri.fromFile(picked), crop.intent.getData());
            // Writes the crop into the output URI the app named in EXTRA_OUTPUT, as a crop app
            // does.
            try (OutputStream out = main.getContentResolver().openOutputStream(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                solid(300, 300, color).compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            // Both rounds toast the same success text. Resetting makes the wait below see this
            // round's toast.
            ShadowToast.reset();
            shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);
            run(() -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()), 5000);
            // Waits until the preview holds a bitmap whose centre matches this round's colour.
            run(() -> ((ImageView) edit.findViewById(R.id.avatar_imgview)).getDrawable() instanceof BitmapDrawable
                    && close(color, center(bitmap(edit, R.id.avatar_imgview))), 3000);
            assertTrue(close(color, center(bitmap(edit, R.id.avatar_imgview))));
        }
        // The avatar left on the server is the last crop's colour.
        int color = colors[1];
        String avatarUrl = api("user/profile", null).getJSONObject("data").getString("avatar");
        assertNotEquals(before.getString("avatar"), avatarUrl);
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(avatarUrl).openStream());
        assertEquals(300, uploaded.getWidth());
        assertTrue(close(color, uploaded.getPixel(150, 150)));
        // The page's 300-wide avatar gives a 75-wide blur, so (37, 37) is near its centre. Waits
        // for the page to reload the new avatar.
        run(() -> bitmap(me, R.id.bg_avatar_imgview).getWidth() > 37 && close(color, bitmap(me, R.id.bg_avatar_imgview).getPixel(37, 37)), 5000);
        assertEquals(300, bitmap(me, R.id.avatar_imgview).getWidth());
        assertTrue(close(color, bitmap(me, R.id.avatar_imgview).getPixel(150, 150)));

        // Nickname is required; then nickname and address are saved and the page shows the new name.
        EditText nick = edit.findViewById(R.id.nickname_edittext), address = edit.findViewById(R.id.address_edittext);
        // An empty nickname is refused before anything is sent; the hint toast is there at once.
        nick.setText("");
        edit.findViewById(R.id.commit_tv).performClick();
        assertEquals(main.getString(R.string.nick_name_hint), ShadowToast.getTextOfLatestToast());
        // Picks whichever value differs from the current one, so the save always changes the
        // server's profile even after earlier runs.
        String newNick = before.getString("userNickname").equals("张先生") ? "张小明" : "张先生";
        String newAddress = before.getString("address").endsWith("1号") ? "上海市徐汇区2号" : "上海市徐汇区1号";
        nick.setText(newNick);
        address.setText(newAddress);
        edit.findViewById(R.id.commit_tv).performClick();
        // Saving closes the panel. closed waits for that before the toast and server are checked.
        closed();
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        JSONObject after = api("user/profile", null).getJSONObject("data");
        assertEquals(newNick, after.getString("userNickname"));
        assertEquals(newAddress, after.getString("address"));
        run(() -> newNick.equals(text(me, R.id.username_tv)), 5000);
        assertEquals(newNick, text(me, R.id.username_tv));
    }

    @Test
    public void feedbackWithTwoPickedImagesIsCompressedUploadedAndCommitted() throws Exception {
        View me = me("13800138000", "123456");
        me.findViewById(R.id.feedback_tv).performClick();
        View fb = open(FeedBackActivity.class);
        EditText phone = fb.findViewById(R.id.feedback_phone_edittext), content = fb.findViewById(R.id.feedback_edittext);
        View commit = fb.findViewById(R.id.commit_btn);

        // Checks before anything is sent: the phone first, then the text.
        phone.setText("1380013");
        // Seven digits fail the phone check.
        commit.performClick();
        assertEquals(main.getString(R.string.unvalid_phone), ShadowToast.getTextOfLatestToast());
        phone.setText("13800138000");
        commit.performClick();
        assertEquals(main.getString(R.string.empty_feedback_text), ShadowToast.getTextOfLatestToast());
        content.setText("客厅温度调节偶尔没有反应");

        // Two images chosen in the picker that the add tile opens.
        RecyclerView images = fb.findViewById(R.id.images_listview);
        // Gives the list an exact size so it creates its children. Child 0 is the tile that opens
        // the picker.
        layout(images);
        images.getChildAt(0).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // 2002 is the picker's request code; the last test feeds results under it directly.
        assertEquals(2002, picker.requestCode);
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(image(new File(main.getCacheDir(), "shot1.png"), 800, 600, Color.RED).getPath());
        chosen.add(image(new File(main.getCacheDir(), "shot2.png"), 600, 400, Color.GREEN).getPath());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectItems", chosen));
        layout(images);
        // Three items: the two picked images and the add tile.
        assertEquals(3, images.getAdapter().getItemCount());

        // Kept now, because once the commit closes the panel, panel() returns null.
        FeedBackActivity feedback = (FeedBackActivity) panel();
        commit.performClick();
        closed();
        assertEquals(main.getString(R.string.commit_ok), ShadowToast.getTextOfLatestToast());
        // The backend accepted the commit, whose attachIds must name its uploads: here the two
        // images, each sent as a JPEG of the picked size.
        Field urls = FeedBackActivity.class.getDeclaredField("imgUrls");
        urls.setAccessible(true);
        List<String> ids = new ArrayList<>((List<String>) urls.get(feedback));
        assertEquals(2, ids.size());
        List<Integer> widths = new ArrayList<>();
        for (String id : ids) {
            byte[] jpeg = new URL("https://app.homehub.example/files/upload/" + id).openStream().readAllBytes();
            // Every JPEG starts with the bytes FF D8.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
            widths.add(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        }
        // Widths 800 and 600 show each image was uploaded at its picked size.
        assertTrue(widths.contains(800) && widths.contains(600));
    }

    @Test
    public void aboutHelpAndIntroPagesOpenInTheWebPanelAndCacheClears() throws Exception {
        View me = me("13800138000", "123456");
        me.findViewById(R.id.aboutus_tv).performClick();
        View web = open(WebContentActivity.class);
        assertEquals("https://app.homehub.example/pages/about.html", url());
        web.findViewById(R.id.close_btn).performClick();
        closed();

        // Creates a 3 MiB file, 3,145,728 bytes, so the cache label should read 3.xxMB.
        File junk = new File(main.getCacheDir(), "junk.bin");
        try (RandomAccessFile f = new RandomAccessFile(junk, "rw")) {
            f.setLength(3 * 1024 * 1024);
        }
        me.findViewById(R.id.setting_tv).performClick();
        View settings = open(SettingActivity.class);
        assertTrue(text(settings, R.id.cache_tv), text(settings, R.id.cache_tv).matches("3\\.\\d\\dMB"));
        // Clearing deletes the file and resets the label before the click returns.
        settings.findViewById(R.id.clearcache_layout).performClick();
        assertFalse(junk.exists());
        assertEquals("0B", text(settings, R.id.cache_tv));

        settings.findViewById(R.id.help_tv).performClick();
        View back = open(WebContentActivity.class).findViewById(R.id.back_btn);
        assertEquals("https://app.homehub.example/pages/help.html", url());
        // The help page opened from settings shows a back button, which returns to
        // SettingActivity.
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        open(SettingActivity.class).findViewById(R.id.functiondesc_tv).performClick();
        open(WebContentActivity.class);
        assertEquals("https://app.homehub.example/pages/intro.html", url());
        // This page is closed with its own close button rather than the back button.
        panel().getView().findViewById(R.id.close_btn).performClick();
        closed();

        // In local (serial) mode the web pages are refused.
        SharedPrefUtils.saveBooleanData(main, "switch_serial", true);
        me.findViewById(R.id.aboutus_tv).performClick();
        // A condition that never holds just runs the looper for the full 300 ms.
        run(() -> false, 300);
        assertEquals("该功能需联网模式", ShadowToast.getTextOfLatestToast());
        assertNull(panel());
    }

    @Test
    public void changePasswordWithItsChecksThenLogOut() throws Exception {
        String phone = "13700137000", old = "137137", changed = "731731";
        View me = me(phone, old);
        me.findViewById(R.id.setting_tv).performClick();
        open(SettingActivity.class).findViewById(R.id.modifypwd_tv).performClick();
        View form = open(ModifyPwdActivity.class);
        // A wait of 0 still idles the looper once, because run is a do-while. That is enough for
        // the local checks; server answers get 3000 ms.
        assertEquals("请输入6-12位密码", submit(form, old, "12345", "12345", 0));
        assertEquals("两次输入的新密码不一致", submit(form, old, changed, changed + "0", 0));
        assertEquals("原密码错误", submit(form, "000000", changed, changed, 3000));
        assertEquals("密码修改成功", submit(form, old, changed, changed, 3000));
        closed();
        // After the change, the server refuses the old password with 500 and accepts the new one
        // with 0.
        assertEquals(500, login(phone, old));
        assertEquals(0, login(phone, changed));
        // Sets the password back so the next run starts from the same account state.
        assertEquals(0, api("user/updatePwd", "{\"oldPassword\":\"" + changed + "\",\"newPassword\":\"" + old + "\"}").getInt("code"));

        // Log out asks first; cancelling stays signed in, confirming leaves for the login screen.
        me.findViewById(R.id.setting_tv).performClick();
        View settings = open(SettingActivity.class);
        settings.findViewById(R.id.logout_tv).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof ConfirmDialog && confirm.isShowing());
        assertEquals(main.getString(R.string.logout_confirm), ((TextView) confirm.findViewById(R.id.content_tv)).getText().toString());
        // The left button cancels. The activity keeps running and the token still works on the
        // server.
        confirm.findViewById(R.id.left_btn).performClick();
        assertFalse(main.isFinishing());
        String token = SharedPrefUtils.obtainData(main, "token", null);
        assertEquals(0, api("user/profile", null, token).getInt("code"));
        settings.findViewById(R.id.logout_tv).performClick();
        // The right button confirms the log out.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_btn).performClick();
        assertTrue(main.isFinishing());
        // One more second of Host.run reaches the login screen.
        assertTrue(Host.run(main, 1000) instanceof LoginActivity);
        assertNull(SharedPrefUtils.obtainData(main, "token", null));
        // The default true shows that false was actually stored.
        assertFalse(SharedPrefUtils.obtainBooleanData(main, "auto_login", true));
        // the server ended that session: loginOut carried its token
        assertEquals(401, api("user/profile", null, token).getInt("code"));
    }

    /** The page's view recreated keeps one update receiver; a profile answer after the page was left is dropped. */
    @Test
    public void profilePageRecreatedOrLeftBeforeItsAnswer() throws Exception {
        me("13800138000", "123456");
        // Detaching and attaching the page destroys and recreates its view, which registers the
        // receiver again.
        FragmentManager fm = page.getParentFragmentManager();
        fm.beginTransaction().detach(page).commitNow();
        fm.beginTransaction().attach(page).commitNow();
        // Reads LocalBroadcastManager's receiver map by reflection. One entry for page.receiver
        // means the recreated view did not add a second registration.
        Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        f.setAccessible(true);
        assertEquals(1, ((Map<?, List<?>>) f.get(LocalBroadcastManager.getInstance(main))).get(page.receiver).size());
        // Delivered synchronously, so the profile reload starts before the next line.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent(main.getPackageName() + ".update_userinfo"));
        // Lets real time pass so the request is under way before the page is removed.
        Thread.sleep(300);
        fm.beginTransaction().remove(page).commitNow();
        // Runs the looper while the answer arrives for a page that is gone. The test passes if
        // nothing throws.
        run(() -> false, 1000);
    }

    /** The edit panel closed while a new avatar uploads. */
    @Test
    public void editPanelClosedWhileTheAvatarUploads() throws Exception {
        me("13800138000", "123456").findViewById(R.id.editinfo_btn).performClick();
        View edit = open(EditInfoActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.avatar_imgview).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pick_photo_tv).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        File picked = image(new File(main.getCacheDir(), "gallery.png"), 64, 64, Color.BLUE);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        try (OutputStream out = main.getContentResolver().openOutputStream(crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            solid(64, 64, Color.RED).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // Delivers the crop, which starts the upload; the panel is then closed before the answer.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null);
        closeNow();
        run(() -> false, 1000);
    }

    /** A refused image upload commits nothing; the panel closed before a commit's answer. */
    @Test
    public void feedbackUploadRefusedThenPanelClosedEarly() throws Exception {
        me("13800138000", "123456").findViewById(R.id.feedback_tv).performClick();
        View fb = open(FeedBackActivity.class), commit = fb.findViewById(R.id.commit_btn);
        FeedBackActivity feedback = (FeedBackActivity) panel();
        ((EditText) fb.findViewById(R.id.feedback_phone_edittext)).setText("13800138000");
        ((EditText) fb.findViewById(R.id.feedback_edittext)).setText("新风噪音偏大");
        ArrayList<String> chosen = new ArrayList<>();
        chosen.add(image(new File(main.getCacheDir(), "shot3.png"), 400, 300, Color.RED).getPath());
        // Feeds the picker result directly under request code 2002, skipping the picker screen.
        feedback.onActivityResult(2002, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectItems", chosen));
        String token = SharedPrefUtils.obtainData(main, "token", null);
        // A token the server refuses makes the image upload fail.
        SharedPrefUtils.saveData(main, "token", "expired");
        commit.performClick();
        // The commit button is enabled again once the refused upload has been handled.
        run(commit::isEnabled, 5000);
        assertEquals(main.getString(R.string.commit_err), ShadowToast.getTextOfLatestToast());
        Field urls = FeedBackActivity.class.getDeclaredField("imgUrls");
        urls.setAccessible(true);
        // Nothing was committed, so no upload id was kept.
        assertTrue(((List<?>) urls.get(feedback)).isEmpty());

        SharedPrefUtils.saveData(main, "token", token);
        // Restores the token and clears the picked images, so the next commit sends no uploads.
        feedback.onActivityResult(2002, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selectItems", new ArrayList<>()));
        commit.performClick();
        // Cancels the latest dialog, then closes the panel before the commit's answer comes back.
        ShadowDialog.getLatestDialog().cancel();
        closeNow();
        run(() -> false, 1000);
    }

    // ---- helpers ----

    /** Closes the Me page's panel at once, as its close button does. */
    private void closeNow() {
        // The same broadcast and extra that the panel's close button sends.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent(RightDialogFragment.RIGHTDIALOGFRAGMENT_ACTION).putExtra("action", RightDialogFragment.ACTION_CLOSE));
        // Runs the pending removal, so the panel is gone when this returns.
        page.getChildFragmentManager().executePendingTransactions();
    }

    /** Signs in, opens the third page through the menu pop, and waits for the profile. */
    private View me(String phone, String password) throws Exception {
        // Host.signedIn returns the signed-in main activity.
        main = Host.signedIn(phone, password);
        main.findViewById(R.id.btn_menu).performClick();
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = pop.getContentView().findViewById(R.id.room_listview);
        layout(list);
        // The third row of the menu list, index 2, opens the Me page.
        list.getChildAt(2).findViewById(R.id.menu_tv).performClick();
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f instanceof MeFragment) page = (MeFragment) f;
        drawing = true;
        // Waits until MainActivity shows this page and the profile has filled in the phone.
        run(() -> ((MainActivity) main).fragment == page && text(page.getView(), R.id.phone_tv).equals(phone), 5000);
        drawing = false;
        assertEquals(phone, text(page.getView(), R.id.phone_tv));
        return page.getView();
    }

    /**
     * Runs the main looper in real time (as Host.run) until the condition holds or the time is up;
     * while the page is being reached it also draws the window each frame as a device does (the
     * pager's scroll runs in draw).
     */
    private void run(BooleanSupplier done, long millis) throws InterruptedException {
        View root = main.getWindow().getDecorView();
        // The decor view must already have a size, because createBitmap refuses a width or height
        // of zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        long last = System.currentTimeMillis(), end = last + millis;
        do {
            // Sleeps 10 ms, then advances the looper by the time that actually passed, which keeps
            // the looper's clock in step with answers arriving on other threads.
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            // Pager scrolling runs during draw, so without this the page would not be reached.
            if (drawing) root.draw(canvas);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** The page showing in the right-hand panel opened from the Me page, or null. */
    private Fragment panel() {
        // Looks for a RightDialogFragment child of the page whose dialog is showing, then returns
        // its first added, visible child that has a view.
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof RightDialogFragment && ((RightDialogFragment) f).getDialog() != null && ((RightDialogFragment) f).getDialog().isShowing()) {
                for (Fragment c : f.getChildFragmentManager().getFragments())
                    if (c.isAdded() && !c.isHidden() && c.getView() != null) return c;
            }
        }
        return null;
    }

    /** Waits for the panel to show a page of that class; returns the page's view. */
    private View open(Class<? extends Fragment> page) throws InterruptedException {
        // Waits up to 5 s for the panel to show a page of that class. The assertion message names
        // what is shown instead.
        run(() -> page.isInstance(panel()), 5000);
        assertTrue(String.valueOf(panel()), page.isInstance(panel()));
        return panel().getView();
    }

    private void closed() throws InterruptedException {
        run(() -> panel() == null, 5000);
        assertNull(panel());
    }

    private String url() {
        // Robolectric's shadow records the last URL the WebView loaded.
        return shadowOf((WebView) panel().getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private String submit(View form, String old, String pwd, String confirm, long wait) throws InterruptedException {
        ((EditText) form.findViewById(R.id.oldpwd_edittext)).setText(old);
        ((EditText) form.findViewById(R.id.newpwd_edittext)).setText(pwd);
        ((EditText) form.findViewById(R.id.confirm_newpwd_edittext)).setText(confirm);
        // Cleared so the wait stops only on this submit's toast. The returned text is null if none
        // came.
        ShadowToast.reset();
        form.findViewById(R.id.commit_btn).performClick();
        run(() -> ShadowToast.getTextOfLatestToast() != null, wait);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void layout(View v) {
        // An exact 1200 by 600 measure and layout makes a list create its child views outside a
        // window pass.
        v.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1200, 600);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Bitmap bitmap(View root, int id) {
        return ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
    }

    private static int center(Bitmap b) {
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static boolean close(int a, int b) {
        // Each channel must differ by less than 12, which allows for JPEG loss and the blur. For
        // example, rgb(40,100,200) against rgb(50,110,190) is close, but a red of 40 against 52 is
        // not.
        return Math.abs(Color.red(a) - Color.red(b)) < 12 && Math.abs(Color.green(a) - Color.green(b)) < 12 && Math.abs(Color.blue(a) - Color.blue(b)) < 12;
    }

    private static Bitmap solid(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    private static File image(File file, int w, int h, int color) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 keeps the solid colour and exact size for the picked files.
            solid(w, h, color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A call to the backend with the signed-in token (POST when a JSON body is given). */
    private JSONObject api(String path, String body) throws Exception {
        return api(path, body, SharedPrefUtils.obtainData(main, "token", null));
    }

    private JSONObject api(String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        // The token is sent as given; a null token becomes the text "Bearer null".
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            // Setting doOutput turns the request into a POST with the JSON body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException on HTTP statuses of 400 and up, so a result is only
        // returned for successful responses.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private int login(String phone, String password) throws Exception {
        // The body is built by concatenation, so phone and password must not contain quotes.
        return api("passport/login", "{\"username\":\"" + phone + "\",\"password\":\"" + password + "\"}").getInt("code");
    }
}
