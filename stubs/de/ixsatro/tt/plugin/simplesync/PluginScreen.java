// Part of the stand-in for the cloud-sync plug-in app (a separate app that no registry serves): the plain screen
// that its settings, help, folder and account stand-ins are built on, a column of texts, check boxes and buttons.
package de.ixsatro.tt.plugin.simplesync;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public abstract class PluginScreen extends Activity {
    private LinearLayout mColumn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mColumn = new LinearLayout(this);
        mColumn.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        mColumn.setPadding(padding, padding, padding, padding);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(mColumn);
        setContentView(scroll);
    }

    protected TextView addText(CharSequence text) {
        return add(new TextView(this), text);
    }

    protected CheckBox addCheckBox(CharSequence text, boolean checked) {
        CheckBox box = add(new CheckBox(this), text);
        box.setChecked(checked);
        return box;
    }

    protected Button addButton(CharSequence text, View.OnClickListener listener) {
        Button button = add(new Button(this), text);
        button.setOnClickListener(listener);
        return button;
    }

    private <T extends TextView> T add(T view, CharSequence text) {
        view.setText(text);
        mColumn.addView(view);
        return view;
    }
}
