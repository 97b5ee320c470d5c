/*
 * Prints a text snapshot of Home. It shows the toolbar title and action titles, then the visible
 * texts of each loaded Home row, then each bottom navigation tab. A tab's entry tells whether it
 * shows an icon and which texts it shows, and the checked tab is put in brackets.
 */
package com.belsania.multichef;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.belsania.multichef.views.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README): launches MainActivity under Robolectric against the recipe
 * server stand-in on 127.0.0.1, waits until Home has loaded and prints what the screen shows.
 * Its name keeps it out of the test run.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        System.out.println("Recipe server stand-in at " + server.url());
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Home counts as loaded when a row named by the home_popular string appears; settle then
        // lets images and later rows finish.
        idleUntil(() -> rows(main, R.id.listview_recipes).contains(main.getString(R.string.home_popular)));
        settle();
        // The row count is fixed here, so rows that load after this point are not printed.
        int rows = rows(main, R.id.listview_recipes).size();

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        Menu actions = toolbar.getMenu();
        StringBuilder screen = new StringBuilder("\n[" + toolbar.getTitle() + "]   actions:");
        for (int i = 0; i < actions.size(); i++) {
            screen.append(" ").append(actions.getItem(i).getTitle());
        }
        screen.append('\n');
        RecyclerView home = (RecyclerView) main.findViewById(R.id.listview_recipes);
        for (int position = 0; position < rows; position++) {
            // RecyclerView builds holders only for rows near the visible window, so each row is
            // scrolled to and waited for before its texts are read.
            home.scrollToPosition(position);
            // An effectively final copy of the loop index, for use inside the lambda.
            int shown = position;
            idleUntil(() -> home.findViewHolderForAdapterPosition(shown) != null);
            screen.append("  ").append(String.join("  ", texts(home.findViewHolderForAdapterPosition(position).itemView))).append('\n');
        }
        Menu navigation = ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu();
        screen.append("bottom navigation, tab: what it shows:");
        for (int i = 0; i < navigation.size(); i++) {
            MenuItem item = navigation.getItem(i);
            View tab = main.findViewById(item.getItemId());
            // Uses the design library's own id for the tab icon; a tab counts as showing an icon
            // when that ImageView has a drawable.
            boolean icon = ((ImageView) tab.findViewById(android.support.design.R.id.icon)).getDrawable() != null;
            String shown = item.getTitle() + ": " + (icon ? "icon " : "") + String.join(" ", texts(tab));
            // trim drops the trailing space left when a tab shows no texts. For example, a checked
            // tab titled T with an icon and label prints as "  [T: icon T]", and an unchecked
            // icon-only tab prints as "  T: icon".
            screen.append(item.isChecked() ? "  [" + shown.trim() + "]" : "  " + shown.trim());
        }
        System.out.println(screen);
    }
}
