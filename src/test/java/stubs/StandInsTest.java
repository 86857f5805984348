package stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.github.florent37.inlineactivityresult.InlineActivityResult;
import com.github.florent37.inlineactivityresult.Result;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.gowtham.library.utils.TrimVideo;
import com.gowtham.library.utils.TrimVideoActivity;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import net.sourceforge.ralsario.EventBus.PictureTakenEvent;
import net.sourceforge.ralsario.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandInsTest {

    @Test
    public void remoteConfigReturnsDefaultsAndFetchFails() {
        Map<String, Object> d = new HashMap<>();
        d.put("s", "text");
        d.put("b", true);
        d.put("n", 100);
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        rc.setDefaultsAsync(d);
        AtomicReference<Boolean> ok = new AtomicReference<>();
        rc.fetch(3600).addOnCompleteListener(task -> ok.set(task.isSuccessful()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, ok.get());
        assertEquals("text", rc.getString("s"));
        assertTrue(rc.getBoolean("b"));
        assertEquals(100, rc.getLong("n"));
        assertFalse(rc.getBoolean("missing"));
        assertEquals("", rc.getString("missing"));
    }

    @Test
    public void cropViewRotatesTheImage() {
        CropImageView v = new CropImageView(RuntimeEnvironment.getApplication(), null);
        int[] px = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff000000, 0xff808080};
        v.setImageBitmap(Bitmap.createBitmap(px, 3, 2, Bitmap.Config.ARGB_8888));
        assertEquals(3, v.getCroppedImage().getWidth());
        v.rotateImage(90);
        Bitmap r = v.getCroppedImage();
        assertEquals(2, r.getWidth());
        assertEquals(3, r.getHeight());
        // clockwise: the bottom-left pixel comes to the top-left
        assertEquals(0xffffffff, r.getPixel(0, 0));
        assertEquals(0xffff0000, r.getPixel(1, 0));
        assertEquals(0xff808080, r.getPixel(0, 2));
        v.rotateImage(90);
        v.rotateImage(90);
        v.rotateImage(90);
        assertEquals(0xffff0000, v.getCroppedImage().getPixel(0, 0));
        assertEquals(3, v.getCroppedImage().getWidth());
    }

    @Test
    public void bannerLoadReportsFailure() {
        BannerAdView v = new BannerAdView(RuntimeEnvironment.getApplication(), null);
        v.setAdSize(AdSize.BANNER_320x50);
        AtomicReference<AdRequestError> err = new AtomicReference<>();
        v.setBannerAdEventListener(new BannerAdEventListener() {
            public void onAdLoaded() { throw new AssertionError(); }
            public void onAdFailedToLoad(AdRequestError error) { err.set(error); }
            public void onAdClicked() { }
            public void onLeftApplication() { }
            public void onReturnedToApplication() { }
            public void onImpression(ImpressionData impressionData) { }
        });
        v.loadAd(new AdRequest.Builder().build());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(err.get());
    }

    @Test
    public void inlineActivityResultHandsOnTheResult() {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity a = c.get();
        AtomicReference<Result> ok = new AtomicReference<>();
        AtomicReference<Result> fail = new AtomicReference<>();
        new InlineActivityResult(a)
                .startForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
                .onSuccess(ok::set)
                .onFail(fail::set);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity sa = shadowOf(a);
        ShadowActivity.IntentForResult started = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started.intent.getAction());
        Uri tree = Uri.parse("content://x/tree/1");
        sa.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(tree));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(tree, ok.get().getData().getData());
        assertNull(fail.get());
        assertEquals(0, a.getSupportFragmentManager().getFragments().size());

        new InlineActivityResult(a)
                .startForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE))
                .onSuccess(ok::set)
                .onFail(fail::set);
        shadowOf(Looper.getMainLooper()).idle();
        started = sa.getNextStartedActivityForResult();
        sa.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(fail.get());
    }

    public static class Catcher {
        PictureTakenEvent event;

        @Subscribe
        public void on(PictureTakenEvent e) {
            event = e;
        }
    }

    @Test
    public void cameraWritesPicturePostsEventAndReturnsOk() {
        Catcher catcher = new Catcher();
        EventBus.getDefault().register(catcher);
        try {
            Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("galleryDirPathDFileId", 42L)
                    .putExtra("storage", "/x")
                    .putExtra("storageIsExternalRemovable", false);
            MainActivity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
            assertTrue(a.isFinishing());
            assertNotNull(catcher.event);
            assertEquals(42L, catcher.event.galleryDirPathDFileId);
            File f = new File(catcher.event.path);
            assertEquals(new File(a.getCacheDir(), "vs_camera"), f.getParentFile());
            Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
            assertNotNull(b);
            assertEquals(320, b.getWidth());
            assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("preference_play_sound_crypt_end", true));
        } finally {
            EventBus.getDefault().unregister(catcher);
        }
    }

    @Test
    public void trimmerHandsBackTheWholeVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File video = new File(app.getCacheDir(), "v.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{1, 2, 3});
        }
        Intent i = new Intent(app, TrimVideoActivity.class).putExtra("trim_video_uri", Uri.fromFile(video).toString());
        TrimVideoActivity a = Robolectric.buildActivity(TrimVideoActivity.class, i).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(video.getAbsolutePath(), TrimVideo.getTrimmedVideoPath(shadowOf(a).getResultIntent()));
    }
}
