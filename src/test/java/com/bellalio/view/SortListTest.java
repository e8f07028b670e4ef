/*
 * Checks the sort and list behaviour behind the station, city and school pickers under
 * Robolectric. The two comparators must group rows into one block per sort letter, from A to Z
 * with # last. getPositionForSection must find the first row of a letter. SortAdapter must lay out
 * the recent-stations list and follow its backing list when that list is cleared. Small factories
 * build rows that differ only in name, letter and head type, so no other field can sway an assert.
 */
package com.bellalio.view;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.bellalio.dahuoji.entity.SortModel;
import com.bellalio.dahuoji.entity.SortSchoolModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the station, city and school pickers rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SortListTest {

    /**
     * The name fills both name slots and every other text stays empty, so only name, letter and
     * head type reach the comparator and adapter.
     */
    private static SortModel station(String name, String letter, int headType) {
        SortModel model = new SortModel(name, "", "", "", name, new ArrayList<String>(), letter);
        model.setHeadType(headType);
        return model;
    }

    private static SortSchoolModel school(String name, String letter) {
        return new SortSchoolModel(name, "", "", "", letter);
    }

    @Test
    public void comparatorsGiveOneBlockPerLetterWithHashLast() {
        // Three of the ten characters are '#', and the others appear once or twice, so every block
        // gets many rows; the fixed seed 7 gives the same order on every run.
        String letters = "#ZBA#QBZ#A";
        List<SortModel> stations = new ArrayList<SortModel>();
        List<SortSchoolModel> schools = new ArrayList<SortSchoolModel>();
        Random random = new Random(7);
        for (int i = 0; i < 600; i++) { // long enough for TimSort to check the comparator contract
            String letter = String.valueOf(letters.charAt(random.nextInt(letters.length())));
            stations.add(station("s" + i, letter, 0));
            schools.add(school("c" + i, letter));
        }
        // A comparator that breaks the contract can make Collections.sort throw
        // IllegalArgumentException, which fails the test before any assert.
        Collections.sort(stations, new PinyinComparator());
        Collections.sort(schools, new PinyinSchoolComparator());
        StringBuilder blocks = new StringBuilder(), schoolBlocks = new StringBuilder();
        for (int i = 0; i < stations.size(); i++) {
            String l = stations.get(i).getSortLetters();
            // A letter is appended only where it differs from the row before, so a split block
            // shows up twice: A,A,B,#,# gives "AB#", but A,B,A gives "ABA".
            if (i == 0 || !l.equals(stations.get(i - 1).getSortLetters())) blocks.append(l);
            String s = schools.get(i).getSortLetters();
            if (i == 0 || !s.equals(schools.get(i - 1).getSortLetters())) schoolBlocks.append(s);
        }
        assertEquals("ABQZ#", blocks.toString());
        assertEquals("ABQZ#", schoolBlocks.toString());
    }

    @Test
    public void positionForSectionIsFirstRowOfLetterOrMinusOne() {
        SchoolSortAdapter schools = new SchoolSortAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(school("北京", "B"), school("包头", "B"), school("上海", "S"), school("?", "#")));
        assertEquals(0, schools.getPositionForSection('B'));
        assertEquals(2, schools.getPositionForSection('S'));
        assertEquals(3, schools.getPositionForSection('#'));
        // A letter with no rows gives -1 rather than the row of the next letter.
        assertEquals(-1, schools.getPositionForSection('A'));
        SortAdapter stations = new SortAdapter(RuntimeEnvironment.getApplication(),
                Arrays.asList(station("北京", "B", 0), station("上海", "S", 0), station("深圳", "S", 0)));
        assertEquals(1, stations.getPositionForSection('S'));
        assertEquals(-1, stations.getPositionForSection('Z'));
    }

    /** The list SelectCityActivity shows with an empty query: recent stations, then 清除历史. */
    @Test
    public void sortAdapterShowsRecentRowsAndClearHistoryRow() {
        List<SortModel> data = new ArrayList<SortModel>();
        // Both recent rows have head type 1 but different letters, S then B, and only the first
        // shows the 最近选择 header, so the header is not chosen by the letter.
        data.add(station("上海", "S", 1));
        data.add(station("北京", "B", 1));
        SortModel clear = new SortModel("没有搜索到相应站点", "", "", "", "", new ArrayList<String>(), "#");
        clear.setName("清除历史");
        clear.setSortLetters("最");
        clear.setHeadType(5);
        data.add(clear);
        SortAdapter adapter = new SortAdapter(RuntimeEnvironment.getApplication(), data);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        SortRow first = (SortRow) adapter.getView(0, null, parent).getTag();
        assertEquals(View.VISIBLE, first.catalog.getVisibility());
        assertEquals("最近选择", first.catalog.getText().toString());
        assertEquals("上海", first.title.getText().toString());
        SortRow second = (SortRow) adapter.getView(1, null, parent).getTag();
        assertEquals(View.GONE, second.catalog.getVisibility());
        assertEquals("北京", second.title.getText().toString());
        // Row 0's view, whose catalog is visible, is handed back as convertView; the assert shows
        // that getView hides the catalog again when it reuses a view.
        SortRow last = (SortRow) adapter.getView(2, first.view, parent).getTag();
        assertEquals(View.GONE, last.catalog.getVisibility());
        assertEquals("清除历史", last.title.getText().toString());

        data.clear(); // what the 清除历史 row does, then notifyDataSetChanged
        adapter.notifyDataSetChanged();
        // A count of 0 shows the adapter reads the very list it was given rather than a copy.
        assertEquals(0, adapter.getCount());
    }
}
