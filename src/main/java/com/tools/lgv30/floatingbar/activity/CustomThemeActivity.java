/*
 * Shows a vertical list of eight theme previews, with a back arrow in the toolbar. onCreate sets
 * up the toolbar and the list, stores the activity as context, then builds the rows with
 * loadThemes and hands them to ThemeAdapter. Each row pairs a raw preview resource with a random
 * color from the material palette.
 */
package com.tools.lgv30.floatingbar.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.adapter.ThemeAdapter;
import com.tools.lgv30.floatingbar.c.Counts;
import com.tools.lgv30.floatingbar.util.ColorPalette;

import java.util.ArrayList;

public class CustomThemeActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    /**
     * Number of rows loadThemes builds, one for each of the resources raw/theme_1 to raw/theme_8.
     */
    int themeCount = 8;

    private Context context;
    ThemeAdapter adapter;

    /**
     * Builds one Counts per theme, with index 0 to themeCount - 1, its preview resource id, and a
     * color drawn by randomColor on each call, so colors can differ each time the activity is
     * created. It reads context, so it must run after onCreate assigns it.
     */
    private ArrayList<Counts> loadThemes(){
        ColorPalette palette = ColorPalette.MATERIAL_PALETTE;
        ArrayList<Counts> list = new ArrayList<>();
        for (int i = 0; i < themeCount; i++) {
            Counts model = new Counts();
            model.index = i;

            // Resource names are one-based: i = 0 gives "raw/theme_1", and i = 7 gives
            // "raw/theme_8". The type is part of the name, so getIdentifier gets a null type. It
            // returns 0 when no such resource exists, and that 0 is stored as-is.
            String resourceName = "raw/theme_"+(i+1);
            model.previewRes = getResources().getIdentifier(resourceName, null, context.getPackageName());
            model.color = palette.randomColor();
            list.add(model);
        }
        return list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_theme);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        invalidateOptionsMenu();

        // Must be set before loadThemes runs below, because loadThemes calls
        // context.getPackageName().
        context = this;

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ThemeAdapter(context, loadThemes());
        recyclerView.setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
}
