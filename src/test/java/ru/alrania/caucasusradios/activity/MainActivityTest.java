package ru.alrania.caucasusradios.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.alrania.caucasusradios.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static List<String> rowTitles(RecyclerView rv) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.rowTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void startListsBundledStationsSortedByTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Arrays.asList("Станция Альфа", "Станция Бета", "Станция Гамма (HLS)", "Станция Дельта"),
                rowTitles(activity.findViewById(R.id.rvList)));
    }
}
