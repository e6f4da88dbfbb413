package wellefen.pack.lang.en_US;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import dictionary.DictionaryTestSupport;
import dictionary.UserDB;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
    private UserDB db;

    @Before
    public void setUp() throws Exception {
        Field instance = Class.forName("dictionary.UserDB$DatabaseHelper").getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        db = new UserDB(RuntimeEnvironment.getApplication());
        DictionaryTestSupport.load(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent.setClassName("wellefen.pack.lang.en_US", screen.getName()))
                .setup().visible().get();
        idle();
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView rv = find(activity.getWindow().getDecorView(), RecyclerView.class);
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 3000);
        return rv;
    }

    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** The words the list shows, top to bottom. */
    private static List<String> rows(Activity activity) {
        RecyclerView rv = list(activity);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            words.add(((TextView) rv.getChildAt(i).findViewById(R.id.O)).getText().toString());
        return words;
    }

    private static View row(Activity activity, String word) {
        RecyclerView rv = list(activity);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (((TextView) rv.getChildAt(i).findViewById(R.id.O)).getText().toString().equals(word))
                return rv.getChildAt(i);
        throw new AssertionError("no row " + word);
    }

    private static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    private static void sort(FragmentActivity activity, int sortItem, boolean byName, boolean reverse) {
        menu(activity, sortItem);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sort_dialog")).requireView();
        ((android.widget.CompoundButton) view.findViewById(byName ? R.id.b : R.id.Z0)).setChecked(true);
        ((android.widget.CompoundButton) view.findViewById(R.id.H0)).setChecked(reverse);
        view.findViewById(R.id.y0).performClick();
        idle();
    }

    private static void confirm(FragmentActivity activity, String tag) {
        ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void historySortsDeletesAndOpensAWord() {
        db.insertHistory("en_US|zebra", 100);
        db.insertHistory("en_US|Émile", 300);
        db.insertHistory("en_US|emu", 200);
        db.insertHistory("en_US|Emu", 400);
        SelectHistory activity = start(SelectHistory.class, new Intent());
        assertEquals(Arrays.asList("Emu", "Émile", "emu", "zebra"), rows(activity));
        sort(activity, R.id.action_sort, true, false);
        assertEquals(Arrays.asList("emu", "Emu", "Émile", "zebra"), rows(activity));
        sort(activity, R.id.action_sort, true, true);
        assertEquals(Arrays.asList("zebra", "Émile", "Emu", "emu"), rows(activity));
        sort(activity, R.id.action_sort, false, true);
        assertEquals(Arrays.asList("zebra", "emu", "Émile", "Emu"), rows(activity));

        row(activity, "emu").findViewById(R.id.r).performClick();
        row(activity, "zebra").findViewById(R.id.r).performClick();
        menu(activity, R.id.action_delete_selected);
        assertEquals(Arrays.asList("Émile", "Emu"), rows(activity));
        assertEquals(Arrays.asList("en_US|Emu", "en_US|Émile"), db.getHistory(false));

        row(activity, "Emu").performClick();
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("Emu", search.getStringExtra("query"));

        menu(activity, R.id.action_delete_all);
        confirm(activity, "deleteall");
        assertEquals(4, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /** Picks an item of the category chip's popup: 0 all, 1 no category, 2 on the sorted categories. */
    private static void filter(Activity activity, int chipId, int item) throws Exception {
        activity.findViewById(chipId).performClick();
        idle();
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<?> roots = (List<?>) views.get(global);
        android.widget.ListView popup = find((View) roots.get(roots.size() - 1), android.widget.ListView.class);
        popup.performItemClick(popup.getChildAt(item), item, item);
        idle();
    }

    /** Clicks the assign dialog's rows at the given positions, then OK. */
    private static void assign(FragmentActivity activity, int menuId, int... clicks) {
        menu(activity, menuId);
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("assign_cat_dialog")).requireView();
        android.widget.ListView categories = view.findViewById(R.id.q);
        categories.measure(0, 0);
        categories.layout(0, 0, 500, 1000);
        for (int i : clicks)
            categories.performItemClick(categories.getChildAt(i), i, i);
        view.findViewById(R.id.y0).performClick();
        idle();
    }

    private static void check(Activity activity, String... words) {
        for (String word : words)
            row(activity, word).findViewById(R.id.r).performClick();
    }

    @Test
    public void bookmarksFilterByCategoryAndAssignCategories() throws Exception {
        db.addCategory("Food", 1, "", "");
        db.addCategory("Animals", 1, "", "");
        int animals = db.getCategoryId("Animals"), food = db.getCategoryId("Food");
        db.insertBookmark("en_US|cat", 100);
        db.insertBookmark("en_US|dog", 200);
        db.insertBookmark("en_US|apple", 300);
        db.insertBookmark("en_US|Zoo", 400);
        db.addWordToCategories("en_US|cat", new ArrayList<>(Arrays.asList(animals)));
        db.addWordToCategories("en_US|dog", new ArrayList<>(Arrays.asList(animals, food)));
        db.addWordToCategories("en_US|apple", new ArrayList<>(Arrays.asList(food)));
        SelectBookmarks activity = start(SelectBookmarks.class, new Intent());
        assertEquals(Arrays.asList("apple", "cat", "dog", "Zoo"), rows(activity));
        sort(activity, R.id.action_sort, false, false);
        assertEquals(Arrays.asList("Zoo", "apple", "dog", "cat"), rows(activity));

        filter(activity, R.id.category_chip, 2);
        assertEquals(Arrays.asList("dog", "cat"), rows(activity));
        // Animals unchecked, Food (on dog only) left indeterminate: both leave the Animals list.
        check(activity, "dog", "cat");
        assign(activity, R.id.action_assign_category, 0);
        assertEquals(Arrays.asList(), rows(activity));
        assertEquals(Arrays.asList("Food"), db.getCategoriesForWord("en_US|dog"));
        assertEquals(Arrays.asList(), db.getCategoriesForWord("en_US|cat"));

        filter(activity, R.id.category_chip, 1);
        assertEquals(Arrays.asList("Zoo", "cat"), rows(activity));
        check(activity, "cat");
        assign(activity, R.id.action_assign_category, 0);
        assertEquals(Arrays.asList("Zoo"), rows(activity));
        assertEquals(Arrays.asList("Animals"), db.getCategoriesForWord("en_US|cat"));

        filter(activity, R.id.category_chip, 3);
        assertEquals(Arrays.asList("apple", "dog"), rows(activity));
        check(activity, "apple");
        menu(activity, R.id.action_delete_selected);
        assertEquals(Arrays.asList("dog"), rows(activity));
        assertFalse(db.hasBookmark("en_US|apple"));

        filter(activity, R.id.category_chip, 1);
        menu(activity, R.id.action_delete_all);
        confirm(activity, "deleteall");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(db.hasBookmark("en_US|Zoo"));
        assertTrue(db.hasBookmark("en_US|cat") && db.hasBookmark("en_US|dog"));
    }
}
