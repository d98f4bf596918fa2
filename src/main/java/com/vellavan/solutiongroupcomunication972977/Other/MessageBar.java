package com.vellavan.solutiongroupcomunication972977.Other;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellavan.solutiongroupcomunication972977.R;

/**
 * A bar at the bottom of the activity's content with a message and one button.
 */
public class MessageBar {
    private static final int COLOR_ALERT = 0xFFB00020;
    private static final int COLOR_PLAIN = 0xFF323232;
    private static MessageBar instance;
    private View bar;

    public interface OnMessageClickListener {
        public void onMessageClick();
    }

    /**
     * Returns the one bar of the app; init puts it into an activity.
     */
    public static MessageBar getInstance(Activity activity) {
        if (instance == null) {
            instance = new MessageBar();
        }
        return instance;
    }

    /**
     * Puts the bar into the activity's content, above everything there, in the alert colour or the
     * plain one.
     */
    public void init(Activity activity, boolean alert) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        bar = content.findViewById(R.id.messageBar);
        if (bar == null) {
            bar = activity.getLayoutInflater().inflate(R.layout.message_bar, content).findViewById(R.id.messageBar);
        }
        bar.setBackgroundColor(alert ? COLOR_ALERT : COLOR_PLAIN);
        bar.bringToFront();
    }

    /**
     * Shows the message and the button, with the drawable icon on the button unless icon is -1. A
     * click on the button hides the bar and calls the listener when there is one.
     */
    public void show(String message, String button, int icon, final OnMessageClickListener listener) {
        ((TextView) bar.findViewById(R.id.mbMessage)).setText(message);
        TextView buttonView = (TextView) bar.findViewById(R.id.mbButton);
        buttonView.setText(button);
        buttonView.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bar.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onMessageClick();
                }
            }
        });
        bar.setVisibility(View.VISIBLE);
    }
}
