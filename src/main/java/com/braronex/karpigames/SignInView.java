/*
 * Builds a phone-and-PIN sign-in screen entirely in code, over a sky with three clouds, and runs
 * the sign-in flow through dialogs. submit checks the phone number, built with the selected dial
 * code, and then the PIN, and hands both to the Listener. The reply's status leads to one of three
 * places: straight to signedIn, to a sheet that offers to create an account, or to a profile sheet
 * that asks for gender, age and country. The shared busy flag is set by setBusy around each
 * Listener call, and blocks repeat requests and the dial-code picker until the reply comes back.
 * The last bottom sheet shown is kept in sheet, so back handling and dismissDialogs can close it.
 * Two searchable list dialogs pick either a dial-code country or any ISO country.
 */
package com.braronex.karpigames;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native sign-in screen. It holds no network code: every request is routed
 * through {@link Listener}, which hands each response back through a
 * {@link ShellPage.Callback}.
 */
final class SignInView extends FrameLayout {

    /** What the owner does with a sign-in request. */
    interface Listener {
        /**
         * confirm is true and country is set only from the account-creation sheet; the main form
         * passes false and null. The reply's "status" is read as "signed-in" or "confirm", along
         * with optional "needsProfile", "created", "country" and "message" keys. A null reply is
         * shown as the offline message.
         */
        void submit(String phone, String pin, boolean confirm, String country,
                ShellPage.Callback reply);

        /**
         * answers carries "gender", "age" and "country". Only a reply whose "ok" is true counts as
         * saved; a null reply or any other reply shows its message, or the offline text.
         */
        void profile(JSONObject answers, ShellPage.Callback reply);

        /** Profile saved: leave the sheet and boot the app behind it. */
        void signedIn();
    }

    private final Listener listener;
    private final CountryCodes codes;
    private final LinearLayout column;
    private final EditText phone;
    private final EditText pin;
    private final TextView countryButton;
    private final TextView error;
    private final Button continueButton;
    private final Ui.CloudView[] clouds = new Ui.CloudView[3];
    /**
     * The dial-code country in use. It starts as codes.fallback and is replaced only from the
     * dial-code picker. Its dial code builds the number that is sent, and its example becomes the
     * phone hint.
     */
    private CountryCodes.Country country;
    /**
     * True while a Listener call is outstanding. submit, the create and save buttons and
     * openPicker all return early while it is set.
     */
    private boolean busy;
    /**
     * The last confirm or profile sheet passed to showSheet. The two country pickers are never
     * stored here, so onBack and dismissDialogs do not reach them.
     */
    private Dialog sheet;

    SignInView(Context context, CountryCodes codes, Listener listener) {
        super(context);
        this.listener = listener;
        this.codes = codes;
        country = codes.fallback;
        setBackgroundColor(Ui.SKY);
        // Clouds are added first, so everything below paints over them.
        setClickable(true);
        for (int i = 0; i < clouds.length; i++) {
            clouds[i] = new Ui.CloudView(context);
            // The 0×0 params leave sizing to onLayout, which measures and places each cloud itself
            // after the normal layout pass.
            addView(clouds[i], new LayoutParams(0, 0));
        }

        ScrollView scroll = new ScrollView(context);
        // Fill-viewport stretches the centre frame to at least the screen height when the content
        // is shorter.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        addView(scroll, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Centres the column horizontally and scrolls it when there is no room.
        FrameLayout centre = new FrameLayout(context);
        scroll.addView(centre, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // Caps the column at 420 dp. The 36 dp top padding set below is the same base that
        // setTopInset adds to.
        column = new MaxWidthColumn(context, Ui.dp(context, 420));
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(Ui.dp(context, 16), Ui.dp(context, 36), Ui.dp(context, 16),
                Ui.dp(context, 24));
        centre.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.karpi_logo);
        logo.setContentDescription("KarpiGames");
        column.addView(logo, new LinearLayout.LayoutParams(Ui.dp(context, 88), Ui.dp(context, 88)));

        TextView title = Ui.text(context, "Welcome to KarpiGames", 28, Ui.BLACK, Ui.DISPLAY);
        title.setGravity(Gravity.CENTER);
        column.addView(title, spaced(context, 14));

        TextView lead = Ui.text(context, LEAD, 15, Ui.BLACK, Ui.MEDIUM);
        lead.setGravity(Gravity.CENTER);
        lead.setLineSpacing(0, 1.2f);
        lead.setMaxWidth(Ui.dp(context, 320));
        column.addView(lead, spaced(context, 8));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Ui.lip(context, Ui.WHITE, Ui.SKY_LIP, 22, 5));
        int inset = Ui.dp(context, 18);
        // The extra 5 dp at the bottom equals the last argument passed to Ui.lip for this card.
        card.setPadding(inset, inset, inset, inset + Ui.dp(context, 5));
        LinearLayout.LayoutParams cardParams = spaced(context, 22);
        cardParams.width = MATCH_PARENT;
        column.addView(card, cardParams);

        card.addView(label(context, "Phone number"));
        LinearLayout phoneRow = new LinearLayout(context);
        phoneRow.setOrientation(LinearLayout.HORIZONTAL);
        countryButton = Ui.text(context, "", 17, Ui.BLACK, Ui.DISPLAY);
        countryButton.setGravity(Gravity.CENTER);
        countryButton.setBackground(Ui.field(context, true, false));
        countryButton.setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 10), 0);
        countryButton.setContentDescription("Country code");
        // Opens the dial-code picker. setBusy disables this button, and openPicker also returns
        // early while busy.
        countryButton.setOnClickListener(v -> openPicker());
        phoneRow.addView(countryButton,
                new LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(context, 52)));
        phone = field(context);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        // The 14-character cap applies to the raw typed text, before PhoneFormat.e164 adds the
        // dial code.
        phone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });
        phone.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // setAutofillHints exists only from API 26, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phone.setAutofillHints("phone");
        }
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(
                0, Ui.dp(context, 52), 1);
        phoneParams.leftMargin = Ui.dp(context, 8);
        phoneRow.addView(phone, phoneParams);
        card.addView(phoneRow, spaced(context, 6));

        card.addView(label(context, "PIN"), spaced(context, 14));
        pin = field(context);
        pin.setHint("••••••");
        pin.setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // The length filter only stops extra digits; whether the PIN is acceptable is still
        // decided by PhoneFormat.validPin on submit.
        pin.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PhoneFormat.PIN_DIGITS) });
        pin.setImeOptions(EditorInfo.IME_ACTION_GO);
        // The keyboard's Go action submits exactly as Continue does. Returning true consumes the
        // action so the keyboard does nothing more with it.
        pin.setOnEditorActionListener((v, actionId, event) -> {
            submit(false);
            return true;
        });
        LinearLayout.LayoutParams pinParams = spaced(context, 6);
        pinParams.height = Ui.dp(context, 52);
        pinParams.width = MATCH_PARENT;
        card.addView(pin, pinParams);

        card.addView(note(context, PIN_EXPLAINER), spaced(context, 6));

        error = Ui.text(context, "", 13, Ui.NIGHT, Ui.BOLD);
        error.setMinHeight(Ui.dp(context, 18));
        card.addView(error, spaced(context, 10));

        continueButton = new Button(context, "Continue", Ui.RED, Ui.RED_LIP, Ui.WHITE);
        continueButton.setOnClickListener(v -> submit(false));
        card.addView(continueButton, buttonParams(context, 8));

        // One watcher serves both fields and clears the error on any edit, so a message never
        // outlives the text it was about.
        TextWatcher clearError = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                error.setText("");
            }
            @Override public void afterTextChanged(Editable s) { }
        };
        phone.addTextChangedListener(clearError);
        pin.addTextChangedListener(clearError);

        // Fills the code button and the phone hint from the fallback country before the first
        // draw.
        showCountry();
    }

    /**
     * Places the clouds by fractions of this view's size. On a 1080×1920 px view the third cloud
     * sits at left round(669.6)=670 and top round(1728.0)=1728. The first cloud starts 70 dp past
     * the left edge, and the second, 230 dp wide, starts 145 dp from the right edge, so both run
     * off screen.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int w = r - l;
        int h = b - t;
        // Before the view has a size there is nothing to measure the clouds against, so placement
        // waits for a later pass.
        if (w == 0 || h == 0) {
            return;
        }
        Context context = getContext();
        place(clouds[0], -Ui.dp(context, 70), Math.round(h * 0.06f), Ui.dp(context, 210));
        // Mirrors the second cloud horizontally. Setting it on every layout gives the same result
        // each time.
        clouds[1].setScaleX(-1);
        place(clouds[1], w - Ui.dp(context, 145), Math.round(h * 0.15f), Ui.dp(context, 230));
        place(clouds[2], Math.round(w * 0.62f), Math.round(h * 0.90f), Ui.dp(context, 150));
    }

    /** Sizes and places one cloud, half as tall as it is wide. */
    private void place(Ui.CloudView cloud, int left, int top, int width) {
        // For example, a width of 210 dp gives a height of 105 dp. EXACTLY specs force that size
        // whatever the cloud would ask for, and layout then fixes its bounds.
        int height = width / 2;
        cloud.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        cloud.layout(left, top, left + width, top + height);
    }

    /** Keeps the logo clear of the status bar without moving its sky. */
    void setTopInset(int inset) {
        // Keeps the other three paddings and rebuilds the top from the same 36 dp base the
        // constructor used, so repeated calls replace the inset instead of piling it up.
        column.setPadding(column.getPaddingLeft(), inset + Ui.dp(getContext(), 36),
                column.getPaddingRight(), column.getPaddingBottom());
    }

    /** Treats the back gesture as dismissing the topmost sheet, if one is up. */
    boolean onBack() {
        // Returns true when a sheet was closed, so the caller stops there; false leaves the back
        // gesture to the caller.
        if (sheet != null && sheet.isShowing()) {
            sheet.dismiss();
            return true;
        }
        return false;
    }

    void dismissDialogs() {
        // Closes the last sheet shown, whether it is still up or not, then hides the keyboard.
        if (sheet != null) {
            sheet.dismiss();
        }
        hideKeyboard();
    }

    private void showCountry() {
        // The ▾ after the country label marks the button as a picker.
        countryButton.setText(country.label() + "  ▾");
        phone.setHint(country.example);
    }

    /** Guesses the country from the SIM, then the network, then the locale. */
    String guessedCountry() {
        // The whole telephony lookup sits in a try block, so any runtime exception from the
        // service falls through to the locale.
        try {
            TelephonyManager manager = (TelephonyManager)
                    getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                String[] candidates = { manager.getSimCountryIso(),
                        manager.getNetworkCountryIso() };
                for (String iso : candidates) {
                    // Only two-letter codes are accepted. The SIM's country is tried before the
                    // network's, and the first match is returned in upper case.
                    if (iso != null && iso.length() == 2) {
                        return iso.toUpperCase(Locale.ROOT);
                    }
                }
            }
        } catch (RuntimeException ignored) {
            // The locale stands in.
        }
        // "" fails the length test like any other non-answer.
        String defaultCountry = Locale.getDefault().getCountry();
        if (defaultCountry != null && defaultCountry.length() == 2) {
            return defaultCountry.toUpperCase(Locale.ROOT);
        }
        // The last resort is the dial-code country already selected on the form.
        return country.iso.toUpperCase(Locale.ROOT);
    }

    private void submit(boolean confirm) {
        // Drops a second Continue or Go while a request is still pending.
        if (busy) {
            return;
        }
        error.setText("");
        String raw = phone.getText().toString();
        // The phone is checked before the PIN, so when both are wrong only the phone message
        // shows.
        String e164 = PhoneFormat.e164(country.dial, raw);
        String pinText = pin.getText().toString().trim();
        if (!PhoneFormat.validPhone(e164)) {
            error.setText(PhoneFormat.INVALID_PHONE);
            return;
        }
        if (!PhoneFormat.validPin(pinText)) {
            error.setText(PhoneFormat.INVALID_PIN);
            return;
        }
        setBusy(true, continueButton);
        // Sends no country; only the account-creation sheet passes a guess.
        listener.submit(e164, pinText, confirm, null, reply -> {
            setBusy(false, continueButton);
            // A null reply maps to "error", which falls through to message() and shows the offline
            // text.
            String status = reply == null ? "error" : reply.optString("status");
            if ("signed-in".equals(status)) {
                hideKeyboard();
                // needsProfile opens the profile sheet with the returning-user wording; otherwise
                // the owner is told sign-in is done.
                if (reply.optBoolean("needsProfile")) {
                    // The server's country wins; otherwise the device's guess.
                    String reported = reply.optString("country", "");
                    String guess = reported.length() == 2
                            ? reported.toUpperCase(Locale.ROOT) : guessedCountry();
                    askProfile(guess);
                } else {
                    listener.signedIn();
                }
            } else if ("confirm".equals(status)) {
                hideKeyboard();
                // "confirm" means the number has no account yet. The creation sheet reuses the
                // same number and PIN, so nothing is typed again.
                confirm(e164, pinText);
            } else {
                error.setText(message(reply));
            }
        });
    }

    /**
     * A vertical white box with 24 dp padding, shared by the confirm and profile sheets.
     */
    private static LinearLayout sheetBox(Context context) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int inset = Ui.dp(context, 24);
        box.setPadding(inset, inset, inset, inset);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(Ui.WHITE);
        float r = Ui.dp(context, 24);
        // Rounded only on top: the sheet is held by the bottom edge.
        fill.setCornerRadii(new float[] { r, r, r, r, 0, 0, 0, 0 });
        box.setBackground(fill);
        return box;
    }

    /** Floats the box at the bottom of a scrim, falling back to a plain dialog. */
    private void showSheet(Dialog dialog, LinearLayout box) {
        // The transparent window background lets the box's rounded top corners show. The window
        // spans the full width, hugs the bottom and dims what lies behind it to half.
        dialog.setContentView(box);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(MATCH_PARENT, WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.5f);
            window.setNavigationBarColor(Ui.WHITE);
        }
        // Recorded before show(), so onBack and dismissDialogs can find the sheet as soon as it
        // appears.
        sheet = dialog;
        dialog.show();
    }

    /**
     * Each row pairs the value sent as "gender" with the chip's label. The row order sets the chip
     * order in the two-column grid: four rows make two grid rows.
     */
    static final String[][] GENDERS = {
            { "male", "Male" },
            { "female", "Female" },
            { "transgender", "Transgender" },
            { "other", "Other" },
    };

    private void askProfile(String guessedCountry) {
        Context context = getContext();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled by back or an outside tap. profileStep also sets this.
        dialog.setCancelable(false);
        LinearLayout box = sheetBox(context);
        // Passes newAccount false, which selects the "A little about you" title and the "Save and
        // play" button.
        profileStep(box, guessedCountry, dialog, false);
        showSheet(dialog, box);
    }

    private void confirm(String e164, String pinText) {
        Context context = getContext();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = sheetBox(context);

        box.addView(Ui.text(context, "Create a new account?", 24, Ui.BLACK, Ui.DISPLAY));
        TextView body = Ui.text(context, "There is no KarpiGames account for this "
                + "number yet. You are about to create one for", 15, Ui.BLACK, Ui.MEDIUM);
        body.setLineSpacing(0, 1.2f);
        box.addView(body, spaced(context, 12));
        // Skips the first character and the dial code to get the local part. With dial "44" and
        // e164 "+441234567890", substring(3) gives "1234567890".
        String localNumber = e164.substring(country.dial.length() + 1);
        TextView number = Ui.text(context, PhoneFormat.display(country.dial, localNumber,
                country.formats), 26, Ui.BLACK, Ui.DISPLAY);
        // Tabular figures keep each digit the same width in the large number.
        number.setFontFeatureSettings("tnum");
        box.addView(number, spaced(context, 10));
        box.addView(note(context, "Your PIN will be the one you just entered."),
                spaced(context, 10));

        // This local error label hides the field of the same name, so messages show on the sheet,
        // not on the form behind it.
        TextView error = Ui.text(context, "", 13, Ui.NIGHT, Ui.BOLD);
        box.addView(error, spaced(context, 10));

        Button create = new Button(context, "Yes, create my account", Ui.RED, Ui.RED_LIP, Ui.WHITE);
        box.addView(create, buttonParams(context, 8));
        // The cancel is the quiet path.
        Button cancel = new Button(context, "No, change the number", Ui.FILL, Ui.LINE, Ui.BLACK);
        box.addView(cancel, buttonParams(context, 10));

        // Guessed once when the sheet opens. The same value goes with the creation request and
        // becomes the profile step's preset country.
        String guessedCountry = guessedCountry();
        create.setOnClickListener(v -> {
            // Shares the form's busy flag, so the main form and this button cannot both have a
            // request pending.
            if (busy) {
                return;
            }
            error.setText("");
            setBusy(true, create);
            listener.submit(e164, pinText, true, guessedCountry, reply -> {
                setBusy(false, create);
                if (reply != null && "signed-in".equals(reply.optString("status"))) {
                    // A new account swaps the sheet's content in place for the profile step. An
                    // existing account closes the sheet and reports sign-in.
                    if (reply.optBoolean("created")) {
                        // Fresh account: the profile step cannot be cancelled.
                        dialog.setCancelable(false);
                        profileStep(box, guessedCountry, dialog, true);
                    } else {
                        dialog.dismiss();
                        listener.signedIn();
                    }
                } else {
                    error.setText(message(reply));
                }
            });
        });
        // cancel() rather than dismiss() is used so the cancel listener below runs.
        cancel.setOnClickListener(v -> dialog.cancel());
        dialog.setOnCancelListener(d -> {
            // Puts the cursor at the end of the phone number so it can be corrected straight away.
            phone.requestFocus();
            phone.setSelection(phone.getText().length());
        });

        showSheet(dialog, box);
    }

    /**
     * Clears the box and rebuilds it as the profile form, reusing whichever dialog holds it. The
     * answers live in one-element arrays because the lambdas can only capture effectively final
     * locals.
     */
    private void profileStep(LinearLayout box, String guessedCountry, Dialog dialog,
                             boolean newAccount) {
        Context context = getContext();
        // Set again here so the profile step cannot be cancelled whichever caller built the
        // dialog.
        dialog.setCancelable(false);
        box.removeAllViews();

        // No gender is picked at first, and save stays disabled until one is.
        final String[] gender = { null };
        // setProgress runs before the listener is attached, so an untouched slider sends this value
        // as the age.
        final int[] age = { AGE_DEFAULT };
        final String[] countryCode = { guessedCountry };

        box.addView(Ui.text(context,
                newAccount ? "Nice to meet you" : "A little about you", 24, Ui.BLACK, Ui.DISPLAY));

        box.addView(label(context, "You are"), spaced(context, 14));
        GridLayout grid = new GridLayout(context);
        // Width 0 with column weight 1 in each spec makes the two columns share the width equally.
        grid.setColumnCount(2);
        List<TextView> genderChips = new ArrayList<>();
        for (String[] option : GENDERS) {
            TextView chip = Ui.text(context, option[1], 14, Ui.BLACK, Ui.BOLD);
            chip.setGravity(Gravity.CENTER);
            chip.setBackground(chip(context, false));
            chip.setTag(option[0]);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, 1f));
            params.width = 0;
            params.height = Ui.dp(context, 46);
            params.setMargins(Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 4), Ui.dp(context, 4));
            grid.addView(chip, params);
            genderChips.add(chip);
            // In this listener, tapping the selected chip clears it and tapping any other chip
            // selects it; every chip is then redrawn from gender[0].
            chip.setOnClickListener(v -> {
                gender[0] = option[0].equals(gender[0]) ? null : option[0];
                for (TextView other : genderChips) {
                    other.setBackground(chip(context, other.getTag().equals(gender[0])));
                }
            });
        }
        LinearLayout.LayoutParams gridParams = spaced(context, 6);
        gridParams.width = MATCH_PARENT;
        box.addView(grid, gridParams);

        box.addView(label(context, "Your age"), spaced(context, 14));
        LinearLayout ageRow = new LinearLayout(context);
        ageRow.setOrientation(LinearLayout.HORIZONTAL);
        ageRow.setGravity(Gravity.CENTER_VERTICAL);
        SeekBar slider = new SeekBar(context);
        // The slider runs from 0 to AGE_MAX - AGE_MIN = 67, offset by AGE_MIN. The default 24 sits
        // at progress 11.
        slider.setMax(AGE_MAX - AGE_MIN);
        slider.setProgress(AGE_DEFAULT - AGE_MIN);
        slider.setProgressTintList(ColorStateList.valueOf(Ui.SKY_DEEP));
        slider.setThumbTintList(ColorStateList.valueOf(Ui.SKY_DEEP));
        slider.setContentDescription("Your age");
        ageRow.addView(slider, new LinearLayout.LayoutParams(0, Ui.dp(context, 44), 1));
        TextView ageNumber = Ui.text(context, String.valueOf(AGE_DEFAULT), 40, Ui.BLACK, Ui.DISPLAY);
        ageNumber.setFontFeatureSettings("tnum");
        ageNumber.setGravity(Gravity.END);
        ageNumber.setMinWidth(Ui.dp(context, 56));
        LinearLayout.LayoutParams ageParams =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ageParams.leftMargin = Ui.dp(context, 12);
        ageRow.addView(ageNumber, ageParams);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // For example, progress 67 gives 13 + 67 = 80, the top of the range.
                age[0] = AGE_MIN + progress;
                ageNumber.setText(String.valueOf(age[0]));
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        });
        LinearLayout.LayoutParams sliderParams = spaced(context, 4);
        sliderParams.width = MATCH_PARENT;
        box.addView(ageRow, sliderParams);
        LinearLayout ageEnds = new LinearLayout(context);
        ageEnds.setOrientation(LinearLayout.HORIZONTAL);
        TextView low = Ui.text(context, String.valueOf(AGE_MIN), 11, Ui.MUTED, Ui.BOLD);
        TextView high = Ui.text(context, String.valueOf(AGE_MAX), 11, Ui.MUTED, Ui.BOLD);
        high.setGravity(Gravity.END);
        ageEnds.addView(low, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ageEnds.addView(high, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Inset to match the ageNumber column, so the 13/80 read as the slider's ends.
        int rightColumn = Ui.dp(context, 12 + 56);  // ageRow.leftMargin + ageNumber.minWidth
        // The right margin is 12 dp plus 56 dp, matching the age number's margin and minimum
        // width.
        LinearLayout.LayoutParams endsParams = spaced(context, 0);
        endsParams.width = MATCH_PARENT;
        endsParams.rightMargin = rightColumn;
        box.addView(ageEnds, endsParams);

        // Pre-filled from the guess, and changeable.
        box.addView(label(context, "Your country"), spaced(context, 14));
        LinearLayout countryRow = new LinearLayout(context);
        countryRow.setOrientation(LinearLayout.HORIZONTAL);
        countryRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView countryName = Ui.text(context, "", 15, Ui.BLACK, Ui.BOLD);
        countryName.setBackground(chip(context, false));
        countryName.setGravity(Gravity.CENTER_VERTICAL);
        countryName.setPadding(Ui.dp(context, 14), 0, Ui.dp(context, 14), 0);
        countryName.setSingleLine(true);
        countryName.setEllipsize(TextUtils.TruncateAt.END);
        countryRow.addView(countryName, new LinearLayout.LayoutParams(0, Ui.dp(context, 46), 1));
        TextView change = Ui.text(context, "Change", 13, Ui.SKY_DEEP, Ui.DISPLAY);
        change.setGravity(Gravity.CENTER);
        change.setBackground(Ui.field(context, false, false));
        change.setPadding(Ui.dp(context, 12), 0, Ui.dp(context, 12), 0);
        LinearLayout.LayoutParams changeParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, Ui.dp(context, 42));
        changeParams.leftMargin = Ui.dp(context, 10);
        countryRow.addView(change, changeParams);
        // Shows the flag and the country name in the device's language. It runs once now and again
        // after each pick.
        Runnable renderCountry = () -> countryName.setText(PhoneFormat.flag(countryCode[0])
                + "   " + new Locale("", countryCode[0]).getDisplayCountry());
        renderCountry.run();
        // The picker opens with the current code ticked. Its callback stores the new code and
        // redraws the row.
        change.setOnClickListener(v -> pickCountry(countryCode[0], iso -> {
            countryCode[0] = iso;
            renderCountry.run();
        }));
        LinearLayout.LayoutParams countryParams = spaced(context, 6);
        countryParams.width = MATCH_PARENT;
        box.addView(countryRow, countryParams);

        TextView error = Ui.text(context, "", 13, Ui.NIGHT, Ui.BOLD);
        box.addView(error, spaced(context, 10));

        Button save = new Button(context,
                newAccount ? "Sign up and play" : "Save and play", Ui.RED, Ui.RED_LIP, Ui.WHITE);
        box.addView(save, buttonParams(context, 8));
        // Disabled and faded until a gender chip is tapped.
        save.setEnabled(false);
        save.setAlpha(0.45f);

        for (TextView chip : genderChips) {
            // Replaces each chip's earlier click listener. A tap now always selects that chip,
            // even one already selected, and enables save.
            chip.setOnClickListener(v -> {
                gender[0] = (String) chip.getTag();
                for (TextView other : genderChips) {
                    other.setBackground(chip(context, other.getTag().equals(gender[0])));
                }
                save.setEnabled(true);
                save.setAlpha(1f);
            });
        }

        save.setOnClickListener(v -> {
            // The gender check repeats the disabled state, in case a click arrives without a
            // gender set.
            if (busy || gender[0] == null) {
                return;
            }
            error.setText("");
            JSONObject answers = new JSONObject();
            try {
                answers.put("gender", gender[0] == null ? JSONObject.NULL : gender[0]);
                answers.put("age", age[0]);
                answers.put("country", countryCode[0]);
            } catch (JSONException ignored) {
                // Setting string and int keys on a fresh object cannot throw.
            }
            setBusy(true, save);
            // Success closes the sheet and reports sign-in. Any other reply leaves the sheet up,
            // with the message on its own error line.
            listener.profile(answers, reply -> {
                setBusy(false, save);
                if (reply != null && reply.optBoolean("ok")) {
                    dialog.dismiss();
                    listener.signedIn();
                } else {
                    error.setText(message(reply));
                }
            });
        });
    }

    /**
     * Receives the ISO code of the country picked in pickCountry.
     */
    interface IsoPick {
        void picked(String iso);
    }

    /** A broader list than the phone-code picker: every ISO country. */
    private void pickCountry(String current, IsoPick picked) {
        Context context = getContext();
        // The ISO country codes are copied into a mutable list and sorted by display name in the
        // device's language, ignoring case.
        List<String> isos = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
        Collections.sort(isos, (a, b) -> new Locale("", a).getDisplayCountry()
                .compareToIgnoreCase(new Locale("", b).getDisplayCountry()));
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(Ui.rounded(context, Ui.WHITE, 22));
        int padding = Ui.dp(context, 16);
        panel.setPadding(padding, padding, padding, Ui.dp(context, 8));
        panel.addView(Ui.text(context, "Your country", 20, Ui.BLACK, Ui.DISPLAY));
        EditText search = field(context);
        search.setHint("Search");
        search.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout.LayoutParams searchParams = spaced(context, 12);
        searchParams.width = MATCH_PARENT;
        searchParams.height = Ui.dp(context, 48);
        panel.addView(search, searchParams);
        // current is fixed when the adapter is built, and only that row carries the tick.
        IsoAdapter adapter = new IsoAdapter(context, isos, current);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setSelector(new ColorDrawable(Ui.FILL));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        listParams.topMargin = Ui.dp(context, 8);
        panel.addView(list, listParams);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Positions index the filtered list, so the adapter's item is the row that was tapped.
            picked.picked(adapter.getItem(position));
            dialog.dismiss();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                adapter.filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Width is the view width less 32 dp, capped at 420 dp. Height is 72% of the view.
            // Before layout both come out zero or less and fall back to MATCH_PARENT. At density
            // 3 on a 1080 px wide view, the width is 1080 − 96 = 984 px.
            int width = Math.min(getWidth() - Ui.dp(context, 32), Ui.dp(context, 420));
            int height = (int) (getHeight() * 0.72f);
            window.setLayout(width > 0 ? width : MATCH_PARENT, height > 0 ? height : MATCH_PARENT);
            window.setDimAmount(0.5f);
        }
        dialog.show();
    }

    /**
     * all is the sorted full list; shown is the filtered copy that positions refer to.
     */
    private static final class IsoAdapter extends BaseAdapter {
        private final Context context;
        private final List<String> all;
        private final List<String> shown;
        private final String current;

        IsoAdapter(Context context, List<String> all, String current) {
            this.context = context;
            this.all = all;
            this.shown = new ArrayList<>(all);
            this.current = current;
        }

        /**
         * A query matches a row when the country name contains it, ignoring case, or when it
         * equals the ISO code. In an English locale, " DE " becomes "de", which matches the code
         * DE and names such as Bangladesh. An empty query restores every country.
         */
        void filter(String query) {
            String needle = query.trim().toLowerCase(Locale.ROOT);
            shown.clear();
            for (String iso : all) {
                String name = new Locale("", iso).getDisplayCountry();
                if (needle.isEmpty()
                        || name.toLowerCase(Locale.ROOT).contains(needle)
                        || iso.equalsIgnoreCase(needle)) {
                    shown.add(iso);
                }
            }
            // Tells the ListView that the rows changed so it redraws them from shown.
            notifyDataSetChanged();
        }

        @Override public int getCount() { return shown.size(); }
        @Override public String getItem(int position) { return shown.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View view, ViewGroup parent) {
            // Recycled TextView rows are reused; padding and text are set on every call, so
            // nothing is left over from an earlier row.
            TextView row = view instanceof TextView ? (TextView) view
                    : Ui.text(context, "", 16, Ui.BLACK, Ui.MEDIUM);
            int padding = Ui.dp(context, 12);
            row.setPadding(padding, padding, padding, padding);
            String iso = getItem(position);
            row.setText(PhoneFormat.flag(iso) + "   "
                    + new Locale("", iso).getDisplayCountry()
                    + (iso.equals(current) ? "   ✓" : ""));
            return row;
        }
    }

    /**
     * Does nothing while a request is pending, so the dial code cannot change under an in-flight
     * request.
     */
    private void openPicker() {
        if (busy) {
            return;
        }
        Context context = getContext();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(Ui.rounded(context, Ui.WHITE, 22));
        int padding = Ui.dp(context, 16);
        panel.setPadding(padding, padding, padding, Ui.dp(context, 8));
        panel.addView(Ui.text(context, "Country code", 20, Ui.BLACK, Ui.DISPLAY));

        EditText search = field(context);
        search.setHint("Search");
        search.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        LinearLayout.LayoutParams searchParams = spaced(context, 12);
        searchParams.width = MATCH_PARENT;
        searchParams.height = Ui.dp(context, 48);
        panel.addView(search, searchParams);

        // Lists the dial-code countries from codes.all, in that list's order.
        CountryAdapter adapter = new CountryAdapter(context, codes.all);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setSelector(new ColorDrawable(Ui.FILL));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        listParams.topMargin = Ui.dp(context, 8);
        panel.addView(list, listParams);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Only the dial code changes. The typed digits stay and are combined with the new code
            // on the next submit.
            country = adapter.getItem(position);
            showCountry();
            dialog.dismiss();
            phone.requestFocus();
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) { }
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {
                adapter.filter(s.toString());
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Same sizing as the ISO picker: 32 dp narrower than the view, at most 420 dp, 72% of
            // its height, and MATCH_PARENT before layout.
            int width = Math.min(getWidth() - Ui.dp(context, 32), Ui.dp(context, 420));
            int height = (int) (getHeight() * 0.72f);
            window.setLayout(width > 0 ? width : MATCH_PARENT, height > 0 ? height : MATCH_PARENT);
            window.setDimAmount(0.5f);
        }
        dialog.show();
    }

    /**
     * Filtered list of dial-code countries. all is the full list from CountryCodes; shown is what
     * the ListView indexes.
     */
    private static final class CountryAdapter extends BaseAdapter {
        private final Context context;
        private final List<CountryCodes.Country> all;
        private final List<CountryCodes.Country> shown;

        CountryAdapter(Context context, List<CountryCodes.Country> all) {
            this.context = context;
            this.all = all;
            this.shown = new ArrayList<>(all);
        }

        void filter(String query) {
            // Strips "+" so "+44" matches as "44". A query matches when the name contains it, the
            // dial code starts with it, or it equals the ISO code. "+4" matches every dial code
            // beginning with 4.
            String needle = query.trim().toLowerCase(Locale.ROOT).replace("+", "");
            shown.clear();
            for (CountryCodes.Country country : all) {
                if (needle.isEmpty()
                        || country.name.toLowerCase(Locale.ROOT).contains(needle)
                        || country.dial.startsWith(needle)
                        || country.iso.equalsIgnoreCase(needle)) {
                    shown.add(country);
                }
            }
            notifyDataSetChanged();
        }

        @Override public int getCount() { return shown.size(); }
        @Override public CountryCodes.Country getItem(int position) { return shown.get(position); }
        @Override public long getItemId(int position) { return position; }

        @Override public View getView(int position, View view, ViewGroup parent) {
            TextView row = view instanceof TextView ? (TextView) view
                    : Ui.text(context, "", 16, Ui.BLACK, Ui.MEDIUM);
            int padding = Ui.dp(context, 12);
            row.setPadding(padding, padding, padding, padding);
            CountryCodes.Country c = getItem(position);
            // Each row reads flag, name, then "+" and the dial code.
            row.setText(c.flag() + "   " + c.name + "   +" + c.dial);
            return row;
        }
    }

    /**
     * Only the button passed in shows the spinner. Any other button on a sheet stays enabled. The
     * main form's fields and code button are disabled whichever button is busy.
     */
    private void setBusy(boolean on, Button button) {
        busy = on;
        button.setBusy(on);
        phone.setEnabled(!on);
        pin.setEnabled(!on);
        countryButton.setEnabled(!on);
    }

    /**
     * Falls back to OFFLINE when there is no reply, or when its message is missing or empty.
     */
    private static String message(JSONObject reply) {
        if (reply == null) {
            return OFFLINE;
        }
        String message = reply.optString("message", "");
        return message.isEmpty() ? OFFLINE : message;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Uses this view's window token to close the soft keyboard, if the service is
            // available.
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    // ---- builders ----

    /**
     * Caps the column's width, so the inputs keep a readable measure on a wide
     * screen while the column stays centred.
     */
    private static final class MaxWidthColumn extends LinearLayout {
        /**
         * The largest width, in pixels, that the column will take.
         */
        private final int maxWidth;

        MaxWidthColumn(Context context, int maxWidth) {
            super(context);
            this.maxWidth = maxWidth;
        }

        /**
         * Narrows only specs wider than the cap. At density 2, a 1200 px spec becomes EXACTLY 840
         * px, while an 800 px spec passes through unchanged.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            if (width > maxWidth) {
                widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    private static TextView label(Context context, String value) {
        return Ui.text(context, value, 13, Ui.BLACK, Ui.DISPLAY);
    }

    private static TextView note(Context context, String value) {
        TextView view = Ui.text(context, value, 12.5f, Ui.MUTED, Ui.MEDIUM);
        view.setLineSpacing(0, 1.25f);
        return view;
    }

    /**
     * The pill background for gender chips and the profile's country row. Selected uses SKY_LINE
     * with a 2 dp SKY_DEEP stroke; unselected uses FILL with a LINE stroke.
     */
    private static GradientDrawable chip(Context context, boolean on) {
        GradientDrawable fill = Ui.rounded(context, on ? Ui.SKY_LINE : Ui.FILL, 999);
        fill.setStroke(Ui.dp(context, 2), on ? Ui.SKY_DEEP : Ui.LINE);
        return fill;
    }

    /**
     * The shared styled text input. Its focus listener swaps in the focused variant of Ui.field's
     * background, and back again on blur.
     */
    private static EditText field(Context context) {
        EditText view = new EditText(context);
        view.setTextColor(Ui.BLACK);
        view.setHintTextColor(Ui.PLACEHOLDER);
        view.setTextSize(17);
        view.setTypeface(Ui.MEDIUM);
        view.setSingleLine(true);
        view.setBackground(Ui.field(context, false, false));
        int side = Ui.dp(context, 13);
        view.setPadding(side, 0, side, 0);
        // Drops the theme's tint so the custom background shows as drawn.
        view.setBackgroundTintList(null);
        view.setOnFocusChangeListener((v, focused) -> v.setBackground(
                Ui.field(context, false, focused)));
        return view;
    }

    /**
     * Wrap-content params with a top margin in dp. Callers overwrite width or height where a row
     * must fill or fix its size.
     */
    private static LinearLayout.LayoutParams spaced(Context context, int top) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.topMargin = Ui.dp(context, top);
        return params;
    }

    /**
     * A full-width row 58 dp tall with a top margin in dp.
     */
    private static LinearLayout.LayoutParams buttonParams(Context context, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                MATCH_PARENT, Ui.dp(context, 58));
        params.topMargin = Ui.dp(context, top);
        return params;
    }

    /**
     * A button that holds its place while busy: the title is hidden, not
     * removed, so the button never changes size.
     */
    static final class Button extends FrameLayout {
        private final TextView label;
        private final ProgressBar spinner;

        Button(Context context, String title, int fill, int lip, int ink) {
            super(context);
            setBackground(Ui.lip(context, fill, lip, 16, 4));
            setClickable(true);
            setFocusable(true);
            label = Ui.text(context, title, 17, ink, Ui.DISPLAY);
            label.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER);
            // The 4 dp bottom margin equals the last argument given to Ui.lip, and the spinner
            // uses the same value.
            labelParams.bottomMargin = Ui.dp(context, 4);
            addView(label, labelParams);

            spinner = new ProgressBar(context);
            spinner.setIndeterminate(true);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(ink));
            spinner.setVisibility(GONE);
            int side = Ui.dp(context, 24);
            FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(
                    side, side, Gravity.CENTER);
            spinnerParams.bottomMargin = Ui.dp(context, 4);
            addView(spinner, spinnerParams);
            setContentDescription(title);
        }

        /**
         * INVISIBLE keeps the title's measured size while the spinner shows. Disabling the button
         * stops taps from reaching its click listener until busy is cleared.
         */
        void setBusy(boolean on) {
            setEnabled(!on);
            setAlpha(on ? 0.7f : 1f);
            label.setVisibility(on ? INVISIBLE : VISIBLE);
            spinner.setVisibility(on ? VISIBLE : GONE);
        }
    }

    /**
     * LEAD sits under the title, PIN_EXPLAINER under the PIN field, and OFFLINE is shown when a
     * reply is missing or has no message.
     */
    static final String LEAD = "One number, one PIN, everything here.";
    static final String PIN_EXPLAINER = "Choose a 6-digit PIN you will remember.";
    static final String OFFLINE = "Unable to connect. Try again.";

    // Bounds and default of the age slider.
    static final int AGE_MIN = 13;
    /**
     * The slider's maximum is AGE_MAX - AGE_MIN, which is 67 steps.
     */
    static final int AGE_MAX = 80;
    /**
     * Shown before the slider is touched, and sent as the age if it never moves.
     */
    static final int AGE_DEFAULT = 24;
}
