/*
 * Turns a press and hold on a view into a series of clicks: one click on touch down, repeats from
 * 300 ms on, and faster repeats as the hold goes on. onTouch starts and stops two Runnables on one
 * Handler: action sends the clicks and speedUp shortens interval, the repeat delay that both of
 * them read.
 */
package com.pelrevex.configuration.tools;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Создает события клика при удержании кнопки нажатой
 */
public class ButtonClickAndHoldListener implements View.OnTouchListener {
    private View button;
    private final Handler handler = new Handler();

    private final long holdDelay = 300;
    private final long speedUpDelay = 1500;
    private final long repeatInterval = 150;
    private final long repeatShortInterval = 75;
    private final long repeatShortestInterval = 30;

    /**
     * Current repeat delay. onTouch resets it to 150 ms on each press, and speedUp lowers it while
     * the press lasts.
     */
    private long interval;

    private final View.OnClickListener clickListener;
    private Runnable action;
    private Runnable speedUp;

    public ButtonClickAndHoldListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;

        action = new Runnable() {
            @Override
            public void run() {
                // The runnable posts itself again before clicking, so clicks keep repeating until
                // onTouch removes it. button is the view from the most recent onTouch.
                handler.postDelayed(this, interval);
                clickListener.onClick(button);
            }
        };

        speedUp = new Runnable() {
            @Override
            public void run() {
                // Trace: at 1500 ms interval is 150, which is not below 150, so it becomes 75. At
                // 3000 ms 75 is below 150, so it becomes 30, and it stays 30 from then on.
                interval = interval < repeatInterval ? repeatShortestInterval : repeatShortInterval;
                handler.postDelayed(this, speedUpDelay);
            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        button = v;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Clearing pending callbacks first keeps two chains from running at once when a
                // second DOWN comes without an UP.
                handler.removeCallbacks(speedUp);
                handler.removeCallbacks(action);
                interval = repeatInterval;
                handler.postDelayed(action, holdDelay);
                handler.postDelayed(speedUp, speedUpDelay);
                v.setPressed(true);
                clickListener.onClick(v); // single click event on press
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(speedUp);
                handler.removeCallbacks(action);
                v.setPressed(false);
                return true;
            // Other actions, such as moves, are not handled: onTouch returns false and the repeats
            // go on.
            default:
                break;
        }
        return false;
    }
}
