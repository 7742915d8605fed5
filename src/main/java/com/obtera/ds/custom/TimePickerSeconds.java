/*
 * A custom time picker that shows hours, minutes and seconds in three text views, each with an up
 * and a down button. Each touch listener sets a pressed flag on touch-down and steps its field
 * once on release. A background thread polls the flags every 50 ms and auto-repeats held buttons.
 * Every change is posted to a Handler, so the text views are only touched on the handler's thread.
 * The text views hold the only copy of the value: a decrement keeps the total at 1 second or more,
 * and an increment keeps it at or below maxValue seconds.
 */
package com.obtera.ds.custom;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtera.ds.tytan.R;

public class TimePickerSeconds extends FrameLayout
{
    /**
     * Its visibility is kept equal to this view's own in setVisibility.
     */
    LinearLayout container;
    /**
     * Hours, minutes and seconds live only as the text of these views; every getter and step
     * method parses the text back with Integer.parseInt.
     */
    TextView hourText;
    TextView minuteText;
    TextView secondText;
    ImageView hourUpButton;
    ImageView hourDownButton;
    ImageView minuteUpButton;
    ImageView minuteDownButton;
    ImageView secondUpButton;
    ImageView secondDownButton;

    /**
     * Upper bound, in seconds, for getTimeInSeconds; the increment methods refuse any step that
     * would exceed it.
     */
    final int maxValue = 65534;
    /**
     * Sleep time of the repeat thread between two calls to repeatHeldButtons.
     */
    final int pollIntervalMs = 50;
    /**
     * A held button repeats only once its tick count is above this value, and then only on ticks
     * divisible by repeatPeriod. Tick 15 is odd, so the first repeat is on tick 16, about 800 ms
     * into the hold, and after that every 2 ticks (about 100 ms).
     */
    final int repeatStartCount = 14;
    final int repeatPeriod = 2;

    /**
     * Per-button counts of poll ticks during the current hold; only repeatHeldButtons reads or
     * writes them, and it resets each to 0 while its button is up.
     */
    int hourUpHoldTicks = 0;
    int minuteUpHoldTicks = 0;
    int secondUpHoldTicks = 0;
    int hourDownHoldTicks = 0;
    int minuteDownHoldTicks = 0;
    int secondDownHoldTicks = 0;

    /**
     * Set by the touch listeners and read by the repeat thread on each tick, which decides from
     * them which counters advance.
     */
    boolean hourUpPressed = false;
    boolean minuteUpPressed = false;
    boolean secondUpPressed = false;
    boolean hourDownPressed = false;
    boolean minuteDownPressed = false;
    boolean secondDownPressed = false;

    /**
     * The no-argument constructor binds this Handler to the looper of the thread that builds the
     * view. The step methods post to it, so the repeat thread never writes the text views itself.
     */
    Handler handler = new Handler();
    /**
     * Cleared in onDetachedFromWindow; the repeat thread reads it before every pass, so it exits
     * within about one poll interval.
     */
    volatile boolean running = true;

    public TimePickerSeconds(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    //================================================
    public TimePickerSeconds(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the inflated children findable by findViewById below; each
        // cast assumes the layout's id has that widget type.
        inflater.inflate(R.layout.time_picker_seconds, this, true);

        // Container layout
        container = (LinearLayout) findViewById(R.id.container);

        // Buttons
        hourUpButton = (ImageView) findViewById(R.id.hourUpButton);
        hourDownButton = (ImageView) findViewById(R.id.hourDownButton);
        minuteUpButton = (ImageView) findViewById(R.id.minuteUpButton);
        minuteDownButton = (ImageView) findViewById(R.id.minuteDownButton);
        secondUpButton = (ImageView) findViewById(R.id.secondUpButton);
        secondDownButton = (ImageView) findViewById(R.id.secondDownButton);

        // TextViews
        hourText = (TextView) findViewById(R.id.hoursView);
        minuteText = (TextView) findViewById(R.id.minutesView);
        secondText = (TextView) findViewById(R.id.secondsView);

        try
        {
            // Touches on buttons
            // Hour up
            hourUpButton.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Touch-down only marks the button as held; the step happens on release, so a
                    // quick tap changes the value exactly once.
                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            hourUpPressed = true;
                            break;
                        }
                        // Release also ends any auto-repeat: the flag is cleared, and the next
                        // poll tick resets the counter. The release still adds one final step
                        // after a long hold.
                        case MotionEvent.ACTION_UP:    // finger went up
                        {
                            hourUpPressed = false;
                            incrementHour();
                            break;
                        }
                        // Cancel clears the flag without a step, so a gesture taken over by a
                        // parent leaves the value unchanged.
                        case MotionEvent.ACTION_CANCEL:    // A parent is intercepting the event
                        {
                            hourUpPressed = false;
                            break;
                        }
                    }
                    // Returning false leaves the event unconsumed, so the button's own touch
                    // handling still receives it.
                    return false;
                }
            });

            // Hour down
            hourDownButton.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                  switch (event.getAction())
                  {
                    case MotionEvent.ACTION_DOWN:
                    {
                        hourDownPressed = true;
                        break;
                    }
                    case MotionEvent.ACTION_UP:    // finger went up
                    {
                        hourDownPressed = false;
                        // Same press, release and cancel pattern as hour-up, stepping the hour
                        // down on release.
                        decrementHour();
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL:    // A parent is intercepting the event
                    {
                        hourDownPressed = false;
                        break;
                    }
                  }

                  return false;
                }
            });

            // Minute up
            minuteUpButton.setOnTouchListener(new OnTouchListener()
            {
              @Override
              public boolean onTouch(View v, MotionEvent event)
              {
                switch (event.getAction())
                {
                  case MotionEvent.ACTION_DOWN:
                  {
                    minuteUpPressed = true;
                    break;
                  }
                  case MotionEvent.ACTION_UP:    // finger went up
                  {
                    minuteUpPressed = false;
                    // Minute-up follows the same pattern; incrementMinute applies its own limits.
                    incrementMinute();
                    break;
                  }
                  case MotionEvent.ACTION_CANCEL:    // A parent is intercepting the event
                  {
                    minuteUpPressed = false;
                    break;
                  }
                }

                return false;
              }
            });

            // Minute down
            minuteDownButton.setOnTouchListener(new OnTouchListener()
            {
              @Override
              public boolean onTouch(View v, MotionEvent event)
              {
                switch (event.getAction())
                {
                  case MotionEvent.ACTION_DOWN:
                  {
                    minuteDownPressed = true;
                    break;
                  }
                  case MotionEvent.ACTION_UP:    // finger went up
                  {
                    minuteDownPressed = false;
                    decrementMinute();
                    break;
                  }
                  case MotionEvent.ACTION_CANCEL:    // A parent is intercepting the event
                  {
                    minuteDownPressed = false;
                    break;
                  }
                }

                return false;
              }
            });

            // Second up
            secondUpButton.setOnTouchListener(new OnTouchListener()
            {
              @Override
              public boolean onTouch(View v, MotionEvent event)
              {
                switch (event.getAction())
                {
                  case MotionEvent.ACTION_DOWN:
                  {
                    secondUpPressed = true;
                    break;
                  }
                  case MotionEvent.ACTION_UP:    // finger went up
                  {
                    secondUpPressed = false;
                    // Second-up follows the same pattern; incrementSecond applies its own limits.
                    incrementSecond();
                    break;
                  }
                  case MotionEvent.ACTION_CANCEL:    // A parent is intercepting the event
                  {
                    secondUpPressed = false;
                    break;
                  }
                }

                return false;
              }
            });

            // Second down
            secondDownButton.setOnTouchListener(new OnTouchListener()
            {
              @Override
              public boolean onTouch(View v, MotionEvent event)
              {
                switch (event.getAction())
                {
                  case MotionEvent.ACTION_DOWN:
                  {
                    secondDownPressed = true;
                    break;
                  }
                  case MotionEvent.ACTION_UP:    // finger went up
                  {
                    secondDownPressed = false;
                    // Second-down follows the same pattern; decrementSecond keeps the total at 1
                    // second or more.
                    decrementSecond();
                    break;
                  }
                  case MotionEvent.ACTION_CANCEL:    // A parent is intercepting the event
                  {
                    secondDownPressed = false;
                    break;
                  }
                }

                return false;
              }
            });

            // Create separate thread to handle continuous clicks on buttons
            new Thread(new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  // Polls the shared flags; any exception, including an interrupt during sleep,
                  // leaves the loop through the catch below and ends the thread.
                  while (running)
                  {
                    repeatHeldButtons();
                    // Sets the tick length that repeatStartCount and repeatPeriod are counted in.
                    Thread.sleep(pollIntervalMs);
                  }
                }
                catch (Exception ex)
                {
                  // Once this catch runs, the thread has ended, and held buttons no longer
                  // auto-repeat.
                  ex.printStackTrace();
                }
              }
            }).start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //================================================
    void repeatHeldButtons()
    {
        // Hour up
        if (hourUpPressed)
        {
            // A hold of n ticks gives repeats on ticks 16, 18, 20 and so on; a 1-second hold (20
            // ticks) gives three repeats, plus the one step on release.
            hourUpHoldTicks++;
            if (hourUpHoldTicks > repeatStartCount)
            {
                if (hourUpHoldTicks % repeatPeriod == 0)
                {
                    incrementHour();
                }
            }
        }
        else
        {
            // Resetting while the button is up makes the next press wait the full start delay
            // again.
            hourUpHoldTicks = 0;
        }

        // Hour down
        if (hourDownPressed)
        {
            hourDownHoldTicks++;
            if (hourDownHoldTicks > repeatStartCount)
            {
                if (hourDownHoldTicks % repeatPeriod == 0)
                {
                    decrementHour();
                }
            }
        }
        else
        {
            hourDownHoldTicks = 0;
        }

        // Minute up
        if (minuteUpPressed)
        {
            minuteUpHoldTicks++;
            if (minuteUpHoldTicks > repeatStartCount)
            {
                if (minuteUpHoldTicks % repeatPeriod == 0)
                {
                    incrementMinute();
                }
            }
        }
        else
        {
            minuteUpHoldTicks = 0;
        }

        // Minute down
        if (minuteDownPressed)
        {
            minuteDownHoldTicks++;
            if (minuteDownHoldTicks > repeatStartCount)
            {
                if (minuteDownHoldTicks % repeatPeriod == 0)
                {
                    decrementMinute();
                }
            }
        }
        else
        {
            minuteDownHoldTicks = 0;
        }

        // Second up
        if (secondUpPressed)
        {
            secondUpHoldTicks++;
            if (secondUpHoldTicks > repeatStartCount)
            {
                if (secondUpHoldTicks % repeatPeriod == 0)
                {
                    incrementSecond();
                }
            }
        }
        else
        {
            secondUpHoldTicks = 0;
        }

        // Second down
        if (secondDownPressed)
        {
            secondDownHoldTicks++;
            if (secondDownHoldTicks > repeatStartCount)
            {
                if (secondDownHoldTicks % repeatPeriod == 0)
                {
                    decrementSecond();
                }
            }
        }
        else
        {
            secondDownHoldTicks = 0;
        }
    }

    //================================================
    public int getHour()
    {
        // Integer.parseInt throws NumberFormatException if the text is not a plain integer, for
        // example if it is empty.
        return Integer.parseInt(hourText.getText().toString());
    }

    //================================================
    void decrementHour()
    {
        // The change runs later on the handler's thread; calls from the repeat thread only queue
        // it.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                int hour = Integer.parseInt(hourText.getText().toString());
                if (hour > 0)
                {
                    hour--;
                    hourText.setText("" + hour);

                    hourText.invalidate();
                }

                // Guards against a total of zero: 1:00:00 steps to 0:00:00, and the seconds field
                // is then set to 1, giving 0:00:01.
                if (getHour() == 0 && getMinute() == 0 && getSeconds() == 0)
                {
                    secondText.setText("1");
                }
            }
        });
    }

    //================================================
    public int getMinute()
    {
        return Integer.parseInt(minuteText.getText().toString());
    }

    //================================================
    void decrementMinute()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                int minute = Integer.parseInt(minuteText.getText().toString());
                if (minute > 0)
                {
                    minute--;
                    minuteText.setText("" + minute);

                    minuteText.invalidate();
                }

                // Same guard as in decrementHour: 0:01:00 steps to 0:00:00 and becomes 0:00:01.
                if (getHour() == 0 && getMinute() == 0 && getSeconds() == 0)
                {
                    secondText.setText("1");
                }
            }
        });
    }

    //================================================
    public int getSeconds()
    {
        return Integer.parseInt(secondText.getText().toString());
    }

    //================================================
    void decrementSecond()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                int second = Integer.parseInt(secondText.getText().toString());
                // Seconds may fall to 0 only when hours or minutes are non-zero, so 0:00:01 stays
                // put while 0:05:01 can go to 0:05:00.
                int min = (getHour() == 0 && getMinute() == 0) ? 1 : 0;
                if (second > min)
                {
                    second--;
                    secondText.setText("" + second);

                    secondText.invalidate();
                }
            }
        });
    }

    //================================================
    public int getTimeInSeconds()
    {
        // For example, 1:02:05 gives 3600 + 120 + 5 = 3725 seconds.
        return getHour() * 3600 + getMinute() * 60 + getSeconds();
    }

    //================================================
    void incrementHour()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The step is taken only if a full hour still fits. With maxValue 65534, a total
                // of 61934 may step to 65534, but 61935 may not. Hours have no other upper limit.
                if (getTimeInSeconds() <= maxValue - 3600)
                {
                    int hour = Integer.parseInt(hourText.getText().toString());
                    hour++;
                    hourText.setText("" + hour);

                    hourText.invalidate();
                }
            }
        });
    }

    //================================================
    void incrementMinute()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (getTimeInSeconds() <= maxValue - 60)
                {
                    int minute = Integer.parseInt(minuteText.getText().toString());
                    // Minutes stop at 59 and do not carry into the hour, so 0:59:00 stays at
                    // 0:59:00 when stepped up.
                    if (minute < 59)
                    {
                        minute++;
                        minuteText.setText("" + minute);

                        minuteText.invalidate();
                    }
                }
            }
        });
    }

    //================================================
    void incrementSecond()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // At most maxValue - 1 before the step, so the result is at most maxValue. Seconds
                // also stop at 59 without carrying into the minutes.
                if (getTimeInSeconds() < maxValue)
                {
                    int second = Integer.parseInt(secondText.getText().toString());
                    if (second < 59)
                    {
                        second++;
                        secondText.setText("" + second);

                        secondText.invalidate();
                    }
                }
            }
        });
    }

    //================================================
    public void setHour(int hour)
    {
        // The setters write any int as text, with no range check and no minimum of 1 second,
        // unlike the step methods.
        hourText.setText("" + hour);
    }

    //================================================
    public void setMinute(int minute)
    {
        minuteText.setText("" + minute);
    }

    //================================================
    public void setSecond(int second)
    {
        secondText.setText("" + second);
    }

    //================================================
    public void setTimeInSeconds(int timeSeconds)
    {
        // Integer division splits the total: 3725 gives 1 hour, (3725 - 3600) / 60 = 2 minutes and
        // 3725 - 3600 - 120 = 5 seconds.
        int hours = timeSeconds / 3600;
        int minutes = (timeSeconds - hours * 3600) / 60;
        int seconds = (timeSeconds - hours * 3600 - minutes * 60);

        setHour(hours);
        setMinute(minutes);
        setSecond(seconds);
    }

    //================================================
    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // Applies the same visibility to the inflated container as to this view.
        container.setVisibility(visibility);
    }

    //================================================
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        // Stops the repeat thread's loop when the view leaves its window.
        running = false;
    }
}
