/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no Maven
 * repository serves. Written from what NewMultiViewActivity calls: a menu layout lies behind the
 * activity's window content, toggle() slides the content aside to show it and back to hide it.
 * Swiping is not supported (the app sets touch mode 2, none); mode 0 opens the menu on the left,
 * 1 on the right.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private View menu;
    private View content;
    private boolean menuShowing = false;
    private float fadeDegree = 0;
    private int shadowWidth = 0;
    private Drawable shadowDrawable;
    private int behindOffset = 0;
    private int mode = 0;

    public SlidingMenu(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setFadeDegree(float degree) {
        // Any value is kept here; the library's setFadeDegree throws IllegalStateException for a
        // degree outside 0 to 1, while in this stub a degree above 1 makes the closed menu's alpha
        // negative in slideTo.
        fadeDegree = degree;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = getResources().getDrawable(resId);
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        layoutMenu();
    }

    public void setMode(int mode) {
        // Any value but 1 puts the menu on the left in this stub; the library throws
        // IllegalStateException for modes other than 0, 1 and 2, and 2 (LEFT_RIGHT) shows a second
        // menu that this stub lacks.
        this.mode = mode;
        layoutMenu();
    }

    public void setTouchModeAbove(int touchMode) {
        // no swiping here: every touch mode behaves as 2 (none), the one the app sets
    }

    public void setMenu(int layoutRes) {
        if (menu != null) {
            removeView(menu);
        }
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        addView(menu, 0);
        layoutMenu();
        menu.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the window's content (slideStyle 0: the whole decor child, action bar included;
     * otherwise the content view only) on top of the menu.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent;
        // Any nonzero style is taken as the content style here, and a second attach is not
        // refused; the library throws for a style other than 0 or 1 and for a menu that already
        // has a parent.
        if (slideStyle == 0) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        View child = parent.getChildAt(0);
        parent.removeView(child);
        if (child.getBackground() == null) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(
                    new int[]{android.R.attr.windowBackground});
            child.setBackgroundResource(a.getResourceId(0, 0));
            a.recycle();
        }
        content = child;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        menuShowing = !menuShowing;
        if (menu == null || content == null) {
            return;
        }
        int width = getWidth() - behindOffset;
        float target = menuShowing ? (mode == 1 ? -width : width) : 0;
        if (menuShowing) {
            menu.setVisibility(View.VISIBLE);
        }
        if (!animate) {
            slideTo(target);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(content.getTranslationX(), target);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slideTo((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void slideTo(float x) {
        content.setTranslationX(x);
        int width = getWidth() - behindOffset;
        float open = width > 0 ? Math.abs(x) / width : (menuShowing ? 1 : 0);
        menu.setAlpha(1 - fadeDegree * (1 - open));
        if (!menuShowing && x == 0) {
            menu.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    private void layoutMenu() {
        if (menu == null) {
            return;
        }
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                mode == 1 ? Gravity.RIGHT : Gravity.LEFT);
        if (mode == 1) {
            lp.leftMargin = behindOffset;
        } else {
            lp.rightMargin = behindOffset;
        }
        menu.setLayoutParams(lp);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // the shadow falls on the menu along the content's edge
        if (shadowDrawable != null && content != null && content.getTranslationX() != 0) {
            int edge = (int) content.getTranslationX() + (mode == 1 ? getWidth() : 0);
            if (mode == 1) {
                shadowDrawable.setBounds(edge, 0, edge + shadowWidth, getHeight());
            } else {
                shadowDrawable.setBounds(edge - shadowWidth, 0, edge, getHeight());
            }
            shadowDrawable.draw(canvas);
        }
    }
}
