/*
 * Exercises the dial-code picker end to end. It reaches the sign-in screen, opens the picker and
 * checks the sorted list, then filters it and picks a country. Finally it confirms that the chosen
 * dial code reaches the "signIn" command and the confirm sheet.
 */
package com.braronex.karpigames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The dial-code picker on the sign-in screen. */
public class CountryCodesTest extends AppHost {

    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((CountryCodes.Country) adapter.getItem(i)).name);
        return names;
    }

    @Test
    public void thePickerFindsACountryByDialCodeNameOrIsoAndItsCodeIsSent() throws Exception {
        launch(new Intent());
        load(SITE);
        answer("{\"signedIn\":false}");
        tap("Country code");
        ListView list = find(screen(), ListView.class, null);
        List<String> all = names(list.getAdapter());
        // The list size and the first two names come from the asset through CountryCodes' English
        // collation.
        assertEquals(245, all.size());
        assertEquals("Afghanistan", all.get(0));
        assertEquals("Åland Islands", all.get(1));

        EditText search = find(screen(), EditText.class, "Search");
        // Each query filters the same list. Only the last, "gb", must leave the single United
        // Kingdom row, which is then clicked.
        for (String query : new String[] {"+44", "44", "united", "gb"}) {
            search.setText(query);
            assertTrue(query, names(list.getAdapter()).contains("United Kingdom"));
        }
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("🇬🇧 +44  ▾", find(screen(), TextView.class, "Country code").getText().toString());

        // The hint is the United Kingdom's example number. The typed space is dropped, so the
        // command carries +44 followed by the digits.
        type("7400123456", "7400 123456");
        type("••••••", "123456");
        tap("Continue");
        assertEquals("+447400123456", lastCommand().getJSONArray(2).getString(0));
        answer("{\"status\":\"confirm\"}");
        assertNotNull(find(screen(), TextView.class, "+44 7400 123456"));
    }
}
