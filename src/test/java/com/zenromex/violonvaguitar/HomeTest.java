/*
 * Checks what HomeActivity does at start-up: it fills the category grid with a downloads cell plus
 * the served catalog, shows the first-use language dialog, and shows an update dialog driven by
 * stored settings. A last test scrolls the grid and checks each small cell's margins. Every test
 * sets its SharedManager flags before launching, because HomeActivity reads them when it is
 * created. A second launch within a test therefore sees the changed values.
 */
package com.zenromex.violonvaguitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenromex.violonvaguitar.Activities.HomeActivity;
import com.zenromex.violonvaguitar.Activities.MyActivity;
import com.zenromex.violonvaguitar.Activities.PlayActivity;
import com.zenromex.violonvaguitar.Activities.PlayListActivity;
import com.zenromex.violonvaguitar.Dialogs.AutoUpdateDialog;
import com.zenromex.violonvaguitar.Dialogs.LanguageDialog;
import com.zenromex.violonvaguitar.Entities.Category;
import com.zenromex.violonvaguitar.Utils.AdMobManager;
import com.zenromex.violonvaguitar.Utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

public class HomeTest extends Hosted {

    /**
     * Uses Hosted.launch and keeps no controller, since no test here needs the instance that
     * replaces a recreated screen.
     */
    private HomeActivity home() {
        return launch(HomeActivity.class, new Intent(app, HomeActivity.class));
    }

    /**
     * Builds the settings JSON that Utils.parse_ad_json reads: AdMob off and an autoUpdate block
     * whose version code also fills the dialog title, e.g. settings(9) gives "Version 9 is out".
     */
    private static String settings(int versionCode) {
        return "{\"is_google_admob\":false,\"autoUpdate\":{\"auto_update_version_code\":" + versionCode
                + ",\"dialog_title\":\"Version " + versionCode + " is out\"}}";
    }

    @Test
    public void gridShowsDownloadsThenCatalogAndTapOpensTheCategory() throws Exception {
        // The same flags as the margin test: the first-use language dialog is kept away so the
        // grid is not covered.
        shared().setValidationValue(true);
        shared().setStateShowDialogLang(true);
        // Hosted's setup clears this static manager, so the test supplies one before the taps.
        MyActivity.adMobManager = AdMobManager.getInstance(app);
        HomeActivity activity = home();
        RecyclerView grid = activity.findViewById(R.id.mRecycler_category);
        // The catalog loads asynchronously, so the test waits up to 10 s for five items (the
        // downloads cell plus four categories). It also waits for five bound child views, so that
        // findViewHolderForAdapterPosition returns a holder for each.
        assertTrue(Host.idleUntil(() -> grid.getAdapter().getItemCount() == 5 && grid.getChildCount() == 5, 10000));
        String[] names = {app.getString(R.string.my_downloded), "Violin", "Guitar", "Cello", "Random"};
        for (int i = 0; i < names.length; i++) {
            RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(i);
            assertEquals(names[i], ((TextView) holder.itemView.findViewById(R.id.mTitle_category)).getText().toString());
        }
        // Asked again in any order, each cell keeps its type: small, big, big, small, small.
        int[] types = {1, 0, 0, 1, 1};
        for (int i = types.length - 1; i >= 0; i--) assertEquals(types[i], grid.getAdapter().getItemViewType(i));

        // Position 1 is the first catalog category. Its tap starts PlayActivity with that Category
        // as a serializable extra carrying id "1" and name "Violin".
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        Category category = (Category) play.getSerializableExtra("category");
        assertEquals("1", category.getId());
        assertEquals("Violin", category.getName());

        // Position 0, the downloads cell, opens PlayListActivity, and no other intent is queued
        // behind it.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(PlayListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firstUseAsksForALanguageAndSavingNothingShowsAToast() {
        home();
        // The language flag is left unset here, so the first-use dialog is what shows.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LanguageDialog);
        // Saving with no language chosen leaves the dialog up and raises the toast_language toast;
        // isShowDialogLang already reads false afterwards.
        dialog.findViewById(R.id.layout_save_lang_dialog).performClick();
        assertEquals(app.getString(R.string.toast_language), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(shared().isShowDialogLang());
    }

    @Test
    public void newerVersionInStoredSettingsShowsTheUpdateDialogThatOpensTheStore() {
        shared().setStateShowDialogLang(true);
        // With version code 8 no dialog shows, and with 9 the AutoUpdateDialog does, so 9 counts
        // as newer than the running app and 8 does not.
        shared().set_ad_object(Utils.parse_ad_json(settings(8)));
        home();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // Second launch in the same test; ShadowDialog keeps the earlier dialogs, so
        // getLatestDialog returns the one from this launch.
        shared().set_ad_object(Utils.parse_ad_json(settings(9)));
        home();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AutoUpdateDialog);
        assertEquals("Version 9 is out", ((TextView) dialog.findViewById(R.id.title_auto_update)).getText().toString());
        // The dialog can be cancelled, and its force button still opens the store and dismisses
        // it.
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.lUpdate_force).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zenromex.violonvaguitar", store.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void scrolledGridCellsKeepTheMarginSideOfTheirPosition() throws Exception {
        // Sixteen categories sharing one thumbnail, which with the downloads cell give 17 items,
        // enough to scroll.
        StringBuilder cats = new StringBuilder("[");
        for (int i = 1; i <= 16; i++) cats.append(i > 1 ? "," : "").append("{\"id\":\"").append(i).append("\",\"name\":\"C").append(i).append("\",\"thumbnail\":\"cats/c1.png\"}");
        setData("catalog/categories.json", cats.append("]").toString());
        shared().setValidationValue(true);
        shared().setStateShowDialogLang(true);
        RecyclerView grid = home().findViewById(R.id.mRecycler_category);
        assertTrue(Host.idleUntil(() -> grid.getAdapter().getItemCount() == 17, 10000));
        // Scrolling down, up and down again recycles cells and rebinds them at new positions, so
        // the margins checked are set at bind time rather than only at the first layout.
        for (int dy : new int[] {400, 400, -400, 400}) {
            grid.scrollBy(0, dy);
            idle(300);
        }
        // The resource dimension in pixels, cut to an int as layout params hold it.
        int margin = (int) app.getResources().getDimension(R.dimen.category_margin);
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder cell = grid.getChildViewHolder(grid.getChildAt(i));
            // Only small cells (view type 1) get side margins in this check; big cells are
            // skipped.
            if (cell.getItemViewType() != 1) continue;
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cell.itemView.getLayoutParams();
            // Pairs of positions alternate sides: 0–1 get the right margin, 2–3 the left, and 4–5
            // the right again; e.g. position 6 gives 6/2=3, and 3%2=1, so its margin is on the
            // left.
            boolean right = cell.getAdapterPosition() / 2 % 2 == 0;
            assertEquals(right ? margin : 0, lp.rightMargin);
            assertEquals(right ? 0 : margin, lp.leftMargin);
        }
    }
}
