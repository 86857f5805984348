/*
 * Walks the unlocked app through three bars: the gallery's folder bar, the selection bar after a
 * long press, and the viewer toolbar after a tap. It checks that every shown clickable control
 * fits. One stored picture gives the grid a single cell to press.
 */
package ru.dalvilix.safephotolite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

import ru.dalvilix.safephotolite.dao.DFile;
import ru.dalvilix.safephotolite.fragment.gallery_io.IOFragment;

/**
 * The bars on the host's default screen (320dp wide), measured as a device draws them: native
 * graphics for the whole class, which runs in a JVM of its own (one graphics mode per JVM).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarsTest {

    @Test
    public void everyBarControlShowsWholeOnA320dpScreen() throws Exception {
        // Unlocks with the PIN.
        Program app = Program.startUnlocked("1234");
        DFile a = app.activity.dfu.createFile(app.activity.dfu.getRoot().getFileId(), "a.jpg");
        // An 8 x 8 PNG stored as the root's only file, so the grid holds exactly one cell.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        app.activity.dfu.setFileBytes(a, png.toByteArray());
        IOFragment io = app.gallery();
        io.update();
        // The gallery loads asynchronously. The wait lasts until the grid has laid out its one
        // child, because getChildAt(0) is used below.
        Program.waitUntil(() -> io.x.items != null && io.x.items.size() == 1 && io.x.gridView.getChildCount() == 1);
        app.idle();
        // These controls must be showing: assertWhole skips hidden views, so a hidden control
        // would pass unchecked.
        for (int id : new int[] {R.id.dirs_level_up, R.id.dirs_updates, R.id.dirs_help, R.id.videoCamera}) {
            assertEquals(View.VISIBLE, app.activity.findViewById(id).getVisibility());
        }
        assertWhole(app.activity.findViewById(R.id.dirs_ll_sub));

        GridView grid = io.x.gridView;
        // Calling the grid's long-click listener directly stands in for a long press on the cell.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        app.idle();
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.selectRename).getVisibility());
        assertWhole(app.activity.findViewById(R.id.actionBarSelect));
        // Cancel leaves selection mode before the tap below.
        app.activity.findViewById(R.id.selectCancel).performClick();
        app.idle();

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The viewer's toolbar is created later, so the test waits until it can be found.
        Program.waitUntil(() -> app.activity.findViewById(R.id.wviewer_toolbar) != null);
        View toolbar = app.activity.findViewById(R.id.wviewer_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertWhole(toolbar);
    }

    /** Each shown control of the bar lies within the 320dp screen, with room for its whole word. */
    private static void assertWhole(View v) {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) assertWhole(((ViewGroup) v).getChildAt(i));
        } else if (v.isClickable()) {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            String name = v.getResources().getResourceEntryName(v.getId());
            // Pixel values are compared with 320, which holds as dp only where one pixel is one
            // dp.
            assertTrue(name, at[0] >= 0 && at[0] + v.getWidth() <= 320);
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                // measureText gives the width of the whole label on one line in the view's own
                // paint. Together with the paddings it must fit inside the view, so a truncated or
                // wrapped label fails.
                float word = t.getPaint().measureText(t.getText().toString());
                assertTrue(name, word + t.getPaddingLeft() + t.getPaddingRight() <= v.getWidth());
            }
        }
    }
}
