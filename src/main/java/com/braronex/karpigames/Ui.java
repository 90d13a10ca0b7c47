/*
 * Holds the app's colour palette, system typefaces and small helpers that build views and
 * drawables in code rather than from layout files. Sizes are given in dp and turned into pixels by
 * dp, which rounded, field and lip all build on; lip then stacks two rounded shapes. The window
 * helpers recolour the navigation bar and decor background, either at once or animated frame by
 * frame, and switch icon contrast on both system bars. The factories return a new object on every
 * call, so callers can tint or resize their copy freely.
 */
package com.braronex.karpigames;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

// Shared palette and tiny view factories.
final class Ui {
    static final int INK = Color.parseColor("#0c0a1d");
    static final int SKY = Color.parseColor("#8fc4f5");
    static final int SKY_DEEP = Color.parseColor("#2a78d6");
    static final int SKY_LIP = Color.parseColor("#5f9fe0");
    static final int SKY_LINE = Color.parseColor("#b9dbfa");
    static final int CLOUD_UNDER = Color.parseColor("#cfe4fb");
    static final int BLACK = Color.parseColor("#000000");
    static final int MUTED = Color.parseColor("#44445a");
    static final int WHITE = Color.parseColor("#ffffff");
    static final int FILL = Color.parseColor("#f2f2f7");
    static final int LINE = Color.parseColor("#d3d3df");
    static final int PLACEHOLDER = Color.parseColor("#9d9db0");
    static final int RED = Color.parseColor("#e2142d");
    static final int RED_LIP = Color.parseColor("#a3091d");
    static final int NIGHT = Color.parseColor("#1b2240");
    // Display (black weight), bold and medium system faces.
    static final Typeface DISPLAY = Typeface.create("sans-serif-black", Typeface.NORMAL);
    static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    // Two-tone cloud built from circles and a capsule, scaled to the view's width.
    static final class CloudView extends View {
        private final Paint under = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint top = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF capsule = new RectF();

        CloudView(Context context) {
            super(context);
            under.setColor(CLOUD_UNDER);
            top.setColor(WHITE);
            // It has no text or action, so accessibility services skip it.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onDraw(Canvas c) {
            // Worked example: a 440 px wide view gives a unit of 2, so the middle under circle is
            // centred at (220, 112) with radius 92. The shape spans 2 to 108 units down, so the
            // view needs a height of about 108/220 of its width or the bottom is clipped.
            float unit = getWidth() / 220f; // the shape is laid out on a 220-unit-wide grid.
            // The under layer is drawn first and sits 8 to 10 units lower than the white layer
            // painted over it, leaving a pale blue rim along the bottom edge; swapping the order
            // would hide the white shapes.
            c.drawCircle(60 * unit, 72 * unit, 36 * unit, under);
            c.drawCircle(110 * unit, 56 * unit, 46 * unit, under);
            c.drawCircle(166 * unit, 72 * unit, 38 * unit, under);
            capsule.set(40 * unit, 70 * unit, 190 * unit, 108 * unit);
            c.drawRoundRect(capsule, 19 * unit, 19 * unit, under);
            c.drawCircle(60 * unit, 64 * unit, 34 * unit, top);
            c.drawCircle(110 * unit, 46 * unit, 44 * unit, top);
            c.drawCircle(166 * unit, 64 * unit, 36 * unit, top);
            capsule.set(40 * unit, 60 * unit, 190 * unit, 96 * unit);
            c.drawRoundRect(capsule, 18 * unit, 18 * unit, top);
        }
    }

    static int dp(Context c, float v) {
        // Multiplies by the display density and rounds to whole pixels, for example 14 dp at
        // density 2.0 gives 28 px.
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    static GradientDrawable rounded(Context c, int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(c, radiusDp));
        return d;
    }

    // Input background: filled once it has text, deep-blue border while focused.
    static GradientDrawable field(Context c, boolean hasText, boolean focused) {
        // Fill depends only on hasText and the border only on focused, so all four combinations
        // are possible.
        GradientDrawable d = rounded(c, hasText ? FILL : WHITE, 14);
        d.setStroke(dp(c, 2), focused ? SKY_DEEP : LINE);
        return d;
    }

    // A face over a bottom shadow that shows lipDp below it.
    static LayerDrawable lip(Context c, int face, int shadow, float radiusDp, float lipDp) {
        LayerDrawable l = new LayerDrawable(new GradientDrawable[]{
                rounded(c, shadow, radiusDp), rounded(c, face, radiusDp)});
        // Only the face (layer 1) is inset at the bottom, so the shadow (layer 0) shows as a band
        // lipDp tall, e.g. 4 dp at density 3 leaves a 12 px strip.
        l.setLayerInset(1, 0, 0, 0, dp(c, lipDp));
        return l;
    }

    // Paints the navigation bar and the decor view background in the same colour.
    static void systemChrome(Activity activity, int color) {
        Window window = activity.getWindow();
        window.setNavigationBarColor(color);
        window.getDecorView().setBackgroundColor(color);
    }

    static void fadeSystemChrome(Activity activity, int from, int to, long duration) {
        // ofArgb blends each colour channel separately, so midway frames are true colour mixes
        // rather than jumps in the packed integer.
        ValueAnimator animator = ValueAnimator.ofArgb(from, to);
        animator.setDuration(duration);
        // Every animation frame repaints both the navigation bar and the decor background through
        // systemChrome.
        animator.addUpdateListener(a -> systemChrome(activity, (Integer) a.getAnimatedValue()));
        animator.start();
    }

    // Sets the light appearance (dark icons) of both the status and navigation bars.
    static void darkStatusIcons(Activity activity, boolean dark) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                activity.getWindow(), activity.getWindow().getDecorView());
        // Passing true gives dark icons meant for light bar backgrounds; false gives light icons.
        controller.setAppearanceLightStatusBars(dark);
        controller.setAppearanceLightNavigationBars(dark);
    }

    static TextView text(Context c, String value, float sizeSp, int color, Typeface face) {
        TextView t = new TextView(c);
        t.setText(value);
        // Size is set in sp so text follows the user's font scale setting.
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        // A null face keeps the TextView's default typeface.
        if (face != null) t.setTypeface(face);
        return t;
    }

    /**
     * Private so Ui is never instantiated; every member is static.
     */
    private Ui() {
    }
}
