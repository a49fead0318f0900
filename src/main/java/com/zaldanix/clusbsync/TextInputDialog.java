/*
 * Shows a dialog with its own title, message, editable text field and OK, Cancel and an optional
 * third button, and reports the typed text to a listener. Each setter stores its value in a string
 * field and, once onCreate has found the views, also pushes it to the view. OK and the third
 * button both pass the text on, told apart by the boolean, and then dismiss.
 */
package com.zaldanix.clusbsync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class TextInputDialog extends Dialog {
    /** Log tag string */
    public static final String TAG = "TextInputDialog";

    /**
     * Receives the result from onOK and onOther; when null, those buttons still dismiss the
     * dialog.
     */
    protected OnTextInputListener m_textInputListener = null;

    protected TextView m_textTitle = null;

    protected TextView m_textMessage = null;

    protected EditText m_editInput = null;

    protected Button m_buttonOther = null;

    /**
     * Cached texts keep values set before onCreate, when the views do not exist yet; onCreate
     * applies them.
     */
    protected String m_sTitle = null;

    protected String m_sMessage = null;

    protected String m_sInput = null;

    protected String m_sOther = null;

    public TextInputDialog(Context context) {
        super(context);
    }

    public TextInputDialog(Context context, int theme) {
        super(context, theme);
    }

    protected TextInputDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView. The system title
        // is hidden because the layout has its own title view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.text_input_dialog);

        m_textTitle = (TextView) findViewById(R.id.textViewTitle);
        m_textMessage = (TextView) findViewById(R.id.textViewMessage);
        m_editInput = (EditText) findViewById(R.id.editTextInput);
        m_buttonOther = (Button) findViewById(R.id.buttonOther);

        findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onOK();
            }
        });

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onCancel();
            }
        });

        findViewById(R.id.buttonOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onOther();
            }
        });

        // Set some values
        setTitle(m_sTitle);
        // Replays the cached values onto the new views; setOther also decides whether the third
        // button is shown.
        setMessage(m_sMessage);
        setInput(m_sInput);
        setOther(m_sOther);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Turning null into an empty string lets toString below run and keeps m_sTitle non-null.
        if (title == null) {
            title = "";
        }
        super.setTitle(title);

        if (title != null) {
            m_sTitle = title.toString();
            if (m_textTitle != null) {
                m_textTitle.setText(m_sTitle);
            }
        }
    }

    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        if (getContext() != null) {
            m_sTitle = getContext().getString(titleId);
            if (m_textTitle != null) {
                m_textTitle.setText(m_sTitle);
            }
        }
    }

    public void setMessage(String message) {
        m_sMessage = message;
        if (m_textMessage != null) {
            m_textMessage.setText(m_sMessage);
        }
    }

    public void setInput(String input) {
        m_sInput = input;
        if (m_editInput != null) {
            m_editInput.setText(m_sInput);
        }
    }

    public void setOther(String other) {
        m_sOther = other;
        if (m_buttonOther != null) {
            // A null or empty label hides the button with GONE, so it takes no space; e.g.
            // setOther("") leaves only OK and Cancel.
            if (m_sOther == null || m_sOther.length() == 0) {
                m_buttonOther.setVisibility(View.GONE);
            } else {
                m_buttonOther.setText(m_sOther);
                m_buttonOther.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Reads the field's live contents rather than m_sInput, so user edits are included. Only valid
     * after onCreate has found the view.
     */
    protected String getInput() {
        return(m_editInput.getText().toString());
    }

    public void onOK() {
        if (m_textInputListener != null) {
            // false marks a normal OK result; onOther passes true with the same text.
            m_textInputListener.onResult(getInput(), false);
        }

        dismiss();
    }

    public void onCancel() {
        dismiss();
    }

    public void onOther() {
        if (m_textInputListener != null) {
            m_textInputListener.onResult(getInput(), true);
        }

        dismiss();
    }

    public void setOnTextInputResult(OnTextInputListener textInputListener) {
        m_textInputListener = textInputListener;
    }

    public interface OnTextInputListener {
        public void onResult(String input, boolean bOther);
    }
}
