package cn.daltetor.tvhousekeeper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Brought to the front in a task of its own, under the lock window, so the TV shows nothing else
 * while locked. It shows the text it is handed.
 */
public class FrontActivity extends Activity {
    public static void start(Context context, String text) {
        Intent intent = new Intent(context, FrontActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("text", text);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText(getIntent().getStringExtra("text"));
        setContentView(view);
    }
}
