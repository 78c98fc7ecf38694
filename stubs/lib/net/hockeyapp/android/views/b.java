// Stand-in for HockeyApp's feedback message view (obfuscated name): it shows the message text.
package net.hockeyapp.android.views;

import android.content.Context;
import android.widget.TextView;

import net.hockeyapp.android.d.g;

public class b extends TextView {
    public int index;

    public b(Context context) {
        super(context);
    }

    public void setFeedbackMessage(g message) {
        setText(message.text);
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
