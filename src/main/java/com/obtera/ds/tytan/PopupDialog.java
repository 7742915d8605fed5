/*
 * Shows a status or alert dialog whose look depends on mode. Its text, flags and location must be
 * set through the public fields and setters before it is first shown, because onCreate reads them
 * once. Buttons and back are ignored for the first 800 ms. The positive button and back clear the
 * SMS siren alarm, the negative button opens the map at the stored location, and the static
 * instance points to the most recently created dialog.
 */
package com.obtera.ds.tytan;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class PopupDialog extends AlertDialog {

    public static PopupDialog instance;

    String message;
    String title;
    public boolean progressEnabled = true;
    public boolean codeRequired = false;
    public float latitude;
    public float longitude;
    public String locationName;
    public String locationAddress;

    TextView titleView;
    TextView messageView;
    ProgressBar progressBar;
    TextView positiveButton;
    TextView negativeButton;
    FrameLayout buttonContainer;
    Context context = null;
    /**
     * onCreate handles the values 0 to 5; any other value behaves like 0.
     */
    int mode = 0;
    boolean ready = false;
    /**
     * Created with no Looper argument, so it posts to the thread that constructed the dialog. The
     * timer task relies on this to reach the views.
     */
    Handler handler = new Handler();
    Timer autoCloseTimer = null;
    class AutoCloseTask extends TimerTask {
        @Override
        public void run() {
            // The task runs once at once and then each second on the Timer's thread. The 31st run,
            // about 30 seconds in, passes the check, stops the timer and posts the failure text to
            // the handler's thread.
            elapsedSeconds++;
            if(elapsedSeconds > 30) {
                // read once: onDetachedFromWindow may clear the field on the main thread meanwhile
                Timer timer = autoCloseTimer;
                if(timer != null){
                    timer.cancel();
                    autoCloseTimer = null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            messageView.setText(R.string.text_call_failed);
                            progressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }
    }
    int elapsedSeconds = 0;

    public void onPositiveClicked(){
        if(!ready)
            return;
        resetSession();
        PopupDialog.this.dismiss();
    }

    public void onNegativeClicked(){
        if(!ready)
            return;
        showMap();
    }

    void applyLayout(int id){
        // Inflating into dialog_root attaches popup_dialog and returns that root, which must be a
        // RelativeLayout. Its children are then replaced by the requested layout, so a later call
        // overrides an earlier one, as in modes 3 and 4.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup v = (RelativeLayout) inflater.inflate(R.layout.popup_dialog, (ViewGroup) findViewById(R.id.dialog_root));
        android.widget.RelativeLayout content = (android.widget.RelativeLayout)inflater.inflate(id, null, false);
        v.removeAllViews();
        v.addView(content);
    }

    void setPositiveVisible(boolean v){
        // The button container is hidden only when both buttons are gone.
        positiveButton.setVisibility(v ? View.VISIBLE : View.GONE);
        updateButtonsVisibility();
    }

    void setNegativeVisible(boolean v){
        negativeButton.setVisibility(v ? View.VISIBLE : View.GONE);
        updateButtonsVisibility();
    }

    public void setMessageText(String text){
        message = text;
    }

    public void setTitleText(String t){
        title = t;
    }

    public void setMode(int m){
        mode = m;
    }

    public void showMap(){
        Log.debug(MainActivity.logTag, "Popup showMap");
        // The location is copied into MapsFragment's static fields before navigation, so it must
        // be set on this dialog beforehand.
        MapsFragment.latitude = latitude;
        MapsFragment.longitude = longitude;
        MapsFragment.titleText = locationName;
        MapsFragment.subtitleText = locationAddress;
        if(MainActivity.instance != null) {
            // When the app is code-protected and codeRequired is false, the enter-code screen
            // opens with the map fragment as its target. Either way, the dialog is dismissed
            // afterwards.
            if(MainActivity.instance.isAppCodeProtected() && !codeRequired) {
                Log.debug(MainActivity.logTag, "Popup showMap open EnterCodeFragment");
                Navigator.showEnterCodeFragment(MainActivity.instance, R.string.text_enter_code2, R.id.map_fragment, 4);
            }
            else
                MainActivity.instance.openNavigatorPage(false, -1);
        }
        dismiss();
    }

    void resetSession(){
        // The alarm is stopped only when the SMS siren flag is set; the flag is cleared first.
        if(Common.getSmsSirene(context)){

            Common.setSmsSirene(context, false) ;

            Common.stopAlarm();
        }
    }

    void updateButtonsVisibility(){
        buttonContainer.setVisibility(negativeButton.getVisibility() == View.VISIBLE || positiveButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    protected PopupDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onBackPressed() {
        if(!ready)
            return;
        // super cancels only while the dialog is cancelable, so in mode 3 back leaves the dialog
        // open but still clears the siren.
        super.onBackPressed();
        resetSession();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.sos_dialog);
        titleView = (TextView)findViewById(R.id.title_label);
        messageView = (TextView)findViewById(R.id.message_label);
        progressBar = (ProgressBar)findViewById(R.id.progressbar);
        buttonContainer = (FrameLayout)findViewById(R.id.dialog_buttons_container);
        positiveButton = (TextView)findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPositiveClicked();
            }
        });
        negativeButton = (TextView)findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNegativeClicked();
            }
        });
        // The negative button is hidden by default, and only mode 1 shows it.
        setNegativeVisible(false);

        if(codeRequired){
            progressBar.setVisibility(View.GONE);
            applyLayout(R.layout.popup_dialog_code);
        }
        else
            applyLayout(R.layout.popup_dialog_title_no_progress);

        switch (mode){
            case 0:
                break;
            case 1:
                progressBar.setVisibility(View.GONE);
                setNegativeVisible(true);
                break;
            case 2:
                progressBar.setVisibility(View.GONE);
                messageView.setTextColor(Color.RED);
                titleView.setTextColor(Color.RED);
                // This replaces any title set through setTitleText, because the title is written
                // to the view after this switch.
                title = context.getResources().getString(R.string.popup_title_sos_received);
                break;
            case 3:
                progressBar.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.WHITE);
                titleView.setTextColor(Color.WHITE);
                // With cancelable off and the positive button hidden, neither back nor a button
                // closes this mode.
                setCancelable(false);
                setPositiveVisible(false);
                applyLayout(R.layout.popup_dialog_title);
                break;
            case 4:
                progressBar.setVisibility(View.VISIBLE);
                messageView.setTextColor(Color.WHITE);
                titleView.setTextColor(Color.WHITE);
                applyLayout(R.layout.popup_dialog_title);
                break;
            case 5:
                autoCloseTimer = new Timer();
                autoCloseTimer.schedule(new AutoCloseTask(), 0, 1000); //gives up after 30 seconds
                break;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        }, 800);

        // Applied after the switch, so it hides the progress bar even in modes 3 and 4.
        if(!progressEnabled)
            progressBar.setVisibility(View.GONE);

        titleView.setText(title);
        messageView.setText(message);
        instance = this;
    }

    @Override
    public void onDetachedFromWindow() {
        try{
            // Stops the auto-close ticks once the dialog leaves the window, so the task does not
            // post to views that are gone.
            if(autoCloseTimer != null){
                autoCloseTimer.cancel();
                autoCloseTimer = null;
            }
        } catch (Exception e){
        }

        super.onDetachedFromWindow();
    }
}
