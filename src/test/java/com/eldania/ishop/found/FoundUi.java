package com.eldania.ishop.found;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldania.ishop.R;
import com.eldania.ishop.TestSupport;
import com.eldania.ishop.activity.ActivityMainHost;
import com.eldania.ishop.activity.ActivityPickAlbum;
import com.eldania.ishop.activity.found.ActivityNewFound;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** What the found tests share: reading and tapping the screens, the album's pictures, results. */
final class FoundUi {
    private FoundUi() {
    }

    /**
     * Builds a screen the way the system starts it. Frames (layout, and with it a list's automatic
     * refresh) wait for TestSupport to let clock pass: setup() idles the main looper, which never
     * returns while a refresh animation runs.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps the host's 发现 tab; returns the Found page's feed container once the page is up. */
    static ViewGroup foundTab(ActivityMainHost host) {
        host.findViewById(R.id.tabFind).performClick();
        return (ViewGroup) shown(host.getWindow().getDecorView(), R.id.frContainer, FrameLayout.class);
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out, null);
        return out;
    }

    /** The visible view under root showing exactly this text (waits for it). */
    static View text(View root, String text) {
        View[] found = new View[1];
        TestSupport.waitFor("\"" + text + "\" shown", () -> (found[0] = collect(root, null, text)) != null);
        return found[0];
    }

    /** The visible view with this id and of this class (ids repeat across the host's pages); waits for it. */
    static View shown(View root, int id, Class<?> cls) {
        View[] found = new View[1];
        TestSupport.waitFor("view " + id + " shown", () -> (found[0] = find(root, id, cls)) != null);
        return found[0];
    }

    private static View find(View root, int id, Class<?> cls) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id && cls.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), id, cls);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The visible row (a direct child of a list) that shows this text; waits for it. */
    static View row(ViewGroup list, String text) {
        View v = text(list, text);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    static void tapRow(ViewGroup list, String text) {
        row(list, text).performClick();
    }

    private static View collect(View view, List<String> out, String wanted) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String t = ((TextView) view).getText().toString().trim();
            if (t.equals(wanted)) {
                return view;
            }
            if (out != null && !t.isEmpty()) {
                out.add(t);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = collect(g.getChildAt(i), out, wanted);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    static void waitToast(String text) {
        TestSupport.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The activity the screen started for a result, checked to be of that class. */
    static ShadowActivity.IntentForResult started(Activity from, Class<?> cls) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null || !next.intent.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to be started");
        }
        return next;
    }

    /** Hands the result a finished activity set back to the one that started it. */
    static void returnResult(Activity done, Activity to, ShadowActivity.IntentForResult started) {
        ShadowActivity s = shadowOf(done);
        if (!done.isFinishing()) {
            throw new AssertionError(done.getClass().getSimpleName() + " did not finish");
        }
        shadowOf(to).receiveResult(started.intent, s.getResultCode(), s.getResultIntent());
    }

    /** A w x h JPEG on disk. */
    static String picture(File dir, String name, int w, int h) throws IOException {
        File f = new File(dir, name + ".jpg");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    /** A w x h JPEG on disk, put into the media store under the album (bucket) name. */
    static String picture(File dir, String name, String album, int w, int h) throws IOException {
        File f = new File(picture(dir, name, w, h));
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        v.put(MediaStore.Images.Media.BUCKET_ID, String.valueOf(album.hashCode()));
        v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, album);
        v.put(MediaStore.Images.Media.WIDTH, w);
        v.put(MediaStore.Images.Media.HEIGHT, h);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, f.lastModified() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f.getAbsolutePath();
    }

    /**
     * On the new-share screen: taps the add tile and gets the pictures back as the album picker
     * returns them to its caller (a "list" of paths).
     */
    static void pick(ActivityNewFound share, List<String> pictures) {
        shown(share.findViewById(R.id.recyclerView), R.id.addImage, ImageView.class).performClick();
        ShadowActivity.IntentForResult album = started(share, ActivityPickAlbum.class);
        ArrayList<String> list = new ArrayList<>(pictures);
        shadowOf(share).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("list", list));
    }

    /**
     * On the new-share screen: types title and content, adds the pictures, picks the category,
     * publishes and waits for the message the screen shows (on success it then closes).
     */
    static void publish(ActivityNewFound share, String title, String category, String done, String... pictures) {
        ((EditText) share.findViewById(R.id.share_title)).setText(title);
        ((EditText) share.findViewById(R.id.shareContent)).setText("轻便好用");
        if (pictures.length > 0) {
            pick(share, Arrays.asList(pictures));
        }
        tapRow(share.findViewById(R.id.recyclerCate), category);
        share.findViewById(R.id.ic_publish).performClick();
        waitToast(done);
    }
}
