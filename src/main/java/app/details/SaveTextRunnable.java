package app.details;

import android.widget.EditText;

import ch.almetra.famtree.MainActivity;

/**
 * Runnable that passes the text of an EditText to MainActivity
 */
public class SaveTextRunnable implements Runnable {

    public final MainActivity activity;
    public final EditText input;

    public SaveTextRunnable(MainActivity activity, EditText input) {

        this.activity = activity;
        this.input = input;
    }

    @Override
    public void run() {

        // read the text
        String text = input.getText().toString();
        // An empty text is passed on unchanged.
        this.activity.createNewFamily(text);
    }
}
