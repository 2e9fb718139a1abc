// Stand-in for PasswordView of com.xwray:passwordview, which no registry serves here:
// an EditText whose text is a password. Only what the app's layouts need to inflate it.
package com.xwray.passwordview;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class PasswordView extends EditText {

    public PasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
