package com.braronex.karpigames;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The launch loader: a sky-coloured background, three white clouds that drift
 * independently, the KarpiGames mark breathing on a 1100ms beat, and a progress
 * track that fills from a visible 8% floor.
 *
 * Progress only ever grows; lower values than the one shown are ignored.
 */
final class LoaderView extends FrameLayout {

    /** The mark's size in dp. */
    static final int LOGO_DP = 113;

    private static final int TRACK_WIDTH_DP = 140;
    private static final int TRACK_HEIGHT_DP = 6;
    private static final int TRACK_GAP_DP = 34;

    private final Ui.CloudView[] clouds = new Ui.CloudView[3];
    private final ObjectAnimator[] drifts = new ObjectAnimator[3];
    private final ImageView logo;
    private final FrameLayout track;
    private final View fill;
    private final ObjectAnimator breathe;
    private float shown;

    LoaderView(Context context) {
        super(context);
        // Opaque sky under the clouds.
        setBackgroundColor(context.getColor(R.color.karpi_sky));
        // Clickable so touches on the loader are consumed and never reach the views beneath it.
        setClickable(true);
        setContentDescription("Loading KarpiGames");

        for (int i = 0; i < clouds.length; i++) {
            clouds[i] = new Ui.CloudView(context);
            // Clouds start invisible and fade in once attached.
            clouds[i].setAlpha(0f);
            // The 0x0 size is a placeholder. onLayout measures and places each cloud at its real
            // size.
            addView(clouds[i], new FrameLayout.LayoutParams(0, 0));
        }

        logo = new ImageView(context);
        logo.setImageResource(R.drawable.karpi_logo);
        // The loader's own description speaks for the screen, so the mark is left out of
        // accessibility.
        logo.setContentDescription(null);
        addView(logo, new FrameLayout.LayoutParams(
                Ui.dp(context, LOGO_DP), Ui.dp(context, LOGO_DP), Gravity.CENTER));

        track = new FrameLayout(context);
        track.setBackground(Ui.rounded(context, Ui.WHITE, 3f));
        // Keeps the fill's corners inside the rounded track.
        track.setClipToOutline(true);
        track.setAlpha(0f);

        fill = new View(context);
        fill.setBackground(Ui.rounded(context, Ui.SKY_DEEP, 3f));
        // Pivot at the left edge so the fill grows rightward from the start of the track.
        fill.setPivotX(0f);
        // The 8% starting width matches the floor that setProgress clamps to.
        fill.setScaleX(0.08f);
        track.addView(fill, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // The top gravity is only a starting point. onLayout moves the track under the mark.
        addView(track, new FrameLayout.LayoutParams(
                Ui.dp(context, TRACK_WIDTH_DP), Ui.dp(context, TRACK_HEIGHT_DP),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        breathe = ObjectAnimator.ofPropertyValuesHolder(logo,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.05f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.05f));
        // The 300ms delay matches the track's fade-in delay, so both begin together.
        breathe.setStartDelay(300);
        breathe.setDuration(1100);
        breathe.setRepeatCount(ValueAnimator.INFINITE);
        breathe.setRepeatMode(ValueAnimator.REVERSE);
        breathe.setInterpolator(new AccelerateDecelerateInterpolator());

        for (int i = 0; i < clouds.length; i++) {
            float range = Ui.dp(context, 8f);
            drifts[i] = ObjectAnimator.ofFloat(clouds[i], View.TRANSLATION_X,
                    i == 1 ? range : -range, i == 1 ? -range : range);
            // Durations of 5000, 6000 and 7000ms keep the three clouds out of step.
            drifts[i].setDuration(5000 + i * 1000L);
            drifts[i].setRepeatCount(ValueAnimator.INFINITE);
            drifts[i].setRepeatMode(ValueAnimator.REVERSE);
            drifts[i].setInterpolator(new AccelerateDecelerateInterpolator());
        }
    }

    // Clouds 210/230/150dp wide: the first 58dp off the left edge at 0.26 down, the
    // second 150dp in from the right at 0.15 down, the third at 0.56 across and 0.66 down.
    // The track sits TRACK_GAP_DP under the mark's bottom edge.
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        // Nothing is placed until the view has a real size.
        if (width == 0 || height == 0) return;
        Context context = getContext();
        int sideways = Ui.dp(context, 58f);
        place(clouds[0], -sideways, Math.round(height * 0.26f), Ui.dp(context, 210f));
        place(clouds[1], width - Ui.dp(context, 150f), Math.round(height * 0.15f),
                Ui.dp(context, 230f));
        place(clouds[2], Math.round(width * 0.56f), Math.round(height * 0.66f),
                Ui.dp(context, 150f));
        // The mark is centred, so its bottom edge sits LOGO_DP/2 below the middle. For example, at
        // 2px per dp and 1600px tall, 800 + about 181 (90.5dp) gives 981px.
        int trackTop = height / 2 + Ui.dp(context, LOGO_DP / 2f + TRACK_GAP_DP);
        // Keeps the horizontal position from super.onLayout and only moves the track down.
        track.layout(track.getLeft(), trackTop, track.getRight(),
                trackTop + track.getMeasuredHeight());
    }

    private void place(View view, int left, int top, int width) {
        // For example, 210dp wide gives 105dp tall.
        int height = width / 2; // clouds are twice as wide as they are tall
        // Measured here because the FrameLayout pass measured it at 0x0.
        view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(left, top, left + width, top + height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clouds fade in over 600ms, 80ms apart.
        for (int i = 0; i < clouds.length; i++) {
            clouds[i].animate().alpha(1f).setStartDelay(100 + i * 80L).setDuration(600)
                    .setInterpolator(new DecelerateInterpolator()).start();
            // Drift starts at once, while the cloud is still fading in.
            drifts[i].start();
        }
        track.animate().alpha(1f).setStartDelay(300).setDuration(350).start();
        breathe.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Repeating animations must stop with the view.
        breathe.cancel();
        // The drift and breathe animators repeat forever. onAttachedToWindow starts them again on
        // reattach.
        for (ObjectAnimator drift : drifts) drift.cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Grow the track to {@code fraction}, clamped to 8%..100%. Never shrinks: values at
     * or below the shown progress are ignored.
     */
    void setProgress(float fraction) {
        fraction = Math.max(0.08f, Math.min(1f, fraction));
        // Equal or lower values are dropped. For example, 0.5 then 0.3 stays at 0.5, and 0.02
        // becomes 0.08.
        if (fraction <= shown) return;
        shown = fraction;
        // A newer scaleX animation takes over from one still running.
        fill.animate().scaleX(fraction).setDuration(220)
                .setInterpolator(new DecelerateInterpolator()).start();
    }
}
