package com.obdanex.videoplayer.player;

import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.obdanex.videoplayer.R;

/*
* Common class for activities which should set Action Bar to Toolbar
*
* */
public class ToolBarActivity extends AppCompatActivity {

    Toolbar mToolbar;
    private Menu mOptionsMenu;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout passed here must contain a Toolbar with id toolbar, because it is used
        // without a null check.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setCustomActionBar();
    }

    private void setCustomActionBar(){
        mToolbar.setTitle(getString(R.string.app_name));
        // Removes the extra start gap between the navigation icon and the title.
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
    }


    public void setTitle(String title) {
        // May be called before setContentView, when no toolbar exists yet.
        if (mToolbar != null)
            mToolbar.setTitle(title);
    }

    public Toolbar getToolBar() {
        return mToolbar;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean show = onCreateOpMenu(menu);
        mOptionsMenu = menu;
        return show;
    }

    /**
     * to provide options menu with ability to be editable while runtime we saved menu which
     * created during callback
     *
     */
    public boolean onCreateOpMenu(Menu menu){
        return false;
    }

    /**
     * Null until the options menu has been created.
     */
    public Menu getOptionsMenu() {
        return mOptionsMenu;
    }
}
