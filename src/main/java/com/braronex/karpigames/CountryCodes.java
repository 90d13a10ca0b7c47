/*
 * Builds the dial-code country list from the countries.json asset, sorts it by English name and
 * picks a default country for the phone field. Each JSON row becomes a Country, whose label and
 * flag come from PhoneFormat and whose formats array is passed on to PhoneFormat's grouping. A
 * malformed or incomplete asset makes construction fail instead of yielding a partial list.
 */
package com.braronex.karpigames;

import android.content.Context;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every country and territory with a dial code, read from the asset countries.json: its name,
 * dial code, an example national number and the digit groupings of its national numbers.
 */
final class CountryCodes {

    static final class Country {
        /** Two-letter region code. */
        final String iso;
        final String name;
        /** Digits only, no "+". */
        final String dial;
        /** A national example number, shown as the phone field's hint. */
        final String example;
        /** The group sizes PhoneFormat.group tries for a national number. */
        final int[][] formats;

        Country(String iso, String name, String dial, String example, int[][] formats) {
            this.iso = iso;
            this.name = name;
            this.dial = dial;
            this.example = example;
            this.formats = formats;
        }

        String flag() {
            return PhoneFormat.flag(iso);
        }

        /** The flag and "+" + dial, as the dial-code button shows it. */
        String label() {
            return flag() + " +" + dial;
        }
    }

    /** Every country, sorted by name. */
    final List<Country> all = new ArrayList<>();
    /** The device locale's country, else the United States. */
    final Country fallback;

    CountryCodes(Context context) {
        String data = ShellPage.readAsset(context, "countries.json");
        try {
            JSONArray rows = new JSONArray(data);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                JSONArray groups = row.getJSONArray("formats");
                // One int array per grouping, kept in the asset's order: a row with
                // "formats":[[3,3,4],[4,6]] becomes {{3,3,4},{4,6}}.
                int[][] formats = new int[groups.length()][];
                for (int g = 0; g < formats.length; g++) {
                    JSONArray sizes = groups.getJSONArray(g);
                    formats[g] = new int[sizes.length()];
                    for (int s = 0; s < sizes.length(); s++) formats[g][s] = sizes.getInt(s);
                }
                all.add(new Country(row.getString("iso"), row.getString("name"),
                        row.getString("dial"), row.getString("example"), formats));
            }
        } catch (JSONException malformed) {
            // The getters raise JSONException on a missing key or a value of the wrong type, so
            // one bad row aborts the whole load.
            throw new IllegalStateException("countries.json", malformed);
        }
        // English collation ranks accented letters with their base letter. "Åland Islands"
        // therefore sorts right after "Afghanistan", not after "Z" as a plain String comparison
        // would put it.
        Collator byName = Collator.getInstance(Locale.ENGLISH);
        Collections.sort(all, (a, b) -> byName.compare(a.name, b.name));
        // This runs after the load and the sort because find scans all. The US lookup is always
        // made first and is used when the locale's country is not in the list; fallback is null
        // only if US is missing too.
        fallback = find(Locale.getDefault().getCountry(), find("US", null));
    }

    /**
     * A linear, case-insensitive search by region code that returns the first match, else
     * otherwise.
     */
    private Country find(String iso, Country otherwise) {
        for (Country country : all) {
            if (country.iso.equalsIgnoreCase(iso)) return country;
        }
        return otherwise;
    }
}
